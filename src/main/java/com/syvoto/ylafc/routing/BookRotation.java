package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The cyclic order of the edges around each node of a book drawing: the nodes on a horizontal
 * spine by rank, the edges of page 0 as arcs above it and those of page 1 below. Clockwise from
 * the left the order is: arcs above to the left (inner ones first), arcs above to the right (outer
 * ones first), arcs below to the right (inner ones first), arcs below to the left (outer ones
 * first). Of two arcs with the same ends the older edge is the inner one.
 */
final class BookRotation {
  private BookRotation() {
  }

  static void store(EmbeddingModel model, Map<Node, Integer> rank, Map<Edge, Integer> pageOf) {
    for (Node node : model.getGraph().getNodeArray()) {
      final int r = rank.get(node);
      List<Edge> around = new ArrayList<Edge>();
      for (Edge edge : node.edges()) {
        if (pageOf.containsKey(edge) && !around.contains(edge)) {
          around.add(edge);
        }
      }
      around.sort(Comparator.comparingInt((Edge e) -> quarter(e, node, r, rank, pageOf))
          .thenComparingLong(e -> key(e, node, r, rank, pageOf)));
      model.setNodeEdges(node, new NodeList<Edge>(around));
    }
  }

  private static int quarter(Edge edge, Node node, int r, Map<Node, Integer> rank, Map<Edge, Integer> pageOf) {
    boolean left = rank.get(edge.opposite(node)) < r;
    if (pageOf.get(edge) == 0) {
      return left ? 0 : 1;
    }
    return left ? 3 : 2;
  }

  private static long key(Edge edge, Node node, int r, Map<Node, Integer> rank, Map<Edge, Integer> pageOf) {
    int span = Math.abs(rank.get(edge.opposite(node)) - r);
    int quarter = quarter(edge, node, r, rank, pageOf);
    // orders by span, then by edge index
    long order = (long) span * Integer.MAX_VALUE + edge.index();
    return quarter == 0 || quarter == 2 ? order : -order;
  }
}
