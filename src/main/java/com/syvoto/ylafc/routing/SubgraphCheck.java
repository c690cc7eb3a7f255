package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;

/**
 * Decides whether the group-wise subgraph of {@link CycleRemovalStage} is kept as it is: that is
 * the case when the grouping is trivial, that is, when no group of the graph has members (all
 * nodes lie on the top level) or the graph has fewer than three nodes. Otherwise the simple
 * algorithm is run on the whole graph again.
 */
final class SubgraphCheck {
  private SubgraphCheck() {
  }

  static boolean isTrivial(Graph graph, Bundles tree) {
    if (graph.getNodes().size() < 3) {
      return true;
    }
    for (DataNode entry : tree.getMembers()) {
      if (EdgeCollector.hasMembers(entry)) {
        return false;
      }
    }
    return true;
  }
}
