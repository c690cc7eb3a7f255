package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing4.EdgeRoutingSettings;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Base of the curve routing stages. The edges a subclass marks (markEdge / removeEdge) are routed
 * with bends like any other edge by the core router; applyLayout then turns their bends into
 * curves. Each bend is rounded by a cubic bezier that starts and ends on its two segments; the
 * curve is written back as sampled bends. The hooks give the per-edge settings: the straight first
 * and last segment lengths, the port style at each end (ORGANIC lets the curve leave the node
 * towards the next point), the edge and node distances the curve must keep and the curve depth.
 * <p>
 * A subclass either gives these hooks itself or the second set (minEdgeSpacing, edgeInnerSpacing,
 * portConstraint, ...), on which the hooks fall back. The base versions of the second set read the
 * curve routing settings of each edge ({@link LayoutDataKeys#curveRoutingEdgeDescriptor}, the
 * defaults of {@link EdgeRoutingSettings} where an edge has none). That set has its own run:
 * {@link #prepareLayout()} before the core router routes the marked edges, {@link #afterLayout()}
 * after it, which curves them inside the drawing's bounds and columns.
 */
public abstract class EdgeLayoutBase {
  /** Samples per rounded bend, the bend end points included. */
  private static final int SAMPLES = 8;
  /** How often the rounding of a bend is halved when the curve comes too close to something. */
  private static final int MAX_SHRINK = 4;
  private static final double EPSILON = 1e-6;

  /** The graph whose edges are routed. */
  protected final Graph context;
  /** Same as context. */
  protected final Graph graph;

  private final LinkedHashSet<Edge> marked = new LinkedHashSet<>();
  /** Label centers recorded by prepareLabels: the fraction of the route length and the offset. */
  private final HashMap<Label, double[]> labelAnchors = new HashMap<>();
  /** Edges whose labels follow their curves (placeLabels). */
  private final LinkedHashSet<Edge> labelEdges = new LinkedHashSet<>();
  /** Edges already curved in this run (computeGroups). */
  private final HashSet<Edge> curved = new HashSet<>();
  /** The settings of edges that have none of their own. */
  private final EdgeRoutingSettings defaultSettings = new EdgeRoutingSettings();
  /** The drawing's size (width, height) that computeBounds found for the current run, or null. */
  protected double[] cachedBounds;
  /** The labels of each edge when the run was prepared (prepareLayout), or null before. */
  protected EdgeLabels labelModel;

  protected EdgeLayoutBase(@Nonnull Graph graph) {
    this.context = graph;
    this.graph = graph;
  }

  // ------------------------------------------------------------------ hooks

  /** The distance the curve of the edge keeps from other edges: its edge distance plus its extra space. */
  protected double getSourceSpacing(Edge edge) {
    return minEdgeSpacing(edge) + edgeExtraSpace(edge);
  }

  /**
   * The general minimum distance between edges; the larger of this and getSourceSpacing counts. An
   * edge keeps at least its own width.
   */
  protected double getBaseSpacing(Edge edge) {
    return edgeWidth(edge);
  }

  /** The distance curves keep from the given node. */
  protected double getSegmentSpacing(Node node) {
    return minNodeSpacing(node);
  }

  /** The length of the straight first segment at the source. */
  protected double getRightSpacing(Edge edge) {
    return edgeInnerSpacing(edge);
  }

  /** The length of the straight last segment at the target. */
  protected double getTopSpacing(Edge edge) {
    return edgeOuterSpacing(edge);
  }

  /** False for edges that the main pass leaves alone: here the edges already curved as a group. */
  protected boolean isRouted(Edge edge) {
    return !curved.contains(edge);
  }

  /** Whether the marked edges get curves; without it their bends stay. Here: when some are marked. */
  protected boolean usesCurvedRouting() {
    return hasWork();
  }

  /** Whether the edge keeps its distance to other edges (getSourceSpacing): when it has one. */
  protected boolean hasGap(Edge edge) {
    return getSourceSpacing(edge) > 0;
  }

  /** Whether the edge is a curved edge: here the marked edges. */
  protected boolean isCurvedEdge(Edge edge) {
    return shouldProcess(edge);
  }

  /** The port style at the source (true) or target (false) end. */
  @Nonnull
  protected PortRouting getStyle(Edge edge, boolean horizontal) {
    return portConstraint(edge, horizontal);
  }

  /**
   * Whether the straight end segments are kept even where the segment is too short to round its
   * bend after them: the enforced flag of the first (true) or last (false) segment.
   */
  protected boolean isFixed(Edge edge, boolean horizontal) {
    EdgeRoutingSettings settings = settingsOf(edge);
    return horizontal ? settings.isFirstSegmentEnforced() : settings.isLastSegmentEnforced();
  }

  /**
   * How deep a bend is rounded, from 0 (the bend stays) to 1 (the curve runs from the middle of
   * one segment to the middle of the next). Curved edges are rounded fully, others not.
   */
  protected double getCurveDepth(Edge edge) {
    return isCurvedEdge(edge) ? 1 : 0;
  }

  // ------------------------------------------------------------------ second set of hooks

  /** The curve routing settings of the edge, or the defaults where it has none. */
  @Nonnull
  private EdgeRoutingSettings settingsOf(Edge edge) {
    ValueMap2<Edge, EdgeRoutingSettings> map = graph.getDataMap().get(LayoutDataKeys.curveRoutingEdgeDescriptor);
    EdgeRoutingSettings settings = map != null ? map.get2(edge) : null;
    return settings != null ? settings : defaultSettings;
  }

  /** The distance between the edge and other edges: its edge-to-edge distance. */
  protected double minEdgeSpacing(Edge edge) {
    return settingsOf(edge).getMinEdgeToEdgeDistance();
  }

  /** The distance curves keep from the node: the largest node-to-edge distance of its edges. */
  protected double minNodeSpacing(Node node) {
    double result = -1;
    for (Edge edge : node.getEdges()) {
      result = Math.max(result, settingsOf(edge).getMinNodeToEdgeDistance());
    }
    return result < 0 ? defaultSettings.getMinNodeToEdgeDistance() : result;
  }

  /** Room beside the edge that its labels take: half the thickness of its thickest label. */
  protected double edgeExtraSpace(Edge edge) {
    double result = 0;
    for (Label label : edge.getLabels()) {
      result = Math.max(result, Math.min(label.getBox().getWidth(), label.getBox().getHeight()) * 0.5);
    }
    return result;
  }

  /** The width the edge takes; an edge with no width of its own takes its edge distance. */
  protected double edgeWidth(Edge edge) {
    return minEdgeSpacing(edge);
  }

  /** The length of the straight first segment: the edge's minimum first segment length. */
  protected double edgeInnerSpacing(Edge edge) {
    return settingsOf(edge).getMinFirstSegmentLength();
  }

  /** The length of the straight last segment: the edge's minimum last segment length. */
  protected double edgeOuterSpacing(Edge edge) {
    return settingsOf(edge).getMinLastSegmentLength();
  }

  /**
   * Whether the edge may run along other edges where both leave or reach the same node: an edge
   * that keeps no gap to others does.
   */
  protected boolean sharesSides(Edge edge) {
    return !hasGap(edge);
  }

  /** The port style at the source (true) or target (false) end: the first or last port style. */
  @Nonnull
  protected PortRouting portConstraint(Edge edge, boolean source) {
    EdgeRoutingSettings settings = settingsOf(edge);
    return source ? settings.getFirstPortStyle() : settings.getLastPortStyle();
  }

  /** Whether the curve keeps its distance to other edges at the source (true) or target end. */
  protected boolean avoidsOverlap(Edge edge, boolean source) {
    return hasGap(edge);
  }

  /**
   * How evenly the two bends of a u-turn are rounded, from 0 (each as deep as its segments allow)
   * to 1 (both as deep as the shallower one).
   */
  protected double uTurnSymmetry(Edge edge) {
    return settingsOf(edge).getCurveUTurnSymmetry();
  }

  /**
   * The length the route keeps straight from its port at the point to the next route point
   * (otherPoint): the first (source) or last segment length.
   */
  protected double minPortDistance(Edge edge, @Nonnull Point point, @Nonnull Point otherPoint, boolean source) {
    return source ? getRightSpacing(edge) : getTopSpacing(edge);
  }

  /** The group id of the edge at the source (true) or target end, read from the map. */
  protected Object bendsValue(Edge edge, ValueMap2<Edge, Object> bends, boolean source) {
    return bends != null ? bends.get2(edge) : null;
  }

  /** The port group id of the edge at the source (true) or target end, read from the map. */
  protected Object labelValue(Edge edge, ValueMap2<Edge, Object> labels, boolean source) {
    return labels != null ? labels.get2(edge) : null;
  }

  /**
   * Edges of one node with the same group id (bendsValue) or port group id (labelValue) at that
   * end leave or reach the node at one shared point, the mean of their end points.
   */
  protected void resetNodes(NodeList<Edge> edges, ValueMap2<Edge, Object> bends, ValueMap2<Edge, Object> labels) {
    joinEnds(edges, e -> bendsValue(e, bends, true), true);
    joinEnds(edges, e -> bendsValue(e, bends, false), false);
    joinEnds(edges, e -> labelValue(e, labels, true), true);
    joinEnds(edges, e -> labelValue(e, labels, false), false);
  }

  /** The size (width, height) of the box around the nodes and edge routes; cached for the run. */
  protected double[] computeBounds() {
    if (cachedBounds != null) {
      return cachedBounds;
    }
    double[] box = drawingBox();
    return new double[]{box[2] - box[0], box[3] - box[1]};
  }

  /**
   * The x coordinates of the column boundaries that curves do not newly cross: here the left and
   * right side of the drawing, one column.
   */
  protected double[] computeCoordinates() {
    double[] box = drawingBox();
    return new double[]{box[0], box[2]};
  }

  /** The box (min x, min y, max x, max y) around the nodes and edge routes. */
  private double[] drawingBox() {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node node : graph.getNodes()) {
      BoundsRect r = node.getLayout();
      TransformStep.include(box, r.getX(), r.getY());
      TransformStep.include(box, r.getX() + r.getWidth(), r.getY() + r.getHeight());
    }
    for (Edge edge : graph.getEdges()) {
      for (Point p : edge.getPath()) {
        TransformStep.include(box, p.x, p.y);
      }
    }
    if (box[0] > box[2]) {
      return new double[]{0, 0, 0, 0};
    }
    return box;
  }

  /**
   * Starts a run of the second set: forgets the marks and records of the last run and the cached
   * bounds, and takes the labels of each edge. The subclass then marks the edges to curve.
   */
  protected void prepareLayout() {
    marked.clear();
    resetState();
    cachedBounds = null;
    labelModel = new EdgeLabels(graph);
  }

  /**
   * Ends a run of the second set, after the core router: curves the marked edges, keeping each
   * curve inside the drawing's bounds (computeBounds) and off the column boundaries
   * (computeCoordinates) it did not cross before.
   */
  public void afterLayout() {
    double[] size = computeBounds();
    cachedBounds = size;
    double[] box = drawingBox();
    double[] frame = {box[0], box[1], box[0] + size[0], box[1] + size[1]};
    finishLayout(frame, computeCoordinates());
  }

  /** The labels of each edge at one time; labels are matched by identity. */
  protected static final class EdgeLabels {
    private final HashMap<Edge, Label[]> labels = new HashMap<>();

    EdgeLabels(Graph graph) {
      for (Edge edge : graph.getEdges()) {
        ArrayList<Label> list = new ArrayList<>();
        for (Label label : edge.getLabels()) {
          list.add(label);
        }
        labels.put(edge, list.toArray(new Label[0]));
      }
    }

    /** The labels the edge had, or null for an edge that was not in the graph then. */
    public Label[] getLabels(Edge edge) {
      return labels.get(edge);
    }
  }

  // ------------------------------------------------------------------ marking

  /** Marks the edge for the curve pass. */
  protected void markEdge(Edge edge) {
    marked.add(edge);
  }

  /** Takes the edge out of the plain routing: it is marked for the curve pass. */
  protected void removeEdge(Edge edge) {
    markEdge(edge);
  }

  /** True if some edge is marked. */
  protected boolean hasWork() {
    return !marked.isEmpty();
  }

  /** Same as hasWork. */
  protected boolean isActive() {
    return hasWork();
  }

  /** True if the edge is marked. */
  protected boolean shouldProcess(Edge edge) {
    return marked.contains(edge);
  }

  /** True if the settings of the edge were widened for the run: the marked edges. */
  protected boolean shouldShrink(Edge edge) {
    return shouldProcess(edge);
  }

  /** Forgets what the last run recorded: label anchors, label edges and curved edges. */
  protected void resetState() {
    labelAnchors.clear();
    labelEdges.clear();
    curved.clear();
  }

  // ------------------------------------------------------------------ labels and groups

  /**
   * Records where the labels of the marked edges sit on their current routes: the fraction of the
   * route length at the nearest route point and the offset from that point.
   */
  protected void prepareLabels() {
    labelAnchors.clear();
    for (Edge edge : marked) {
      Point[] path = edge.getPath();
      for (Label label : edge.getLabels()) {
        Point center = OrientedRectangles.center(label.getBox());
        double[] nearest = nearestOnPath(path, center);
        labelAnchors.put(label, new double[]{nearest[0], center.x - nearest[1], center.y - nearest[2]});
      }
    }
  }

  /** The labels of these edges follow their curves: they keep their place relative to the route. */
  protected void placeLabels(Iterable<Edge> edges) {
    for (Edge edge : edges) {
      if (shouldProcess(edge)) {
        labelEdges.add(edge);
      }
    }
  }

  /**
   * Edges of one node with the same group id at that end (source ids, target ids) leave or reach
   * the node at one shared point, the mean of their end points, so that their curves start
   * together.
   */
  protected void applyPlacements(Iterable<Edge> edges, ValueMap2 sourceGroups, ValueMap2 targetGroups) {
    if (sourceGroups != null) {
      joinEnds(edges, e -> sourceGroups.get2(e), true);
    }
    if (targetGroups != null) {
      joinEnds(edges, e -> targetGroups.get2(e), false);
    }
  }

  private void joinEnds(Iterable<Edge> edges, Function<Edge, Object> groups, boolean source) {
    Map<List<Object>, List<Edge>> byGroup = new HashMap<>();
    for (Edge edge : edges) {
      Object id = groups.apply(edge);
      if (id == null || !shouldProcess(edge)) {
        continue;
      }
      Node node = source ? edge.getSource() : edge.getTarget();
      byGroup.computeIfAbsent(List.of(node, id), k -> new ArrayList<>()).add(edge);
    }
    for (List<Edge> group : byGroup.values()) {
      if (group.size() < 2) {
        continue;
      }
      double x = 0;
      double y = 0;
      for (Edge edge : group) {
        Point p = source ? edge.getSourcePoint() : edge.getTargetPoint();
        x += p.x;
        y += p.y;
      }
      Point shared = new Point(x / group.size(), y / group.size());
      for (Edge edge : group) {
        if (source) {
          edge.setSourcePoint(shared);
        } else {
          edge.setTargetPoint(shared);
        }
      }
    }
  }

  /**
   * Curves a group of edges that share a backbone. The given points stay on every curve: bends
   * there are kept and route points through them are not rounded over. The edges of the group may
   * run along each other, so they keep no distance to each other.
   */
  protected void computeGroups(NodeList<Edge> edges, HashSet<Point> ordering) {
    HashSet<Edge> group = new HashSet<>();
    for (Edge edge : edges) {
      group.add(edge);
    }
    for (Edge edge : edges) {
      curveEdge(edge, ordering, group, null, null);
      curved.add(edge);
    }
  }

  // ------------------------------------------------------------------ driver

  /**
   * Curves every marked edge that is routed and not curved yet, then moves the labels recorded by
   * placeLabels onto the new routes.
   */
  public void applyLayout() {
    finishLayout(null, null);
  }

  /** applyLayout with the frame (min x, min y, max x, max y) and column boundaries, if any. */
  private void finishLayout(double[] frame, double[] columns) {
    if (usesCurvedRouting()) {
      for (Edge edge : new ArrayList<>(marked)) {
        if (edge.getGraph() != null && isRouted(edge) && !curved.contains(edge)) {
          curveEdge(edge, null, null, frame, columns);
          curved.add(edge);
        }
      }
    }
    for (Edge edge : labelEdges) {
      Point[] path = edge.getPath();
      for (Label label : edge.getLabels()) {
        double[] anchor = labelAnchors.get(label);
        if (anchor == null) {
          continue;
        }
        Point at = pointAtFraction(path, anchor[0]);
        Point center = OrientedRectangles.center(label.getBox());
        label.setBox(Geometry.translate(new OrientedRectangle(label.getBox()),
            at.x + anchor[1] - center.x, at.y + anchor[2] - center.y));
      }
    }
    labelEdges.clear();
  }

  /**
   * Turns the route of one edge into a curve; points of fixed stay on it, and it keeps no distance
   * to the edges of its group. With a frame (min x, min y, max x, max y) and column boundaries
   * (x coordinates) the curve stays inside the frame and crosses no boundary its route did not.
   */
  private void curveEdge(Edge edge, HashSet<Point> fixed, HashSet<Edge> group, double[] frame, double[] columns) {
    Point[] path = edge.getPath();
    if (path.length < 2) {
      return;
    }
    // ORGANIC ports: the end moves to where the line from the node center to the next point leaves
    // the node, so the curve leaves the node towards its route.
    if (getStyle(edge, true) == PortRouting.ORGANIC && path.length > 2) {
      path[0] = borderPoint(edge.getSource(), path[1]);
    }
    if (getStyle(edge, false) == PortRouting.ORGANIC && path.length > 2) {
      path[path.length - 1] = borderPoint(edge.getTarget(), path[path.length - 2]);
    }
    // Route points inside a segment that must stay on the curve become path points.
    ArrayList<Point> points = new ArrayList<>();
    ArrayList<Boolean> keep = new ArrayList<>();
    for (int i = 0; i < path.length; i++) {
      if (i > 0 && fixed != null) {
        Segment s = new Segment(path[i - 1], path[i]);
        ArrayList<Point> inside = new ArrayList<>();
        for (Point p : fixed) {
          if (!p.equals(path[i - 1]) && !p.equals(path[i]) && s.containsPoint(p, 1e-8)) {
            inside.add(p);
          }
        }
        Point from = path[i - 1];
        inside.sort((a, b) -> Double.compare(Point.distance(from, a), Point.distance(from, b)));
        for (Point p : inside) {
          points.add(p);
          keep.add(Boolean.TRUE);
        }
      }
      points.add(path[i]);
      keep.add(i == 0 || i == path.length - 1 || fixed != null && fixed.contains(path[i]));
    }

    double depth = Math.max(0, Math.min(1, getCurveDepth(edge)));
    double edgeDistance = hasGap(edge) ? Math.max(getSourceSpacing(edge), getBaseSpacing(edge)) : 0;
    int n = points.size();
    double first = getStyle(edge, true) == PortRouting.ORGANIC ? 0
        : Math.max(0, minPortDistance(edge, points.get(0), points.get(1), true));
    double last = getStyle(edge, false) == PortRouting.ORGANIC ? 0
        : Math.max(0, minPortDistance(edge, points.get(n - 1), points.get(n - 2), false));
    // The rounding of each bend (0 where it stays), then evened out on u-turns.
    double[] radii = new double[n];
    for (int i = 1; i < n - 1; i++) {
      radii[i] = radius(points, keep, i, first, last, edge) * depth;
    }
    double symmetry = Math.max(0, Math.min(1, uTurnSymmetry(edge)));
    if (symmetry > 0) {
      for (int i = 1; i < n - 2; i++) {
        if (radii[i] > EPSILON && radii[i + 1] > EPSILON
            && isUTurn(points.get(i - 1), points.get(i), points.get(i + 1), points.get(i + 2))) {
          double shallow = Math.min(radii[i], radii[i + 1]);
          radii[i] += (shallow - radii[i]) * symmetry;
          radii[i + 1] += (shallow - radii[i + 1]) * symmetry;
        }
      }
    }
    ArrayList<Point> result = new ArrayList<>();
    result.add(points.get(0));
    for (int i = 1; i < n - 1; i++) {
      Point a = points.get(i - 1);
      Point b = points.get(i);
      Point c = points.get(i + 1);
      if (staysSharp(points, keep, i)) {
        result.add(b);
        continue;
      }
      // the end bends keep their distance to other edges only where the edge avoids overlaps there
      double distance = i == 1 && !avoidsOverlap(edge, true) || i == n - 2 && !avoidsOverlap(edge, false)
          ? 0 : edgeDistance;
      double r = radii[i];
      List<Point> corner = null;
      for (int k = 0; k <= MAX_SHRINK && r > EPSILON; k++, r *= 0.5) {
        List<Point> candidate = roundCorner(a, b, c, r);
        if (isClear(edge, group, candidate, a, b, c, distance) && isInside(candidate, a, b, c, frame, columns)) {
          corner = candidate;
          break;
        }
      }
      if (corner == null) {
        result.add(b);
      } else {
        for (Point p : corner) {
          // a curve that starts or ends at a route point does not repeat it
          if (Point.distance(p, result.get(result.size() - 1)) > EPSILON) {
            result.add(p);
          }
        }
      }
    }
    Point end = points.get(n - 1);
    if (result.size() > 1 && Point.distance(end, result.get(result.size() - 1)) <= EPSILON) {
      result.remove(result.size() - 1);
    }
    result.add(end);
    edge.setPath(result.toArray(new Point[0]));
  }

  /**
   * The rounding of bend i before the depth: half of each segment is free for it, the straight end
   * segments taken off; 0 for a kept bend or one on a degenerate segment.
   */
  private double radius(List<Point> points, List<Boolean> keep, int i, double first, double last, Edge edge) {
    int n = points.size();
    if (staysSharp(points, keep, i)) {
      return 0;
    }
    double in = Point.distance(points.get(i - 1), points.get(i));
    double out = Point.distance(points.get(i), points.get(i + 1));
    // Half of each segment is free for this bend; the straight end segments are taken off.
    double rIn = in * 0.5;
    double rOut = out * 0.5;
    if (i == 1) {
      rIn = limitEnd(in, first, isFixed(edge, true), rIn);
    } else if (keep.get(i - 1)) {
      rIn = in;
    }
    if (i == n - 2) {
      rOut = limitEnd(out, last, isFixed(edge, false), rOut);
    } else if (keep.get(i + 1)) {
      rOut = out;
    }
    return Math.min(rIn, rOut);
  }

  /** Whether bend i stays a sharp corner: it is kept, or one of its two segments is degenerate. */
  private static boolean staysSharp(List<Point> points, List<Boolean> keep, int i) {
    double in = Point.distance(points.get(i - 1), points.get(i));
    double out = Point.distance(points.get(i), points.get(i + 1));
    return keep.get(i) || in < EPSILON || out < EPSILON;
  }

  /** Whether the segments a-b and c-d run in opposite directions: b and c are the bends of a u-turn. */
  private static boolean isUTurn(Point a, Point b, Point c, Point d) {
    double dx1 = b.x - a.x;
    double dy1 = b.y - a.y;
    double dx2 = d.x - c.x;
    double dy2 = d.y - c.y;
    double len = Math.hypot(dx1, dy1) * Math.hypot(dx2, dy2);
    return len > EPSILON && (dx1 * dx2 + dy1 * dy2) / len < -1 + EPSILON;
  }

  /**
   * Whether the rounded bend stays inside the frame and crosses no column boundary that the bend
   * (the segments a-b-c) did not cross or touch; without frame and columns it always does.
   */
  private static boolean isInside(List<Point> corner, Point a, Point b, Point c, double[] frame, double[] columns) {
    if (frame != null) {
      for (Point p : corner) {
        if (p.x < frame[0] - EPSILON || p.y < frame[1] - EPSILON || p.x > frame[2] + EPSILON
            || p.y > frame[3] + EPSILON) {
          return false;
        }
      }
    }
    if (columns != null) {
      for (double x : columns) {
        double low = Math.min(a.x, Math.min(b.x, c.x));
        double high = Math.max(a.x, Math.max(b.x, c.x));
        if (x >= low - EPSILON && x <= high + EPSILON) {
          continue;
        }
        for (int i = 1; i < corner.size(); i++) {
          if ((corner.get(i - 1).x - x) * (corner.get(i).x - x) < 0) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /** The rounding room at an end segment: its length minus the straight part, at most half. */
  private static double limitEnd(double length, double straight, boolean enforced, double half) {
    if (straight <= 0) {
      return length;
    }
    double room = length - straight;
    if (room <= 0) {
      // too short for the straight part: an enforced part keeps the bend, else half is used
      return enforced ? 0 : half;
    }
    return Math.min(room, half);
  }

  /**
   * The samples of the bezier that replaces bend b: from the point r before b to the point r after
   * b, with its control points two thirds of the way towards b (the tangents run along the
   * segments).
   */
  private static List<Point> roundCorner(Point a, Point b, Point c, double r) {
    Point start = towards(b, a, r);
    Point end = towards(b, c, r);
    Point c1 = new Point(start.x + (b.x - start.x) * 2 / 3, start.y + (b.y - start.y) * 2 / 3);
    Point c2 = new Point(end.x + (b.x - end.x) * 2 / 3, end.y + (b.y - end.y) * 2 / 3);
    CubicBezier curve = new CubicBezier(start, c1, c2, end);
    ArrayList<Point> samples = new ArrayList<>(SAMPLES);
    for (int i = 0; i < SAMPLES; i++) {
      samples.add(curve.pointAt(i / (double) (SAMPLES - 1)));
    }
    return samples;
  }

  /** The point at distance d from 'from' towards 'to'. */
  private static Point towards(Point from, Point to, double d) {
    double len = Point.distance(from, to);
    if (len < EPSILON) {
      return from;
    }
    return new Point(from.x + (to.x - from.x) * d / len, from.y + (to.y - from.y) * d / len);
  }

  /**
   * A rounded bend is clear when it keeps getSegmentSpacing from every node other than the edge's
   * ends, and the edge distance from the routes of other edges. Both only count where the bend
   * itself (the two segments a-b-c) kept that distance: the curve may not come closer than the
   * route it replaces.
   */
  private boolean isClear(Edge edge, HashSet<Edge> group, List<Point> corner, Point a, Point b, Point c,
      double edgeDistance) {
    for (Node node : context.getNodes()) {
      if (node == edge.getSource() || node == edge.getTarget()) {
        continue;
      }
      double spacing = getSegmentSpacing(node);
      BoundsRect box = node.getLayout();
      double before = Math.min(boxDistance(box, a, b), boxDistance(box, b, c));
      double limit = Math.min(spacing, before);
      for (int i = 1; i < corner.size(); i++) {
        if (boxDistance(box, corner.get(i - 1), corner.get(i)) < limit - EPSILON) {
          return false;
        }
      }
    }
    if (edgeDistance > 0) {
      for (Edge other : context.getEdges()) {
        if (other == edge || group != null && group.contains(other)) {
          continue;
        }
        Point[] route = other.getPath();
        // edges that both share sides may run together at a node they both end at
        boolean shares = sharesSides(edge) && sharesSides(other);
        for (int j = 1; j < route.length; j++) {
          if (shares && (j == 1 && isEnd(edge, other.getSource())
              || j == route.length - 1 && isEnd(edge, other.getTarget()))) {
            continue;
          }
          double before = Math.min(segmentDistance(route[j - 1], route[j], a, b),
              segmentDistance(route[j - 1], route[j], b, c));
          double limit = Math.min(edgeDistance, before);
          for (int i = 1; i < corner.size(); i++) {
            if (segmentDistance(route[j - 1], route[j], corner.get(i - 1), corner.get(i)) < limit - EPSILON) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  private static boolean isEnd(Edge edge, Node node) {
    return edge.getSource() == node || edge.getTarget() == node;
  }

  /** Distance of segment p-q to the node box (0 when it touches or enters it). */
  private static double boxDistance(BoundsRect box, Point p, Point q) {
    double x1 = box.getX();
    double y1 = box.getY();
    double x2 = x1 + box.getWidth();
    double y2 = y1 + box.getHeight();
    Point[] corners = {new Point(x1, y1), new Point(x2, y1), new Point(x2, y2), new Point(x1, y2)};
    double best = Double.MAX_VALUE;
    for (int i = 0; i < 4; i++) {
      best = Math.min(best, segmentDistance(corners[i], corners[(i + 1) % 4], p, q));
    }
    if (p.x >= x1 && p.x <= x2 && p.y >= y1 && p.y <= y2) {
      return 0;
    }
    return best;
  }

  /** Distance between segments p1-p2 and q1-q2 (0 when they cross). */
  private static double segmentDistance(Point p1, Point p2, Point q1, Point q2) {
    if (Segment.intersection(new Segment(p1, p2), new Segment(q1, q2)) != null) {
      return 0;
    }
    return Math.min(Math.min(q1.distanceToSegment(p1, p2), q2.distanceToSegment(p1, p2)),
        Math.min(p1.distanceToSegment(q1, q2), p2.distanceToSegment(q1, q2)));
  }

  /** Where the line from the node's center to the point leaves the node box. */
  private static Point borderPoint(Node node, Point towards) {
    BoundsRect box = node.getLayout();
    double cx = box.getCenterX();
    double cy = box.getCenterY();
    double dx = towards.x - cx;
    double dy = towards.y - cy;
    if (Math.abs(dx) < EPSILON && Math.abs(dy) < EPSILON) {
      return new Point(cx, cy);
    }
    double tx = Math.abs(dx) < EPSILON ? Double.MAX_VALUE : box.getWidth() * 0.5 / Math.abs(dx);
    double ty = Math.abs(dy) < EPSILON ? Double.MAX_VALUE : box.getHeight() * 0.5 / Math.abs(dy);
    double t = Math.min(1, Math.min(tx, ty));
    return new Point(cx + dx * t, cy + dy * t);
  }

  /** The fraction of the path length at the path point nearest to p, and that point. */
  private static double[] nearestOnPath(Point[] path, Point p) {
    double total = length(path);
    double walked = 0;
    double[] best = {0, path[0].x, path[0].y};
    double bestDistance = Double.MAX_VALUE;
    for (int i = 1; i < path.length; i++) {
      Point a = path[i - 1];
      Point b = path[i];
      double len = Point.distance(a, b);
      double t = 0;
      if (len > EPSILON) {
        t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / (len * len);
        t = Math.max(0, Math.min(1, t));
      }
      Point q = new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
      double d = Point.distance(p, q);
      if (d < bestDistance) {
        bestDistance = d;
        best = new double[]{total > 0 ? (walked + len * t) / total : 0, q.x, q.y};
      }
      walked += len;
    }
    return best;
  }

  /** The point at the given fraction of the path length. */
  private static Point pointAtFraction(Point[] path, double fraction) {
    double target = length(path) * fraction;
    for (int i = 1; i < path.length; i++) {
      double len = Point.distance(path[i - 1], path[i]);
      if (target <= len && len > EPSILON) {
        return towards(path[i - 1], path[i], target);
      }
      target -= len;
    }
    return path[path.length - 1];
  }

  private static double length(Point[] path) {
    double total = 0;
    for (int i = 1; i < path.length; i++) {
      total += Point.distance(path[i - 1], path[i]);
    }
    return total;
  }
}
