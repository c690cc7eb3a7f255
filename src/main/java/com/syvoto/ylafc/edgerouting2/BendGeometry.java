package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The radial layout. Each connected component gets a center (the marked center nodes, otherwise
 * the node of least eccentricity); every other node goes on a circle around it whose index is its
 * distance in edges from the center. The nodes of a circle share the sectors of their parents in
 * the breadth-first tree, in proportion to the room their subtrees need, and each circle is made
 * large enough that neighbouring nodes do not overlap. Edges are routed with the resampler of the
 * route style; components are placed side by side.
 */
public class BendGeometry implements LayoutContext {

  /** Guard value of the route helpers; they take their normal path while it is 0. */
  static final int FLAG = 0;

  /** Marks the center nodes (same key as {@link Router#NODE_FLAG}). */
  public static final NamedKey<Boolean> FLAG_KEY = Router.NODE_FLAG;

  private double bendOffset = 5;
  private double nodeSpacing = 10;
  private double edgeSpacing = 5;
  private double minimumDistance = 100;
  private RouteStyle routeStyle = RouteStyle.ARC;
  private final OrientedLayouter orientation = new OrientedLayouter(null, Orientation.TOP_TO_BOTTOM);

  public BendGeometry() {
  }

  /** The distance by which bends keep off the circles they pass; 0 routes through the circles. */
  public void setBendOffset(double bendOffset) {
    this.bendOffset = bendOffset;
  }

  /** The least free space between two nodes on one circle. */
  public void setNodeSpacing(double nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  /** The room an edge that passes a circle takes on it. */
  public void setEdgeSpacing(double edgeSpacing) {
    this.edgeSpacing = edgeSpacing;
  }

  /** The least distance between the radii of two consecutive circles. */
  public void setMinimumDistance(double minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  public void setRouteStyle(@Nonnull RouteStyle routeStyle) {
    this.routeStyle = routeStyle;
  }

  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }

  /**
   * The distance by which the route of an edge keeps off the circles it passes (the bend offset).
   */
  protected double getCornerOffset() {
    return bendOffset;
  }

  /** A node of the breadth-first tree; the virtual root of several centers has no node. */
  private static final class Item {
    final Node node;
    final Item parent;
    final int circle;
    final List<Item> children = new ArrayList<>();
    double diameter;
    double weight;
    double sectorStart;
    double sectorSize;
    PathNode pathNode;

    Item(Node node, Item parent, int circle) {
      this.node = node;
      this.parent = parent;
      this.circle = circle;
    }

    double angle() {
      return sectorStart + sectorSize / 2;
    }
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    Cache<Node, Boolean> centerFlags = graph.getDataMap().get(FLAG_KEY);
    Cache<Node, Comparator<Edge>> edgeOrder = graph.getDataMap().get(Router.NODE_EDGE_KEY);
    Cache<Node, NodePlacement> placements = graph.getDataMap().get(LayoutDataKeys.radialNodePlacementResult);

    Map<Node, Boolean> visited = new HashMap<>();
    double cursorX = 0;
    for (Node start : graph.getNodes()) {
      if (visited.containsKey(start)) {
        continue;
      }
      List<Node> component = collectComponent(start, visited);
      double[] box = layoutComponent(component, centerFlags, edgeOrder, placements);
      // the components stand in a row, their tops on one line
      double dx = cursorX - box[0];
      double dy = -box[1];
      translate(component, dx, dy);
      cursorX += box[2] - box[0] + Math.max(minimumDistance / 2, nodeSpacing);
    }
  }

  private static List<Node> collectComponent(Node start, Map<Node, Boolean> visited) {
    List<Node> result = new ArrayList<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    visited.put(start, Boolean.TRUE);
    queue.add(start);
    while (!queue.isEmpty()) {
      Node n = queue.poll();
      result.add(n);
      for (Edge e : n.getEdges()) {
        Node o = e.opposite(n);
        if (!visited.containsKey(o)) {
          visited.put(o, Boolean.TRUE);
          queue.add(o);
        }
      }
    }
    return result;
  }

  /** Distances in edges from the given nodes; nodes out of reach are missing. */
  private static Map<Node, Integer> distances(List<Node> sources) {
    Map<Node, Integer> dist = new HashMap<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    for (Node s : sources) {
      dist.put(s, 0);
      queue.add(s);
    }
    while (!queue.isEmpty()) {
      Node n = queue.poll();
      int d = dist.get(n);
      for (Edge e : n.getEdges()) {
        Node o = e.opposite(n);
        if (!dist.containsKey(o)) {
          dist.put(o, d + 1);
          queue.add(o);
        }
      }
    }
    return dist;
  }

  /**
   * The node of least eccentricity; ties go to the node of higher degree. Large components take
   * the middle of a longest shortest path found by two sweeps instead.
   */
  private static Node findCenter(List<Node> component) {
    if (component.size() <= 300) {
      Node best = null;
      int bestEccentricity = Integer.MAX_VALUE;
      for (Node n : component) {
        int ecc = 0;
        for (int d : distances(List.of(n)).values()) {
          ecc = Math.max(ecc, d);
        }
        if (ecc < bestEccentricity || ecc == bestEccentricity && n.degree() > best.degree()) {
          best = n;
          bestEccentricity = ecc;
        }
      }
      return best;
    }
    Node a = farthest(distances(List.of(component.get(0))));
    Map<Node, Integer> fromA = distances(List.of(a));
    Node b = farthest(fromA);
    // walk back from b towards a to the middle of the path
    int half = fromA.get(b) / 2;
    Node n = b;
    while (fromA.get(n) > fromA.get(b) - half) {
      for (Edge e : n.getEdges()) {
        Node o = e.opposite(n);
        if (fromA.get(o) == fromA.get(n) - 1) {
          n = o;
          break;
        }
      }
    }
    return n;
  }

  private static Node farthest(Map<Node, Integer> dist) {
    Node result = null;
    int max = -1;
    for (Map.Entry<Node, Integer> entry : dist.entrySet()) {
      if (entry.getValue() > max) {
        max = entry.getValue();
        result = entry.getKey();
      }
    }
    return result;
  }

  /**
   * Places the component around the origin and routes its edges; returns its bounds as {minX,
   * minY, maxX, maxY}.
   */
  private double[] layoutComponent(List<Node> component, @Nullable Cache<Node, Boolean> centerFlags,
      @Nullable Cache<Node, Comparator<Edge>> edgeOrder, @Nullable Cache<Node, NodePlacement> placements) {
    List<Node> centers = new ArrayList<>();
    if (centerFlags != null) {
      for (Node n : component) {
        if (Boolean.TRUE.equals(centerFlags.get2(n))) {
          centers.add(n);
        }
      }
    }
    if (centers.isEmpty()) {
      centers.add(findCenter(component));
    }

    // breadth-first tree; several centers hang below a virtual root on the first circle
    Map<Node, Item> items = new HashMap<>();
    List<Item> order = new ArrayList<>();
    Item root;
    if (centers.size() == 1) {
      root = new Item(centers.get(0), null, 0);
      items.put(root.node, root);
    } else {
      root = new Item(null, null, 0);
      for (Node c : centers) {
        Item item = new Item(c, root, 1);
        root.children.add(item);
        items.put(c, item);
      }
    }
    ArrayDeque<Item> queue = new ArrayDeque<>();
    queue.add(root);
    while (!queue.isEmpty()) {
      Item item = queue.poll();
      order.add(item);
      if (item.node == null) {
        queue.addAll(item.children);
        continue;
      }
      List<Edge> edges = new ArrayList<>();
      for (Edge e : item.node.getEdges()) {
        edges.add(e);
      }
      Comparator<Edge> comparator = edgeOrder != null ? edgeOrder.get2(item.node) : null;
      if (comparator != null) {
        edges.sort(comparator);
      }
      for (Edge e : edges) {
        Node o = e.opposite(item.node);
        if (!items.containsKey(o)) {
          Item child = new Item(o, item, item.circle + 1);
          item.children.add(child);
          items.put(o, child);
        }
      }
      queue.addAll(item.children);
    }

    // room needed: each node by its diameter, each subtree at least as much as its children
    for (int i = order.size() - 1; i >= 0; i--) {
      Item item = order.get(i);
      if (item.node != null) {
        BoundsRect b = item.node.getLayout();
        item.diameter = Math.sqrt(b.getWidth() * b.getWidth() + b.getHeight() * b.getHeight());
      }
      double childWeight = 0;
      for (Item child : item.children) {
        childWeight += child.weight;
      }
      item.weight = Math.max(item.diameter + nodeSpacing, childWeight);
    }

    // sectors: the children share the sector of their parent in proportion to their weights
    root.sectorStart = 0;
    root.sectorSize = 2 * Math.PI;
    int circles = 1;
    for (Item item : order) {
      circles = Math.max(circles, item.circle + 1);
      double sum = 0;
      for (Item child : item.children) {
        sum += child.weight;
      }
      double start = item.sectorStart;
      for (Item child : item.children) {
        child.sectorStart = start;
        child.sectorSize = item.sectorSize * child.weight / sum;
        start += child.sectorSize;
      }
    }

    // radii: the chord of each sector holds its node, circles keep their distance
    double[] halfSize = new double[circles];
    double[] required = new double[circles];
    for (Item item : order) {
      if (item.node == null || item.circle == 0) {
        halfSize[item.circle] = Math.max(halfSize[item.circle], item.diameter / 2);
        continue;
      }
      halfSize[item.circle] = Math.max(halfSize[item.circle], item.diameter / 2);
      double sector = Math.min(item.sectorSize, Math.PI);
      required[item.circle] = Math.max(required[item.circle],
          (item.diameter + nodeSpacing) / (2 * Math.sin(sector / 2)));
    }
    double[] radius = new double[circles];
    for (int k = 1; k < circles; k++) {
      double gap = Math.max(minimumDistance, halfSize[k - 1] + halfSize[k] + nodeSpacing);
      radius[k] = Math.max(radius[k - 1] + gap, required[k]);
    }

    // place the nodes
    for (Item item : order) {
      if (item.node == null) {
        continue;
      }
      double r = radius[item.circle];
      double a = item.circle == 0 ? 0 : Router.BendPoint.normalize(item.angle());
      item.node.getLayout().setCenterLocation(r * Math.cos(a), r * Math.sin(a));
      if (placements != null) {
        placements.put2(item.node, new NodePlacement(item.circle, r, a, item.sectorStart, item.sectorSize,
            item.parent != null ? item.parent.node : null));
      }
    }

    routeEdges(component, items, root, order, radius);

    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node n : component) {
      BoundsRect b = n.getLayout();
      include(box, b.getX(), b.getY());
      include(box, b.getX() + b.getWidth(), b.getY() + b.getHeight());
      for (Edge e : n.getOutEdges()) {
        for (com.syvoto.ylafc.graph.BendPoint bend : e.getBends()) {
          include(box, bend.getX(), bend.getY());
        }
      }
    }
    return box;
  }

  private static void include(double[] box, double x, double y) {
    box[0] = Math.min(box[0], x);
    box[1] = Math.min(box[1], y);
    box[2] = Math.max(box[2], x);
    box[3] = Math.max(box[3], y);
  }

  /**
   * Builds a route step per circle and a path node per node, then lets the resampler of the
   * route style turn the path of each edge into bends. Edges that skip circles get a bend node on
   * each circle between, at angles along the short way between their ends.
   */
  private void routeEdges(List<Node> component, Map<Node, Item> items, Item root, List<Item> order,
      double[] radius) {
    RouteStep[] steps = new RouteStep[radius.length];
    for (int k = 0; k < steps.length; k++) {
      steps[k] = new RouteStep(k);
      steps[k].setStart(radius[k]);
      steps[k].setEnd(getCornerOffset());
    }
    if (root.node == null) {
      root.pathNode = new RootSegment();
      steps[0].addSegment(root.pathNode);
    }
    int[] counts = new int[radius.length];
    for (Item item : order) {
      if (item.node == null) {
        continue;
      }
      RegularSegment segment = new RegularSegment(item.circle, counts[item.circle]++, item.node);
      double r = radius[item.circle];
      double extent = r > 0 ? Math.min(item.diameter / r, item.sectorSize) : 0;
      segment.bendHeight = extent;
      segment.bendY = (item.circle == 0 ? 0 : Router.BendPoint.normalize(item.angle())) - extent / 2;
      segment.bendX = item.diameter;
      segment.width = item.diameter;
      segment.extent = extent;
      item.pathNode = segment;
      steps[item.circle].addSegment(segment);
    }

    PathResampler resampler = createResampler();
    for (Node n : component) {
      for (Edge e : n.getOutEdges()) {
        e.clearBends();
        e.setSourceOffset(Point.ZERO);
        e.setTargetOffset(Point.ZERO);
        if (e.isSelfLoop()) {
          continue;
        }
        Item source = items.get(e.source());
        Item target = items.get(e.target());
        List<PathNode> path = new ArrayList<>();
        path.add(source.pathNode);
        int step = source.circle < target.circle ? 1 : -1;
        int span = Math.abs(target.circle - source.circle);
        double from = source.pathNode.centerY();
        double to = target.pathNode.centerY();
        double turn = Router.BendPoint.interpolate(from, to, Router.BendPoint.isAngleBeyond(from, to));
        for (int i = 1; i < span; i++) {
          int circle = source.circle + i * step;
          BendSegment bend = new BendSegment(circle, counts[circle]++, e);
          bend.parent = source.pathNode;
          bend.bendY = Router.BendPoint.normalize(from + turn * i / span);
          bend.width = edgeSpacing;
          steps[circle].addSegment(bend);
          path.add(bend);
        }
        path.add(target.pathNode);
        NodeList<Point> points = resampler.resample(path, steps);
        for (Point p : points) {
          e.addBend(p.x, p.y);
        }
      }
    }
  }

  private PathResampler createResampler() {
    switch (routeStyle) {
      case POLYLINE: {
        BezierRouter router = new BezierRouter();
        router.setPreserveBends(getCornerOffset() > 0);
        return router;
      }
      case RADIAL_POLYLINE:
        return new PathSpacer();
      case CURVED:
        return new BendCurveRouter();
      case ARC:
      default: {
        CircularArcPath router = new CircularArcPath();
        router.setPreserveBends(getCornerOffset() > 0);
        return router;
      }
    }
  }

  private static void translate(List<Node> component, double dx, double dy) {
    for (Node n : component) {
      BoundsRect b = n.getLayout();
      b.setLocation(b.getX() + dx, b.getY() + dy);
      for (Edge e : n.getOutEdges()) {
        for (com.syvoto.ylafc.graph.BendPoint bend : e.getBends()) {
          bend.setX(bend.getX() + dx);
          bend.setY(bend.getY() + dy);
        }
      }
    }
  }

  /**
   * A point of the bend computation: value is the radius, position the angle in radians.
   */
  public static class BendPoint extends Router.BendPoint {
    public final double value;
    public final double position;

    public BendPoint(double value, double position) {
      super(value, position);
      this.value = value;
      this.position = position;
    }

    /** The cartesian point of the given radius and angle, relative to the layout center. */
    public static Point of(double value, double position) {
      return create(value, position);
    }

    /** The angle halfway along the short way between the two angles, in [0, 2π). */
    public static double midpoint(double from, double to) {
      return normalize(from + interpolate(from, to, isAngleBeyond(from, to)) / 2);
    }

    /**
     * The signed angle from one angle to the other along the way that passes the given center
     * angle.
     */
    public static double delta(double from, double to, double center) {
      double d = to - from;
      double toCenter = normalize(center - from);
      boolean passes = d >= 0 ? toCenter <= normalize(d) : normalize(-toCenter) <= normalize(-d);
      if (!passes) {
        d = d >= 0 ? d - 2 * Math.PI : d + 2 * Math.PI;
      }
      return d;
    }
  }

  /**
   * The placement of a node, with its parent in the breadth-first tree (null for a center).
   */
  public static class NodePlacement extends Router.NodeStyle {
    private final Node parent;

    public NodePlacement(int circleIndex, double radius, double angle, double sectorStart, double sectorSize,
        @Nullable Node parent) {
      super(circleIndex, radius, angle, sectorStart, sectorSize);
      this.parent = parent;
    }

    @Nullable
    public final Node getParent() {
      return parent;
    }
  }
}
