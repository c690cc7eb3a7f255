package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Page rank run that reads its optional inputs from the maps registered at the graph under the
 * keys below (see {@link Centrality#pageRank}).
 */
final class WeightedLayout {
  /** Initial rank of the nodes. */
  static final NamedKey<Double> NODE_WEIGHTS = LayoutDataKeys.initialPageRank;
  /** Weight of the nodes for the random jumps. */
  static final NamedKey<Double> NODE_LIMITS = LayoutDataKeys.pageRankNodeWeight;
  /** Weight of the edges. */
  static final DefaultValueProperty<Double> EDGE_WEIGHTS = LayoutDataKeys.pageRankEdgeWeight;
  /** Directedness of the edges: positive source to target, negative target to source, 0 both. */
  static final DefaultValueProperty<Double> EDGE_LIMITS = LayoutDataKeys.pageRankEdgeDirectedness;

  private double forwardness = 0.85;
  private double defaultCost = 0.001;

  /** The damping factor, the share of rank that follows the edges. */
  double getForwardness() {
    return forwardness;
  }

  void setForwardness(double forwardness) {
    this.forwardness = forwardness;
  }

  /** The precision: iteration stops when the ranks change by less in total. */
  double getDefaultCost() {
    return defaultCost;
  }

  void setDefaultCost(double defaultCost) {
    this.defaultCost = defaultCost;
  }

  /** Computes the page rank of every node into result and returns the last total change. */
  double run(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result) {
    final ValueMap2<Node, Double> initial = graph.registry().get(NODE_WEIGHTS);
    final ValueMap2<Node, Double> nodeWeights = graph.registry().get(NODE_LIMITS);
    final ValueMap2<Edge, Double> edgeWeights = graph.registry().get(EDGE_WEIGHTS);
    final ValueMap2<Edge, Double> directedness = graph.registry().get(EDGE_LIMITS);
    return Centrality.pageRank(graph, result, initial, nodeWeights, edgeWeights, directedness,
        forwardness, defaultCost);
  }
}
