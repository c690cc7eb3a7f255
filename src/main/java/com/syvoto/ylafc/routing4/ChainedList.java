package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The chain of orthogonal segments of one edge: one GroupNode a segment, in path order, with the
 * path segments they come from (for a chain built from a found path) or the geometric segments
 * (for a chain built from the edge's current route).
 */
final class ChainedList {
  private final Edge edge;
  private final List<GroupNode> nodes = new ArrayList<>();
  private final List<PathSegment> segments = new ArrayList<>();
  private Segment[] geometry;
  private Point sourcePort;
  private Point targetPort;

  /**
   * The found path that the chain was built from, or null.
   */
  EdgePath path;
  /**
   * Stored lengths of the corners, in path order; null if none.
   */
  List<Double> lengths;
  /**
   * The way of the geometric segments through the grid cells, one step a cell entered; null for
   * a chain built from a found path (see path) or without a grid.
   */
  EdgePath route;
  /**
   * Extra points that the corners must keep clear of; null if none.
   */
  ArrayList<Point> endpoints;
  /**
   * Cell at the start and at the end of each segment, where known.
   */
  NodeBounds[] startBounds;
  NodeBounds[] endBounds;

  /**
   * A chain of the given geometric segments, with the stored corner lengths.
   */
  ChainedList(Edge edge, @Nonnull Segment[] segments, @Nullable List<Double> lengths, SearchBudget configuration) {
    this.edge = edge;
    this.lengths = lengths;
    setGeometry(segments);
    OrthogonalGraph grid = configuration != null ? configuration.getOrthogonalGraph() : null;
    this.route = grid != null ? walkCells(grid, segments) : null;
  }

  private static final double EPSILON = 1e-06;

  /**
   * The path through the cells that the segments run through, in path order. Each step after the
   * first enters its cell across the side facing back, at the segment's line; a step changing
   * direction is a bend. A segment lying on a cell border runs through the cells above (left of)
   * it. Null when no cell is met.
   */
  private static EdgePath walkCells(@Nonnull OrthogonalGraph grid, @Nonnull Segment[] segments) {
    ArrayList<PathStep> steps = new ArrayList<>();
    PathStep previous = null;
    double length = 0;
    for (Segment segment : segments) {
      Point a = segment.getStart();
      Point b = segment.getEnd();
      double dx = b.x - a.x;
      double dy = b.y - a.y;
      if (Math.abs(dx) < EPSILON && Math.abs(dy) < EPSILON) {
        continue;
      }
      length += Math.sqrt(dx * dx + dy * dy);
      final boolean alongX = Math.abs(dx) >= Math.abs(dy);
      final Direction3 dir = alongX ? (dx > 0 ? Direction3.RIGHT : Direction3.LEFT) : (dy > 0 ? Direction3.DOWN : Direction3.UP);
      final double line = alongX ? a.y : a.x;
      final double from = alongX ? Math.min(a.x, b.x) : Math.min(a.y, b.y);
      final double to = alongX ? Math.max(a.x, b.x) : Math.max(a.y, b.y);
      List<NodeBounds> touching = grid.getNodesInside(new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(dx), Math.abs(dy)));
      ArrayList<NodeBounds> cells = new ArrayList<>();
      for (NodeBounds cell : touching) {
        double lineMin = alongX ? cell.getMinY() : cell.getMinX();
        double lineMax = alongX ? cell.getMaxY() : cell.getMaxX();
        double min = alongX ? cell.getMinX() : cell.getMinY();
        double max = alongX ? cell.getMaxX() : cell.getMaxY();
        if (lineMin < line - EPSILON && lineMax > line - EPSILON && max > from + EPSILON && min < to - EPSILON) {
          cells.add(cell);
        }
      }
      if (cells.isEmpty()) {
        // the segment runs along the top (left) border of the grid: take the cells below it
        for (NodeBounds cell : touching) {
          double min = alongX ? cell.getMinX() : cell.getMinY();
          double max = alongX ? cell.getMaxX() : cell.getMaxY();
          if (max > from + EPSILON && min < to - EPSILON) {
            cells.add(cell);
          }
        }
      }
      Comparator<NodeBounds> order = Comparator.comparingDouble(cell -> alongX ? cell.getMinX() : cell.getMinY());
      cells.sort(dir == Direction3.RIGHT || dir == Direction3.DOWN ? order : order.reversed());
      for (NodeBounds cell : cells) {
        if (previous != null && previous.getNode() == cell) {
          continue;
        }
        PathStep step = new PathStep(cell);
        if (previous != null) {
          double position;
          if (dir == Direction3.RIGHT) {
            position = cell.getMinX();
          } else if (dir == Direction3.LEFT) {
            position = cell.getMaxX();
          } else if (dir == Direction3.DOWN) {
            position = cell.getMinY();
          } else {
            position = cell.getMaxY();
          }
          step.setPrevious(previous);
          step.setDirection(dir);
          step.setAnchor(new Anchor(line, position, alongX));
          step.setBend(previous.getDirection() != null && previous.getDirection() != dir);
        }
        steps.add(step);
        previous = step;
      }
    }
    return steps.isEmpty() ? null : new EdgePath(steps, length);
  }

  /**
   * A chain of the edge's current route.
   */
  ChainedList(Edge edge, SearchBudget context) {
    this.edge = edge;
    Point[] points = edge.getPath();
    ArrayList<Segment> list = new ArrayList<>();
    for (int i = 0; i + 1 < points.length; i++) {
      // zero-length pieces carry no segment
      if (points[i].x != points[i + 1].x || points[i].y != points[i + 1].y) {
        list.add(new Segment(points[i], points[i + 1]));
      }
    }
    setGeometry(list.toArray(new Segment[0]));
  }

  /**
   * A chain of the segments of the found path: one node for each item of each path segment.
   */
  ChainedList(Edge edge, @Nonnull EdgePath path, SearchBudget context) {
    this.edge = edge;
    this.path = path;
    List<PathStep> steps = path.getSegments();
    for (PathStep step : steps) {
      PathSegment segment = step.getSegment();
      if (segment == null) {
        continue;
      }
      segments.add(segment);
      for (BoundedSegment item : segment.getPathItems()) {
        nodes.add(new GroupNode(edge, item.getIndex(), item.getDirection(), item.getBounds(),
            item.getLowBounds(), item.getHighBounds(), new ArrayList<RouteInfo>()));
      }
    }
    startBounds = new NodeBounds[nodes.size()];
    endBounds = new NodeBounds[nodes.size()];
    if (!nodes.isEmpty() && !steps.isEmpty()) {
      startBounds[0] = steps.get(0).getNode();
      endBounds[nodes.size() - 1] = steps.get(steps.size() - 1).getNode();
    }
  }

  /**
   * A chain of the given segments, in path order.
   */
  ChainedList(Edge edge, @Nonnull List<GroupNode> segments) {
    this.edge = edge;
    nodes.addAll(segments);
  }

  private void setGeometry(Segment[] segments) {
    this.geometry = segments;
    nodes.clear();
    for (int i = 0; i < segments.length; i++) {
      nodes.add(new GroupNode(edge, i, segments[i]));
    }
    startBounds = new NodeBounds[segments.length];
    endBounds = new NodeBounds[segments.length];
  }

  /**
   * The segments of the path, of the path segments in path order.
   */
  static PathSegment[] createStepCosts(@Nonnull EdgePath path, RouteContext context,
      EdgeLayoutState constraints, @Nullable Predicate<PathSegment> filter) {
    ArrayList<PathSegment> result = new ArrayList<>(path.getSegmentCount());
    for (int i = 0; i < path.getSegmentCount(); i++) {
      PathSegment segment = path.getSegment(i).getSegment();
      if (segment != null && (filter == null || filter.test(segment))) {
        result.add(segment);
      }
    }
    return result.toArray(new PathSegment[0]);
  }

  public Edge getEdge() {
    return edge;
  }

  /**
   * The item that the chain describes: its edge.
   */
  public Object getItem() {
    return edge;
  }

  /**
   * The other object that the chain may describe: the path it was built from.
   */
  public Object getOtherItem() {
    return path;
  }

  public int size() {
    return nodes.size();
  }

  public int getNodeCount() {
    return size();
  }

  public GroupNode get(int index) {
    return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
  }

  public GroupNode getNode(int index) {
    return get(index);
  }

  public GroupNode getSegment(int index) {
    return get(index);
  }

  public GroupNode getChainAt(int index) {
    return get(index);
  }

  /**
   * The node after the given one, or null at the end of the chain.
   */
  public GroupNode next(GroupNode node) {
    int i = nodes.indexOf(node);
    return i < 0 ? null : get(i + 1);
  }

  /**
   * The node before the given one, or null at the start of the chain.
   */
  public GroupNode previous(GroupNode node) {
    int i = nodes.indexOf(node);
    return i <= 0 ? null : get(i - 1);
  }

  public List<PathSegment> getSegments() {
    return segments;
  }

  /**
   * Adds a point that the corners must keep clear of, at the front of the extra points.
   */
  public void addFirst(Point p) {
    if (endpoints == null) {
      endpoints = new ArrayList<>();
    }
    endpoints.add(0, p);
  }

  /**
   * Adds a point that the corners must keep clear of, at the back of the extra points.
   */
  public void addLast(Point p) {
    if (endpoints == null) {
      endpoints = new ArrayList<>();
    }
    endpoints.add(p);
  }

  public void setSourcePort(Point port) {
    this.sourcePort = port;
    this.geometry = null;
  }

  public void setTargetPort(Point port) {
    this.targetPort = port;
    this.geometry = null;
  }

  private Point start() {
    return sourcePort != null ? sourcePort : edge.getSourcePoint();
  }

  private Point end() {
    return targetPort != null ? targetPort : edge.getTargetPoint();
  }

  /**
   * The geometric segments of the chain. Without stored geometry they run from the source point
   * through the corners that consecutive nodes meet in (a vertical node at x and a horizontal one
   * at y meet in (x, y)) to the target point; the first and last node are moved onto the ends.
   */
  public Segment[] toSegmentArray() {
    if (geometry != null) {
      return geometry.clone();
    }
    List<Point> points = getPoints();
    ArrayList<Segment> result = new ArrayList<>();
    for (int i = 0; i + 1 < points.size(); i++) {
      result.add(new Segment(points.get(i), points.get(i + 1)));
    }
    return result.toArray(new Segment[0]);
  }

  /**
   * The points of the chain, from the source point to the target point.
   */
  public List<Point> getPoints() {
    ArrayList<Point> points = new ArrayList<>();
    if (geometry != null) {
      if (geometry.length > 0) {
        points.add(geometry[0].getStart());
      }
      for (Segment s : geometry) {
        points.add(s.getEnd());
      }
      return points;
    }
    Point s = start();
    Point t = end();
    points.add(s);
    Point last = s;
    for (int i = 0; i + 1 < nodes.size(); i++) {
      GroupNode a = nodes.get(i);
      GroupNode b = nodes.get(i + 1);
      boolean aVertical = Directions.isVertical(a.getDirection());
      if (aVertical == Directions.isVertical(b.getDirection())) {
        continue;
      }
      double ca = i == 0 ? (aVertical ? s.x : s.y) : a.getCoordinate();
      double cb = i + 1 == nodes.size() - 1 ? (aVertical ? t.y : t.x) : b.getCoordinate();
      Point corner = aVertical ? new Point(ca, cb) : new Point(cb, ca);
      if (corner.x != last.x || corner.y != last.y) {
        points.add(corner);
        last = corner;
      }
    }
    if (t.x != last.x || t.y != last.y) {
      points.add(t);
    }
    return points;
  }

  /**
   * The path segment of the step if the step is one of the chain's path, else null.
   */
  PathSegment findSegment(PathStep step) {
    if (path == null) {
      return null;
    }
    for (PathStep s : path.getSegments()) {
      if (s == step) {
        return s.getSegment();
      }
    }
    return null;
  }
}
