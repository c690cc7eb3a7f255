package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * The path search of a run (see Ordering.getRouter): finds the cheapest way of an edge through
 * the cells of the routing grid, from the cells of its source item to the cells of its target
 * item, and lets the path search extensions take part. A way runs from cell to adjacent cell; a
 * step into a cell crosses the common border (an anchor; the segment visitors of the owner may add
 * narrower anchors). Its cost is the length between the cell centers, weighted by the length
 * penalty, plus its bends, weighted by the bend penalty, plus the costs of the extensions. Cells
 * covered by another node than the ends (and than nodes holding an end) cannot be entered.
 */
public final class Router {
  private static final Logger LOGGER = Logger.getLogger(Router.class.getName());
  private static final double EPSILON = 1e-6;

  private final Ordering owner;
  private final List<AbstractPathSearchExtension> extensions = new ArrayList<AbstractPathSearchExtension>();
  private boolean logging;
  /**
   * Ranks the cells for the search state of each request; made for the first search of a run.
   */
  private RankAssigner ranks;

  /**
   * A router with the cost extensions of the search: the overlap with items, the clearance from
   * nodes, the distance of bends from nodes, the spacing to labels, the runs along routed paths,
   * the band of the sides where a bus is entered, the preferred sides and the port candidates.
   */
  Router(Ordering owner) {
    this.owner = owner;
    extensions.add(new EdgeOverlapCost());
    extensions.add(new NodeClearanceCost());
    extensions.add(new NodeAvoidanceCost());
    extensions.add(new EdgeSpacingCost());
    extensions.add(new BendPenaltyCostProvider());
    extensions.add(new NodeAvoidanceRouter());
    extensions.add(new SideAlignmentCost());
    extensions.add(new EdgeCandidateCost());
  }

  /**
   * Whether each search writes what it did (steps taken, cost found) to the log.
   */
  boolean isLogging() {
    return logging;
  }

  void setLogging(boolean logging) {
    this.logging = logging;
  }

  /**
   * The path of the edge of the data (see EdgeLayoutData.setNode) through all the route contexts
   * of its route, one after the other; null if one of them has no path or the time is up. Each
   * context is applied to the data as its request in turn.
   */
  @Nullable
  EdgePath route(EdgeLayoutData data) {
    RouteGraph graph = data.getCurrentGraph();
    List<RouteContext> contexts = graph != null ? graph.getRouteContexts() : Collections.<RouteContext>emptyList();
    if (contexts.isEmpty()) {
      return null;
    }
    ArrayList<PathStep> steps = new ArrayList<PathStep>();
    Direction3 entrance = null;
    PathStep last = null;
    double length = 0;
    for (RouteContext context : contexts) {
      data.applyRequest(context);
      EdgePath part = route(data, entrance);
      if (part == null) {
        return null;
      }
      for (int i = 0; i < part.getSegmentCount(); i++) {
        PathStep step = part.getSegment(i);
        if (i == 0 && last != null) {
          step.setPrevious(last);
        }
        steps.add(step);
      }
      last = part.getSegment(part.getSegmentCount() - 1);
      length += part.getLength();
      entrance = last.getDirection() != null ? Directions.opposite(last.getDirection()) : null;
    }
    return new EdgePath(steps, length);
  }

  /**
   * The path of the current request of the data (see EdgeLayoutData.applyRequest); null if there
   * is none or the time is up. A path that continues an earlier one does not start in the given
   * entrance direction, the direction back into the earlier path.
   */
  @Nullable
  public EdgePath route(EdgeLayoutData data, @Nullable Direction3 entrance) {
    SearchBudget budget = data.getConfiguration();
    prepareState(data, budget);
    for (AbstractPathSearchExtension extension : extensions) {
      extension.setConfiguration(budget);
      extension.setContext(data);
      extension.begin();
      extension.initialize();
      extension.prepare();
    }
    int[] polls = new int[1];
    EdgePath path = search(data, budget, entrance, polls);
    for (AbstractPathSearchExtension extension : extensions) {
      if (path != null) {
        extension.onEdgePath(path);
      } else {
        extension.finish();
      }
      extension.end();
      extension.reset();
    }
    if (logging && LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("edge " + data.getEdge() + ": " + polls[0] + " steps taken, "
          + (path != null ? "path of cost " + path.getLength() + " with " + path.getSegmentCount() + " steps" : "no path"));
    }
    return path;
  }

  /**
   * Gives the request a search state from its first source cell to its first target cell, if it
   * has none, and lets the ranks of the cells be written to it.
   */
  private void prepareState(EdgeLayoutData data, SearchBudget budget) {
    if (data.getPathCount() == 0 || data.getSegmentCount() == 0) {
      return;
    }
    if (ranks == null) {
      ranks = new RankAssigner(budget);
    }
    RouteContext request = data.getRequest();
    if (request.getSearchState() == null) {
      SearchState state = new SearchState(ranks);
      state.setSourceNode(data.getPath(0));
      state.setTargetNode(data.getSegment(0));
      request.setSearchState(state);
    }
    ranks.applyLayout(data);
  }

  private EdgePath search(EdgeLayoutData data, SearchBudget budget, @Nullable Direction3 entrance, int[] polls) {
    RouteContext request = data.getRequest();
    GraphAccess grid = budget.getGraphAccess();
    EdgeMetrics metrics = request.getPathSearchState() != null ? request.getCosts() : budget.getEdgeMetrics();
    double lengthWeight = Math.max(metrics.getLengthWeight(), 0);
    double bendPenalty = Math.max(metrics.getBendPenalty(), 0);
    NodeBounds goal = data.getLastSegment();

    NodeQueue queue = new NodeQueue();
    HashMap<NodeBounds, double[]> best = new HashMap<NodeBounds, double[]>();
    ArrayList<PathStep> starts = new ArrayList<PathStep>();
    for (int i = 0; i < data.getPathCount(); i++) {
      PathStep start = new PathStep(data.getPath(i));
      start.setCost(0);
      starts.add(start);
    }
    for (AbstractPathSearchExtension extension : extensions) {
      extension.onPathsCollected(starts);
    }
    for (PathStep start : starts) {
      // a start that comes out of the target cells would close the way before it is made
      if (start.getNode() == null || start.getPrevious() != null && data.containsSegment(start.getPrevious().getNode())) {
        continue;
      }
      double[] costs = bestOf(best, start.getNode());
      int slot = slotOf(start.getDirection());
      if (start.getCost() < costs[slot]) {
        costs[slot] = start.getCost();
        queue.enqueue(start, start.getCost() + lengthWeight * distance(start.getNode(), goal));
        owner.fireStepChanged(start, data, GraphNode.ADDED);
      }
    }

    PathStep found = null;
    ArrayList<PathStep> removable = new ArrayList<PathStep>();
    while (!queue.isEmpty()) {
      PathStep step = queue.poll();
      if ((++polls[0] & 255) == 0 && budget.getRemainingTime().compareTo(Duration.ZERO) <= 0) {
        break;
      }
      NodeBounds cell = step.getNode();
      if (step.getCost() > bestOf(best, cell)[slotOf(step.getDirection())] + EPSILON) {
        // a cheaper way into this cell in this direction was found after the step was queued
        continue;
      }
      if (data.containsSegment(cell)) {
        found = step;
        break;
      }
      for (NodeBounds next : grid.getNeighbors(cell)) {
        if (!isFree(data, grid, next)) {
          continue;
        }
        Direction3 dir = Ordering.of(cell, next);
        if (step.getPrevious() == null && dir == entrance) {
          continue;
        }
        Anchor border = Ordering.anchorBetween(cell, next);
        if (border.getMin() > border.getMax() + EPSILON) {
          continue;
        }
        ArrayList<Anchor> anchors = new ArrayList<Anchor>();
        anchors.add(border);
        owner.fireAnchors(step, next, border, anchors, data);
        int count = anchors.size();
        Anchor[] anchorArray = anchors.toArray(new Anchor[count]);
        PathSegment[] segments = new PathSegment[count];
        double[] baseCosts = new double[count];
        double length = Ordering.pathCost(step, next) - step.getCost();
        for (int i = 0; i < count; i++) {
          Anchor from = step.getAnchor() != null ? step.getAnchor() : anchorArray[i];
          int startIndex = step.getSegment() != null ? step.getSegment().getEndIndex() : 0;
          segments[i] = new PathSegment(request, cell, from, anchorArray[i], step.getDirection(), dir, startIndex);
          baseCosts[i] = step.getCost() + lengthWeight * length + bendPenalty * segments[i].getSegmentCount();
        }
        double[] totals = baseCosts.clone();
        double[] costs = new double[count];
        for (AbstractPathSearchExtension extension : extensions) {
          extension.computeAllCosts(step, next, anchorArray, segments, costs, baseCosts);
          for (int i = 0; i < count; i++) {
            totals[i] += costs[i];
          }
          java.util.Arrays.fill(costs, 0);
        }
        for (int i = 0; i < count; i++) {
          PathStep nextStep = new PathStep(next);
          nextStep.setPrevious(step);
          nextStep.setDirection(dir);
          nextStep.setAnchor(anchorArray[i]);
          nextStep.setSegment(segments[i]);
          nextStep.setBend(step.isBend() || segments[i].getSegmentCount() > 0);
          double cost = totals[i];
          for (AbstractPathSearchExtension extension : extensions) {
            if (extension.isApplicable(nextStep)) {
              cost += extension.computePathCost(nextStep) + extension.computeLength(nextStep);
            }
          }
          nextStep.setCost(cost);
          double[] bestCosts = bestOf(best, next);
          if (cost >= bestCosts[dir.ordinal()] - EPSILON) {
            continue;
          }
          bestCosts[dir.ordinal()] = cost;
          queue.enqueue(nextStep, cost + lengthWeight * distance(next, goal));
          owner.fireStepChanged(nextStep, data, GraphNode.ADDED);
        }
      }
      removable.clear();
      for (AbstractPathSearchExtension extension : extensions) {
        extension.collectRemovable(removable);
      }
      for (PathStep drop : removable) {
        if (queue.contains(drop)) {
          queue.remove(drop);
          owner.fireStepChanged(drop, data, GraphNode.REMOVED);
        }
      }
    }
    queue.clear();
    if (found == null) {
      return null;
    }
    ArrayList<PathStep> steps = new ArrayList<PathStep>();
    for (PathStep s = found; s != null; s = s.getPrevious()) {
      steps.add(s);
    }
    Collections.reverse(steps);
    return new EdgePath(steps, found.getCost());
  }

  /**
   * False if the cell lies in the item of a node other than the ends of the request, unless that
   * node holds one of the ends (a group node around them).
   */
  private static boolean isFree(EdgeLayoutData data, GraphAccess grid, NodeBounds cell) {
    if (data.containsPath(cell) || data.containsSegment(cell)) {
      return true;
    }
    RouteContext request = data.getRequest();
    CostedItem source = request.getSourceCost();
    CostedItem target = request.getTargetCost();
    for (CostedItem item : grid.getItems(cell)) {
      if (item == source || item == target || !(item.getOwner() instanceof Node)) {
        continue;
      }
      if (!encloses(item, source) && !encloses(item, target)) {
        return false;
      }
    }
    return true;
  }

  private static boolean encloses(CostedItem outer, @Nullable CostedItem inner) {
    if (inner == null) {
      return false;
    }
    com.syvoto.ylafc.geometry.Rectangle a = outer.getBounds();
    com.syvoto.ylafc.geometry.Rectangle b = inner.getBounds();
    return a.x <= b.x + EPSILON && a.y <= b.y + EPSILON && a.getMaxX() >= b.getMaxX() - EPSILON
        && a.getMaxY() >= b.getMaxY() - EPSILON;
  }

  /**
   * The horizontal and vertical distance between the cells (0 if they touch or overlap).
   */
  private static double distance(NodeBounds a, @Nullable NodeBounds b) {
    if (b == null) {
      return 0;
    }
    double dx = Math.max(0, Math.max(b.getMinX() - a.getMaxX(), a.getMinX() - b.getMaxX()));
    double dy = Math.max(0, Math.max(b.getMinY() - a.getMaxY(), a.getMinY() - b.getMaxY()));
    return dx + dy;
  }

  private static int slotOf(@Nullable Direction3 direction) {
    return direction == null ? 4 : direction.ordinal();
  }

  private static double[] bestOf(HashMap<NodeBounds, double[]> best, NodeBounds cell) {
    double[] costs = best.get(cell);
    if (costs == null) {
      costs = new double[5];
      java.util.Arrays.fill(costs, Double.POSITIVE_INFINITY);
      best.put(cell, costs);
    }
    return costs;
  }
}
