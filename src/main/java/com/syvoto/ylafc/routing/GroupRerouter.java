package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

import java.util.Collections;

/**
 * Improves the routes of the inserted edges that lie in biconnected parts of the graph: each such
 * edge that crosses other edges is taken out of the embedding again (its crossing nodes stay as
 * bends of the edges it crossed) and inserted anew along a way with the fewest crossings in the
 * embedding as it is now. The replaced parts are marked processed and lead to the edge
 * ({@link EmbeddingModel#setSkipEdge}).
 */
final class GroupRerouter {
  private final EmbeddingModel model;

  GroupRerouter(EmbeddingModel model) {
    this.model = model;
  }

  public final void reroute(NodeList<Edge> edges) {
    LayoutContext embedding = model.getEmbedding();
    for (Edge edge : edges) {
      if (model.getGraph().contains(edge) || edge.isSelfLoop()) {
        continue;
      }
      NodeList<Edge> parts = model.getSegments(edge);
      if (parts == null || parts.size() < 2 || model.getChain(edge) != null || model.getHiddenChain(edge) != null) {
        // not inserted with crossings, or a chain of edges that are rerouted on their own
        continue;
      }
      for (Edge part : parts) {
        model.markProcessed(part);
        model.setSkipEdge(part, edge);
      }
      embedding.removeEdges(Collections.singletonList(edge));
      ChannelRouter.insert(model, edge, true);
    }
  }
}
