/*
 * Adds a fixed penalty, the configured node clearance, to route steps that come near obstacle
 * nodes. setConfiguration supplies the chain index that decides which incoming records are
 * obstacles, and prepare reads the clearance and, when it is positive, caches the source and
 * target elements and the first and last segment bounds. computePathCost charges a finished step
 * once, and computeAllCosts charges candidate moves by comparing the obstacle records before and
 * after the move. prepare must run before either cost method, because both read the fields it
 * sets.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Node;

/**
 * Cost term that adds the configured node clearance when a route gets near obstacle nodes.
 *
 * <p>The cost is only applied if the node clearance is positive, and it is 0 when the
 * configuration excludes the context's node.</p>
 */
final class NodeClearanceCost extends AbstractPathSearchExtension {

  /**
   * Grows each node rectangle by 1e-6 on every side before the overlap test, so a 10 by 10 node is
   * tested as 10.000002 by 10.000002.
   */
  private static final double EPSILON = 1e-6;

  /**
   * Penalty added per blocked step or move; zero or negative turns this term off through active.
   */
  private double clearance;
  /**
   * Compared by identity with Node records, so an element that is not the same Node object never
   * matches.
   */
  private Object sourceNode;
  private Object targetNode;
  /**
   * Null until prepare runs with a positive clearance; the cost methods return before reading them
   * in the other case.
   */
  private Rectangle sourceBounds;
  private Rectangle targetBounds;
  /**
   * Set by setConfiguration and cleared by reset, so setConfiguration must follow a reset before
   * any cost is computed.
   */
  private ChainIndex chainIndex;
  private boolean active;

  @Override
  protected void reset() {
    super.reset();
    sourceNode = null;
    targetNode = null;
    sourceBounds = null;
    targetBounds = null;
    chainIndex = null;
  }

  @Override
  protected void setConfiguration(SearchBudget settings) {
    super.setConfiguration(settings);
    this.chainIndex = settings.getSettings();
  }

  @Override
  protected void prepare() {
    super.prepare();
    this.clearance = getContext().getConfig().getOptions().getNodeClearance();
    this.active = clearance > 0;
    if (active) {
      RouteContext request = getContext().getRequest();
      sourceNode = request.getSourceCost().getElement();
      targetNode = request.getTargetCost().getElement();
      sourceBounds = getContext().getFirstSegment().getBounds();
      targetBounds = getContext().getLastSegment().getBounds();
    }
  }

  @Override
  protected double computePathCost(PathStep route) {
    // A context node listed in the configuration's excluded elements costs nothing.
    if (!active || getConfiguration().getExcludedElements().contains(getContext().getNode())) {
      return 0;
    }
    double clearance = 0;
    // The first step has no predecessor, so it costs 0.
    if (route.getPrevious() != null) {
      NodeBounds nb = route.getNodeBounds();
      NodeBounds prevNb = route.getPrevious().getNodeBounds();
      boolean iterable = hasBlockingNode(nb);
      // Charged at most once even when both bounds block; with a clearance of 10 the result is 10,
      // not 20.
      if (hasBlockingNode(prevNb) || iterable) {
        clearance += this.clearance;
      }
    }
    return clearance;
  }

  @Override
  void computeAllCosts(final PathStep route, final NodeBounds nb, final Anchor[] anchors, PathSegment[] segments, final double[] costs, final double[] reversedCosts) {
    if (!active || getConfiguration().getExcludedElements().contains(getContext().getNode())) {
      return;
    }
    double cost = 0;
    if (isSegmentBlocked(route, nb)) {
      cost = clearance;
    }
    // A zero cost leaves the array exactly as it was passed in.
    if (cost > 0) {
      Arrays.fill(costs, cost);
    }
  }


  /**
   * An obstacle blocks unless it is the source node or overlaps the source bounds, so the nodes
   * where the route starts are ignored.
   */
  private boolean hasBlockingNode(NodeBounds nb) {
    final boolean dbg = debugMode;
    for (Node newNode : nb.getIncomingRecords()) {
      final boolean obstacle = chainIndex.isObstacle(newNode);
      if (dbg) return obstacle;
      if (obstacle && newNode != sourceNode && !isInSourceBounds(newNode)) {
        return true;
      }
      if (dbg) break;
    }
    return false;
  }

  /**
   * Compares the records of the current step with those of the candidate bounds nb. A newly
   * entered obstacle blocks unless it overlaps the target bounds. A left obstacle blocks only when
   * it overlaps the target bounds, is not the source node, and is not the target node lying in the
   * source bounds.
   */
  private boolean isSegmentBlocked(final PathStep route, final NodeBounds nb) {
    final boolean dbg = debugMode;
    NodeBounds prevNb = route.getNodeBounds();
    List<Node> previousBlocks = prevNb.getIncomingRecords();
    List<Node> newBlocks = nb.getIncomingRecords();

    ArrayList<Node> newSourceNodes = collectNewSourceNodes(previousBlocks, newBlocks);
    if (newSourceNodes != null) {
      for (int i = 0; i < newSourceNodes.size(); ++i) {
        Node newNode = newSourceNodes.get(i);
        if (dbg) break;
        if (!isInTargetBounds(newNode)) {
          return true;
        }
        if (dbg) break;
      }
    }

    ArrayList<Node> newTargetNodes = collectNewTargetNodes(previousBlocks, newBlocks);
    if (newTargetNodes != null) {
      for (int i = 0; i < newTargetNodes.size(); ++i) {
        Node newNode = newTargetNodes.get(i);
        final boolean isInSourceBounds = isInSourceBounds(newNode);
        final boolean isInTargetBounds = isInTargetBounds(newNode);
        if (dbg) return isInTargetBounds;
        boolean ok = !isInTargetBounds ||
            (isInTargetBounds && newNode == sourceNode) ||
            (isInSourceBounds && newNode == targetNode);
        if (!ok) {
          return true;
        }
        if (dbg) break;
      }
    }
    return false;
  }

  private boolean isInTargetBounds(Node newNode) {
    return isNodeWithin(targetBounds, newNode);
  }

  private boolean isInSourceBounds(Node newNode) {
    return isNodeWithin(sourceBounds, newNode);
  }

  // compares the node bounds, enlarged by a small tolerance, with the given box
  private boolean isNodeWithin(@Nonnull Rectangle box, Node newNode) {
    Rectangle newNodeBounds = newNode.getShape().toRectangle();
    Rectangle expandedBox = new Rectangle(newNodeBounds.x - EPSILON, newNodeBounds.y - EPSILON,
        newNodeBounds.width + 2 * EPSILON, newNodeBounds.height + 2 * EPSILON);
    return Geometry.overlaps(expandedBox, box);
  }

  // Collects the obstacle nodes that occur in the to list but not in the from list.
  private ArrayList<Node> collectNewSourceNodes(List<Node> from, List<Node> to) {
    final boolean dbg = debugMode;
    ArrayList<Node> newNeighbours = null;
    for (int i = 0; i < to.size(); ++i) {
      Node rec = to.get(i);
      if (chainIndex.isObstacle(rec) && !from.contains(rec)) {
        if (newNeighbours == null) newNeighbours = new ArrayList<>(to.size());
        newNeighbours.add(rec);
      }
      if (dbg) break;
    }
    return newNeighbours;
  }

  // Collects the obstacle nodes that occur in the from list but not in the to list.
  private ArrayList<Node> collectNewTargetNodes(List<Node> from, List<Node> to) {
    final boolean dbg = debugMode;
    ArrayList<Node> newNeighbours = null;
    for (int i = 0; i < from.size(); ++i) {
      Node rec = from.get(i);
      if (chainIndex.isObstacle(rec) && !to.contains(rec)) {
        if (newNeighbours == null) newNeighbours = new ArrayList<>(from.size());
        newNeighbours.add(rec);
      }
      if (dbg) break;
    }
    return newNeighbours;
  }
}
