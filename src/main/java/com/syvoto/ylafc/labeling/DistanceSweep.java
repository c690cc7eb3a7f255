package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.NodePriorityQueue;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Computes a placement order of the nodes: nodes are taken by decreasing distance value, and the values of
 * unvisited neighbors are lowered by the weighted cost of the connecting edge.
 */
class DistanceSweep extends PlacementSchedule {
  public DistanceSweep() {
  }

  /**
   * Lower bound for distance values; neighbors that fall below it are dropped from the worklist.
   */
  private static final double MIN_SLACK = -100.0; 

  @Override
  protected NodeList<Node> schedule(LabelModelBase[] alternativeInputs) {
    return sweepOrder(alternativeInputs, this);
  }

  static NodeList<Node> sweepOrder(LabelModelBase[] alternativeInputs, PlacementSchedule source) {
    final Graph g = source.graph;
    final ValueMap2<Node,Double> distances = g.createNodeMap(Double.class, 0.0);
    for (Node n : g.nodes()) {
      distances.put2(n, source.nodeStates.get2(n).getDistance());
    }

    try {
      return computeOrder(alternativeInputs, g, source.routingGraph, source.nodeToIndex, source.edgeCosts, distances, source.getMaxMovedLabelDistance());
    } finally {
      g.disposeNodeMap(distances);
    }
  }

  /**
   * See {@link DistanceSweep}.
   */
  private static NodeList<Node> computeOrder(
      LabelModelBase[] alternativeInputs,
      Graph g,
      Graph rg,
      ValueMap2<Node, Integer> nodeToIndexRcm,
      ValueMap2<Edge, Double> edgeCosts,
      ValueMap2<Node, Double> distances,
      double maxMovedLabelDistance)
  {
    final NodeList<Node> result = new NodeList<Node>();

    // Indexed by nodeToIndexRcm values, so every index must be below alternativeInputs.length.
    final boolean[] visitedInitially = new boolean[alternativeInputs.length];
    final NodeWorklist worklist = new SweepQueue(g, distances);

    worklist.pushAll(CollectionUtils2.collect(Node.class, g.nodes()));

    final boolean[] visited = new boolean[g.nodes().size()];

    final GraphHelper h = rg.getData().getHelper();

    while (!worklist.isEmpty()) {
      final Node n = worklist.poll();

      // Cancellation is checked once for each polled node.
      h.checkCancelled();

      // A node that was already placed is skipped, not added to the result again.
      if (visitedInitially[nodeToIndexRcm.get2(n)]) {
        visited[n.getIndex()] = true;

        continue;
      }

      visitedInitially[nodeToIndexRcm.get2(n)] = true;

      result.add(n);

      for(Edge ee : n.edges()) {
        final Node mv = ee.getOpposite(n);

        // Only neighbors that are neither dropped, finished nor placed get their distance lowered.
        if (!visited[mv.getIndex()] && !visitedInitially[nodeToIndexRcm.get2(mv)]) {
          final double oldDist = distances.get2(mv);

          // Example: an edge cost of 0.5 with maxMovedLabelDistance 40 lowers the neighbor by 20,
          // so a distance of -90 becomes -110, falls below MIN_SLACK, and the neighbor never
          // enters the result.
          final double costs = edgeCosts.get2(ee) * maxMovedLabelDistance;
          final double newDist = oldDist - costs;

          if (newDist < MIN_SLACK) { // Beam limit reached: drop the node from the worklist and mark it as visited.
            worklist.remove(mv);
            visited[mv.getIndex()] = true;
            continue;
          }
          worklist.update(mv, newDist);
        }
      }
      // Marked only after its neighbors were lowered, so the edges of n are examined exactly once.
      visited[n.getIndex()] = true;
    }

    return result;
  }

  static final class SweepQueue implements NodeWorklist {
    public SweepQueue(Graph g, ValueMap2<Node,Double> distances) {
      this.distances = distances;
      this.queue = new NodePriorityQueue(g);
    }

    /**
     * Adds all nodes to the worklist.
     */
    @Override
    public final void pushAll(NodeList<Node> nodes) {
      for (Node n : nodes)
        this.push(n);
    }

    /**
     * Adds one more node to the worklist.
     */
    @Override
    public final void push(Node node) {
      // The key is MIN_SLACK minus the distance, so a larger distance gives a smaller key:
      // distance 10 gives -110 and distance 0 gives -100.
      queue.add(node, MIN_SLACK - distances.get2(node));
    }

    /**
     * Removes a node from the worklist.
     */
    @Override
    public final void remove(Node node) {
      queue.remove(node);
    }

    /**
     * Tells whether the worklist contains nodes.
     */
    @Override
    public final boolean isEmpty() {
      return queue.isEmpty();
    }

    /**
     * Removes and returns the next node from the worklist.
     * @return the Node next to poll
     */
    @Override
    public final Node poll() {
      return (Node) queue.poll();
    }

    /**
     * Update the priority under which a node is queued in the worklist if the node is actually queued in the worklist.
     */
    @Override
    public final void update(Node node, double order) {
      distances.put2(node, order);
      // The new distance is stored before re-keying, and the key is computed the same way as in
      // push.
      queue.lower(node, MIN_SLACK - order);
    }

    private final ValueMap2<Node,Double> distances;
    private final NodePriorityQueue queue;
  }
}
