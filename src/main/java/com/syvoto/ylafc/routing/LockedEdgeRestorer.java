package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.NodeList;

/**
 * Ends the planarization: the marked edges that joined the components of the planar subgraph are
 * taken out of the embedding (where they were crossed, the crossing nodes stay as bends), and each
 * input edge that no stage replaced but that is no longer in the graph (with both ends still in it)
 * is put back into the graph and the embedding.
 */
final class LockedEdgeRestorer {
  private LockedEdgeRestorer() {
  }

  static void restore(EmbeddingModel model, NodeList<Edge> lockedEdges) {
    LayoutContext embedding = model.getEmbedding();
    Graph graph = model.getGraph();
    NodeList<Edge> marked = model.getMarkedEdges();
    if (!marked.isEmpty()) {
      embedding.removeEdges(marked);
      for (Edge edge : marked) {
        model.setMarked(edge, false);
      }
    }
    if (lockedEdges == null) {
      return;
    }
    for (Edge edge : lockedEdges) {
      if (graph.contains(edge) || !graph.contains(edge.source()) || !graph.contains(edge.target())) {
        continue;
      }
      if (model.getChain(edge) != null || model.getHiddenChain(edge) != null || !embedding.getLinks(edge).isEmpty()) {
        continue;
      }
      graph.reInsertEdge(edge);
      embedding.addEdge(edge);
    }
  }
}
