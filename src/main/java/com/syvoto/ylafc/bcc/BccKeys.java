package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/**
 * Data keys that the circular layout reads from the graph.
 */
final class BccKeys {
  /**
   * Custom partition id per node: nodes with the same id are placed on one circle.
   */
  static final NamedKey<Object> NODE_GROUPING = LayoutDataKeys.circularPartition;

  private BccKeys() {
  }
}
