package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

/**
 * Static helpers for placement code that works on the layout graph.
 */
final class NodeUtils {

  private static final Comparator<Edge> xOrder;

  private NodeUtils() {
  }

  static Comparator<Edge> getXOrder() {
    return xOrder;
  }

  static NodeList<Node> collectConnectedNodes(Node seed) {
    NodeList<Node> todo = new NodeList<>(seed);

    NodeList<Node> result = new NodeList<>();
    while (todo.size != 0) {
      Node current = todo.pop();
      result.add(current);
      for (Edge edge : current.getOutEdges()) {
        todo.add(edge.getTarget());
      }
    }
    return result;
  }

  /**
   * Returns the first node, in graph node order, whose marker is true. Returns null when the key
   * has no data map or when no node is marked.
   */
  static Node findFirstNode(Graph graph, com.syvoto.ylafc.graph.NamedKey<Boolean> key) {
    ValueMap2<Node, Boolean> markers = graph.getDataMaps().get(key);
    if (markers != null) {
      for (Node node : graph.getNodes()) {
        if (markers.get(node)) {
          return node;
        }
      }
    }
    return null;
  }

  static {
    // orders edges by the x position of their target nodes, in steps of 0.01
    xOrder = (e1, e2) -> {
      Node p1 = e1.getTarget();
      Node p2 = e2.getTarget();
      // Example: target x values 12.5 and 10.0 give a positive result. Positions that fall in the
      // same 0.01 step compare as equal.
      return Double.compare(Math.floor(100.0D * p1.getPosition().getX()),
          Math.floor(100.0D * p2.getPosition().getX()));
    };
  }
}
