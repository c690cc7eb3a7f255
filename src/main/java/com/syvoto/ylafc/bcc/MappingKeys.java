package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.Comparator;

/**
 * Data keys of the circular layout data ({@link GraphMappingConfig}).
 */
final class MappingKeys {
  /** Result: the index of the circle each node was placed on. */
  static final NamedKey<Integer> NODE_INDEX_KEY = LayoutDataKeys.circleIdResult;

  /** The custom partition of each node. */
  static final NamedKey<Object> NODE_VALUE_KEY = BccKeys.NODE_GROUPING;

  /** The order of the nodes on their circle. */
  static final NamedKey<Comparator<Node>> NODE_COMPARATOR_KEY = LayoutDataKeys.circularNodeComparison;

  /** The edges that are routed outside their circle. */
  static final DefaultValueProperty<Boolean> EDGE_FILTER_KEY = LayoutDataKeys.exteriorEdges;

  private MappingKeys() {
  }
}
