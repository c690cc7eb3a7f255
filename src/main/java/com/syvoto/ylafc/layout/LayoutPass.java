package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.List;

/**
 * Rates the edges of one node group by their betweenness (the number of shortest paths over them),
 * the score by which {@link EdgeCutPartitioner} picks the next edge to cut.
 */
final class LayoutPass {

  private LayoutPass() {
  }

  /** Betweenness of the group's edges, every edge costing 1. */
  static void assignWeights(Graph graph, List<Node> group, List<Edge> edges, ValueMap2<Edge, Double> weights,
      boolean directed) {
    assignWeightsLimited(graph, group, edges, weights, directed, null);
  }

  /**
   * Betweenness of the group's edges with the given edge costs (null: every edge costs 1). Shortest
   * paths never leave the connected part of the graph the group forms, so only its pairs count.
   */
  static void assignWeightsLimited(Graph graph, List<Node> group, List<Edge> edges, ValueMap2<Edge, Double> weights,
      boolean directed, ValueMap2<Edge, Double> costs) {
    ValueMap2<Edge, Double> all = ValueMaps.forEdges(Double.class, 0.0);
    Centrality.edgeBetweenness(graph, all, directed, costs);
    for (Edge e : edges) {
      weights.put2(e, all.get2(e));
    }
  }
}
