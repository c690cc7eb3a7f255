package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/**
 * Node flag keys of the clustering algorithms.
 */
public final class Flags {

  /** Nodes flagged under this key are the top-level nodes of an aggregation. */
  public static final NamedKey<Boolean> MARKED = LayoutDataKeys.genericAggregationTopLevelNodes;

  private Flags() {
  }
}
