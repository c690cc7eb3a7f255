package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Marks the nodes that a source reaches without using excluded edges.
 */
final class NodeMarker {

  private NodeMarker() {
  }

  /**
   * Returns a map that is true for every node reached from source over edges that are not
   * flagged in excluded, following edge directions when directed is set, and false for all
   * other nodes.
   */
  static ValueMap2<Node, Boolean> mark(Graph graph, Node source, boolean directed,
      ValueMap2<Edge, Boolean> excluded) {
    final Set<Node> reached = new HashSet<>();
    final ArrayDeque<Node> queue = new ArrayDeque<>();
    reached.add(source);
    queue.add(source);
    while (!queue.isEmpty()) {
      final Node v = queue.poll();
      for (Edge e : directed ? v.outEdges() : v.edges()) {
        final Boolean skip = excluded != null ? excluded.get2(e) : null;
        if (skip != null && skip) {
          continue;
        }
        final Node w = e.opposite(v);
        if (reached.add(w)) {
          queue.add(w);
        }
      }
    }
    return Cache.fromFunction(reached::contains);
  }
}
