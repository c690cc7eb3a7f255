package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.NamedKey;

/**
 * Hints for routing the edges of a selection: the hinted edge of a node comes from the selected
 * nodes and, for each of them, from the index of its edge.
 */
public final class RoutingHints {
  /** Marks the selected nodes whose edges are routed. */
  public static final NamedKey<Boolean> NODE_FLAG =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.RoutingHints.SelectedNodes", false);

  /** The index that distributes the selection to the single edge of a node. */
  public static final NamedKey<Integer> NODE_VALUE =
      new NamedKey<Integer>("com.syvoto.ylafc.routing3.RoutingHints.NodeIndex", null);

  private RoutingHints() {
  }
}
