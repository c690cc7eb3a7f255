package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the biconnected groups of a graph (see {@link Centrality#compute}).
 */
final class LayerAssigner {

  private LayerAssigner() {
  }

  /** Stores for each node the number of its biconnected group; returns the number of groups. */
  static int computeLevels(Graph graph, ValueMap2<Node, Integer> levels) {
    return Centrality.compute(graph, levels);
  }

  /** The nodes of the biconnected group with the given number. */
  static NodeList<Node> findUnassignedNodes(Graph graph, int level) {
    final Map<Node, Integer> ids = new HashMap<>();
    computeLevels(graph, Cache.fromFunction(ids::get, ids::put));
    final NodeList<Node> result = new NodeList<>();
    for (Node node : graph.getNodes()) {
      final Integer id = ids.get(node);
      if (id != null && id == level) {
        result.add(node);
      }
    }
    return result;
  }
}
