package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

/**
 * Keeps the route of each input edge before the group nodes are split into rings: the graph
 * edges it runs over ({@link EmbeddingModel#getSegments}, or the edge itself), also for the
 * edges of its hidden chain. {@link EdgeGroupRouter} later reads the bends along these routes.
 */
final class EdgeGroupPreparer {
  private EdgeGroupPreparer() {
  }

  static void prepare(EmbeddingModel model, NodeList<Edge> edges) {
    if (edges == null) {
      return;
    }
    for (Edge edge : edges) {
      keep(model, edge);
      NodeList<Edge> hidden = model.getHiddenChain(edge);
      if (hidden != null) {
        for (Edge part : hidden) {
          keep(model, part);
        }
      }
    }
  }

  private static void keep(EmbeddingModel model, Edge edge) {
    NodeList<Edge> route = model.getSegments(edge);
    if (route == null) {
      route = new NodeList<Edge>(edge);
    }
    model.setRoute(edge, route);
  }
}
