/*
 * Maintains two layout objectives for a graph: a crossing count kept by a CrossingCounter, and a
 * sum of center-to-center edge lengths. layoutGraph must run first, because it builds the counter
 * over the nodes' bounding box, registers every node rectangle and edge segment, and computes the
 * starting values. detachNodes and attachNodes then adjust the crossing cost around a change to
 * two nodes: one subtracts the counter's count after marking their segments dirty, the other adds
 * the count after registering them again. The length cost is recomputed over the whole graph each
 * time. totalCost combines the stored values according to the ObjectiveKind.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

class EdgeLayouter {

  /**
   * Null until layoutGraph runs, and the register, detach and attach methods all dereference it,
   * so they require layoutGraph first.
   */
  private CrossingCounter solver = null;
  /**
   * The {@code ObjectiveKind} deriving the behavior of the edge layouter.
   */
  private ObjectiveKind mode;

  /**
   * Read only when layoutGraph builds the counter, so a later change takes effect on the next
   * layoutGraph call.
   */
  private int minimumLength;

  private int bendLimit;

  /**
   * Weight of the crossing cost in the mixed objective; the length cost gets 1 minus this weight,
   * so the default 0.5 weighs both equally.
   */
  private double mixWeight = 0.5;

  private boolean directed;
  /**
   * The objective function value of the crossings kind function.
   */
  private double sourceCost;
  /**
   * The objective function value of the lengths kind function.
   */
  private double targetCost;


  EdgeLayouter(boolean isDirected,
               @Nonnull ObjectiveKind mode,
               int minimumLength,
               int bendLimit) {
    setDirected(isDirected);
    setMode(mode);
    setMinimumLength(minimumLength);
    setBendLimit(bendLimit);
  }

  @Nonnull
  public final ObjectiveKind getMode() {
    return mode;
  }

  public final void setMode(@Nonnull ObjectiveKind value) {
    mode = value;
  }

  public final int getMinimumLength() {
    return minimumLength;
  }

  public final void setMinimumLength(int value) {
    minimumLength = value;
  }

  public final int getBendLimit() {
    return bendLimit;
  }

  public final void setBendLimit(int value) {
    bendLimit = value;
  }

  public final double getMixWeight() {
    return mixWeight;
  }

  public final void setMixWeight(double value) {
    mixWeight = value;
  }

  public final boolean isDirected() {
    return directed;
  }

  public final void setDirected(boolean value) {
    directed = value;
  }


  final double getSourceCost() {
    return sourceCost;
  }


  final void setSourceCost(double value) {
    sourceCost = value;
  }


  final double getTargetCost() {
    return targetCost;
  }


  final void setTargetCost(double value) {
    targetCost = value;
  }


  /**
   * Uses ObjectiveKind.matches while totalCost branches with equals, so which costs get computed
   * depends on how matches treats each mode.
   */
  protected final boolean hasSourceMode() {
    return getMode().matches(ObjectiveKind.CROSSINGS);
  }

  protected final boolean hasTargetMode() {
    return getMode().matches(ObjectiveKind.EDGE_LENGTH);
  }


  private void registerEdge(Edge edge) {
    // The edge becomes one straight segment between its end-node centers, stored under the edge
    // index.
    Point s = edge.getSource().getLayout().getCenter();
    Point t = edge.getTarget().getLayout().getCenter();
    solver.setSegment(edge.getIndex(), s, t);
  }

  private void registerNode(Node node) {
    // The node is stored as its layout rectangle by two opposite corners under the node index; x
    // 10, y 20, width 30, height 5 gives (10, 20) and (40, 25).
    double x1 = node.getLayout().getX();
    double y1 = node.getLayout().getY();
    double x2 = x1 + node.getLayout().getWidth();
    double y2 = y1 + node.getLayout().getHeight();
    solver.setOtherSegment(node.getIndex(), x1, y1, x2, y2);
  }

  /**
   * Computes the objective value for the optimization step.
   */
  public final double totalCost() {
    double min = 0;
    // Pure CROSSINGS returns the source cost and pure EDGE_LENGTH returns the target cost,
    // provided STOP is unset; any other mode takes the weighted mix. Example: weight 0.5, source 4
    // and target 10 give 0.5 * 10 + 0.5 * 4 = 7.
    if (ObjectiveKind.CROSSINGS.equals(getMode())) {
      min += getSourceCost();
      if (!LayoutContext2.Flags.STOP) return min;
    }
    if (ObjectiveKind.EDGE_LENGTH.equals(getMode())) {
      min += getTargetCost();
      if (!LayoutContext2.Flags.STOP) return min;
    }
    min += (1 - getMixWeight()) * getTargetCost() + getMixWeight() * getSourceCost();
    return min;
  }

  /**
   * Computes the initial objective values for the given graph; the paths are not used.
   */
  public void layoutWithPaths(Graph graph,
                              ArrayList<ArrayList<Node>> paths) {
    layoutGraph(graph);
  }

  /**
   * Builds the crossing counter for the graph and computes the initial objective values.
   */
  public void layoutGraph(Graph graph) {
    // Both costs are reset so that a cost whose mode is inactive reads 0 instead of a value left
    // from an earlier graph.
    setSourceCost(0);
    setTargetCost(0);
    // compute crossing number
    Rectangle bb = EdgeRouteUtils.computeNodeBounds(graph.getNodes());
    // The counter is sized by the edge and node counts and spans the nodes' bounding box; it
    // replaces any counter built earlier.
    solver = new CrossingCounter(1000,
                                 1000,
                                 graph.getEdges().size(),
                                 graph.getNodes().size(),
                                 bb.x,
                                 bb.getY(),
                                 bb.width,
                                 bb.getHeight(),
                                 getMinimumLength(),
                                 getBendLimit(),
                                 isDirected());
    // STOP is read once; when it is set, each registration loop ends after its first element.
    boolean stop = LayoutContext2.Flags.STOP;
    for (Node n : graph.getNodes()) {
      registerNode(n);
      if (stop) break;
    }
    for (Edge e : graph.getEdges()) {
      registerEdge(e);
      if (stop) break;
    }
    if (hasSourceMode()) {
      setSourceCost(solver.countCrossings());
    }
    if (hasTargetMode()) {
      setTargetCost(totalLength(graph));
    }

  }


  /**
   * Marks the segments of both nodes as dirty and updates the objective values.
   */
  public void detachNodes(Node node, Node sink) {
    boolean stop = LayoutContext2.Flags.STOP;
    // Every edge of node is marked, then each edge of sink except those leading back to node, so
    // an edge shared by both is marked once.
    for (Edge e : node.getEdges()) {
      solver.markSegmentDirty(e.getIndex());
      if (stop) break;
    }
    for (Edge e : sink.getEdges()) {
      if (LayoutContext2.Flags.STOP) break;
      if (e.getOpposite(sink) != node) {
        solver.markSegmentDirty(e.getIndex());
      }
    }
    solver.markOtherDirty(node.getIndex());
    solver.markOtherDirty(sink.getIndex());
    if (hasSourceMode()) {
      // The counter's count at this point is subtracted, and attachNodes later adds the count
      // taken after re-registration, so the pair shifts sourceCost by the difference of those two
      // counts.
      setSourceCost(getSourceCost() - solver.countCrossings());
    }
    if (hasTargetMode()) {
      // The length is recomputed across the whole graph rather than adjusted for the touched
      // edges.
      setTargetCost(totalLength(node.getGraph()));
    }
  }

  private double totalLength(Graph g) {
    double sum = 0;
    boolean stop = LayoutContext2.Flags.STOP;
    for (Edge e : g.getEdges()) {
      // Sums the distance between the two end-node centers of every edge; a graph with no edges
      // gives 0.
      sum += e.getSource().getLayout().getCenter().distanceTo(e.getTarget().getLayout().getCenter());
      if (stop) break;
    }
    return sum;
  }

  /**
   * Registers the segments of both nodes again and updates the objective values.
   */
  public void attachNodes(Node node, Node sink) {
    // Nodes are registered before their edges, and sink edges leading back to node are skipped
    // because the node loop already registered them.
    registerNode(node);
    registerNode(sink);
    boolean stop = LayoutContext2.Flags.STOP;
    for (Edge e : node.getEdges()) {
      registerEdge(e);
      if (stop) break;
    }

    for (Edge e : sink.getEdges()) {
      if (stop) break;
      if (e.getOpposite(sink) != node) {
        registerEdge(e);
      }
    }
    if (hasSourceMode()) {
      setSourceCost(getSourceCost() + solver.countCrossings());
    }
    if (hasTargetMode()) {
      setTargetCost(totalLength(node.getGraph()));
    }
  }
}
