package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout2.Direction3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The owner of a path search run: it keeps the visitors that are told about changed steps
 * (LayoutVisitor) and about the anchors of a step into a cell (SegmentVisitor), and the paths found
 * so far. Its static helpers relate cells of the routing grid to each other.
 */
public final class Ordering {
  private static final double EPSILON = 1e-06;

  /**
   * The states of the edges (edge and state index), kept in the graph's data.
   */
  static final NamedKey EDGE_STATES = new NamedKey("com.syvoto.ylafc.routing4.Ordering.EDGE_STATES");

  private final List<LayoutVisitor> layoutVisitors = new ArrayList<>();
  private final List<SegmentVisitor> segmentVisitors = new ArrayList<>();
  private final Map<Edge, EdgePath> paths = new HashMap<>();
  private final int maxRetries;
  private int retries;
  /**
   * The graph, configuration and grid access of the run; null for an ordering made without them.
   */
  SearchBudget settings;
  private Router router;

  /**
   * @param maxRetries how often a search may be started again
   */
  Ordering(int maxRetries) {
    this.maxRetries = maxRetries;
  }

  /**
   * @param settings the graph, configuration and grid access of the run
   * @param maxRetries how often a search may be started again
   */
  Ordering(SearchBudget settings, int maxRetries) {
    this(maxRetries);
    this.settings = settings;
  }

  /**
   * The graph, configuration and grid access of the run, or null.
   */
  public SearchBudget getSettings() {
    return settings;
  }

  /**
   * The path search of the run, made on first use.
   */
  public Router getRouter() {
    if (router == null) {
      router = new Router(this);
    }
    return router;
  }

  // visitors

  void addListener(LayoutVisitor visitor) {
    if (!layoutVisitors.contains(visitor)) {
      layoutVisitors.add(visitor);
    }
  }

  void removeListener(LayoutVisitor visitor) {
    layoutVisitors.remove(visitor);
  }

  void addListener(SegmentVisitor visitor) {
    if (!segmentVisitors.contains(visitor)) {
      segmentVisitors.add(visitor);
    }
  }

  void removeListener(SegmentVisitor visitor) {
    segmentVisitors.remove(visitor);
  }

  void addVisitor(LayoutVisitor visitor) {
    addListener(visitor);
  }

  void removeVisitor(LayoutVisitor visitor) {
    removeListener(visitor);
  }

  void addVisitor(SegmentVisitor visitor) {
    addListener(visitor);
  }

  void removeVisitor(SegmentVisitor visitor) {
    removeListener(visitor);
  }

  /**
   * Tells the layout visitors that the step was added, changed or removed.
   */
  void fireStepChanged(PathStep step, EdgeLayoutData data, @Nonnull GraphNode change) {
    for (LayoutVisitor v : new ArrayList<>(layoutVisitors)) {
      v.apply(step, data, change);
    }
  }

  /**
   * Lets the segment visitors add anchors for a step into the cell.
   */
  void fireAnchors(PathStep step, NodeBounds bounds, Anchor anchor, List<Anchor> anchors, EdgeLayoutData data) {
    for (SegmentVisitor v : new ArrayList<>(segmentVisitors)) {
      v.apply(step, bounds, anchor, anchors, data);
    }
  }

  // paths

  /**
   * The path found for the edge, or null.
   */
  @Nullable
  EdgePath findPath(Edge edge) {
    return paths.get(edge);
  }

  void putPath(Edge edge, @Nullable EdgePath path) {
    if (path == null) {
      paths.remove(edge);
    } else {
      paths.put(edge, path);
    }
  }

  /**
   * True if the search may be started again; counts the retry when count is set.
   */
  boolean canRetry(EdgeLayoutData data, boolean count) {
    if (retries >= maxRetries) {
      return false;
    }
    if (count) {
      retries++;
    }
    return true;
  }

  // cells

  /**
   * The direction from the cell of the step into the neighbor cell.
   */
  static Direction3 sideFor(PathStep step, NodeBounds neighbor) {
    return of(step.getNode(), neighbor);
  }

  static Direction3 sideOf(PathStep step, NodeBounds neighbor) {
    return sideFor(step, neighbor);
  }

  static Direction3 directionBetween(PathStep step, NodeBounds neighbor) {
    return sideFor(step, neighbor);
  }

  /**
   * The direction from cell a into the adjacent cell b: RIGHT if b lies right of a, LEFT if left of
   * it, DOWN if below and UP otherwise.
   */
  static Direction3 of(NodeBounds a, NodeBounds b) {
    if (b.getMinX() >= a.getMaxX() - EPSILON) {
      return Direction3.RIGHT;
    }
    if (b.getMaxX() <= a.getMinX() + EPSILON) {
      return Direction3.LEFT;
    }
    if (b.getMinY() >= a.getMaxY() - EPSILON) {
      return Direction3.DOWN;
    }
    return Direction3.UP;
  }

  /**
   * The common border of the adjacent cells a and b, as an anchor; horizontal if the cells lie
   * side by side.
   */
  static Anchor anchorBetween(NodeBounds a, NodeBounds b) {
    Direction3 d = of(a, b);
    switch (d) {
      case RIGHT:
        return new Anchor(Math.max(a.getMinY(), b.getMinY()), Math.min(a.getMaxY(), b.getMaxY()), a.getMaxX(), true);
      case LEFT:
        return new Anchor(Math.max(a.getMinY(), b.getMinY()), Math.min(a.getMaxY(), b.getMaxY()), a.getMinX(), true);
      case DOWN:
        return new Anchor(Math.max(a.getMinX(), b.getMinX()), Math.min(a.getMaxX(), b.getMaxX()), a.getMaxY(), false);
      default:
        return new Anchor(Math.max(a.getMinX(), b.getMinX()), Math.min(a.getMaxX(), b.getMaxX()), a.getMinY(), false);
    }
  }

  /**
   * The cost of the path up to the step plus the distance between the centers of its cell and the
   * next cell.
   */
  static double pathCost(PathStep step, NodeBounds next) {
    NodeBounds n = step.getNode();
    double dx = Math.abs((n.getMinX() + n.getMaxX()) - (next.getMinX() + next.getMaxX())) / 2;
    double dy = Math.abs((n.getMinY() + n.getMaxY()) - (next.getMinY() + next.getMaxY())) / 2;
    return step.getCost() + dx + dy;
  }

  /**
   * The path found for the edge, or null; same as findPath.
   */
  EdgePath getPath(Edge edge) {
    return findPath(edge);
  }

  EdgePath pathOf(Edge edge) {
    return findPath(edge);
  }
}
