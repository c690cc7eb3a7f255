package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Decides in which order the nodes (and with them their labels) are handled by a placement: a
 * schedule is given the graph, its routing graph and the state of each node, and returns the order.
 */
abstract class PlacementSchedule {
  Graph graph;
  Graph routingGraph;
  ValueMap2<Node, NodeState> nodeStates;
  ValueMap2<Node, Integer> nodeToIndex;
  ValueMap2<Edge, Double> edgeCosts;
  private double maxMovedLabelDistance;

  /** The order of the nodes for the given label items. */
  protected abstract NodeList<Node> schedule(LabelModelBase[] items);

  /** Takes the inputs of one placement and returns the order of its nodes. */
  @Nonnull
  final NodeList<Node> order(@Nonnull Graph graph, @Nonnull Graph routingGraph, @Nonnull ValueMap2<Node, NodeState> nodeStates,
      @Nonnull ValueMap2<Node, Integer> nodeToIndex, @Nonnull ValueMap2<Edge, Double> edgeCosts, double maxMovedLabelDistance,
      @Nonnull LabelModelBase[] items) {
    this.graph = graph;
    this.routingGraph = routingGraph;
    this.nodeStates = nodeStates;
    this.nodeToIndex = nodeToIndex;
    this.edgeCosts = edgeCosts;
    this.maxMovedLabelDistance = maxMovedLabelDistance;
    return schedule(items);
  }

  /** How far a label may move; edge costs are scaled by it. */
  final double getMaxMovedLabelDistance() {
    return maxMovedLabelDistance;
  }

  /** The state of a node in a placement: its distance value (larger is handled earlier). */
  static final class NodeState {
    private final double distance;

    NodeState(double distance) {
      this.distance = distance;
    }

    final double getDistance() {
      return distance;
    }
  }
}
