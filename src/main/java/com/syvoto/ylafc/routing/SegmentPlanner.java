package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the embedding of the planar subgraph: every edge gets its twin dart ({@link
 * LayoutContext#registerEdge}), the darts leaving each node are ordered by the cyclic order that
 * the subgraph algorithm stored as the node's edges, the faces are traced and the largest face
 * becomes the outer face.
 */
final class SegmentPlanner {
  private SegmentPlanner() {
  }

  static void plan(EmbeddingModel model) {
    LayoutContext embedding = model.getEmbedding();
    Graph graph = model.getGraph();
    for (Edge edge : graph.getEdgeArray()) {
      if (embedding.getReversed(edge) == null) {
        embedding.registerEdge(edge);
      }
    }
    for (Node node : graph.getNodeArray()) {
      NodeList<Edge> around = model.getNodeEdges(node);
      if (around == null) {
        continue;
      }
      final Map<Edge, Integer> position = new HashMap<Edge, Integer>();
      int i = 0;
      for (Edge edge : around) {
        position.put(edge, i);
        Edge twin = embedding.getReversed(edge);
        if (twin != null) {
          position.put(twin, i);
        }
        i++;
      }
      node.sortOutEdges((a, b) -> Integer.compare(position.getOrDefault(a, Integer.MAX_VALUE),
          position.getOrDefault(b, Integer.MAX_VALUE)));
    }
    embedding.refresh();
    EdgeList outer = null;
    for (EdgeList face : embedding.getEdgeLists()) {
      if (outer == null || face.getEdges().size() > outer.getEdges().size()) {
        outer = face;
      }
    }
    embedding.select(outer);
  }
}
