package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * One compaction run over an orthogonal representation. prepare builds the routing graph: a copy
 * of the graph with one straight edge per segment of every dart (the bends become bend nodes), each
 * with its direction and its length in grid cells: at least the dart's minimum position (1 in fast
 * mode), plus, in mode 0, the cells that half of each end node covers along the segment. bind
 * writes the result back: each node is centered at its grid point times the spacing, and each edge
 * gets the grid points of its bend nodes as bends. The sketch keeper (if any) hears that a dart was
 * replaced by its segments.
 */
final class LayoutSession {
  private final Graph host;
  private final short mode;
  /** The grid spacing. */
  private final int spacing;
  @Nullable
  private final Bend2 listener;
  private boolean fastMode;
  private boolean debug;
  @Nullable
  private Graph routingGraph;
  private final Map<Node, Node> copies = new HashMap<Node, Node>();
  /** Each dart of the host and the bend nodes of its chain in the routing graph. */
  private final Map<Edge, List<Node>> chains = new LinkedHashMap<Edge, List<Node>>();
  private final NodeList<Node> bendNodes = new NodeList<Node>();

  LayoutSession(@Nonnull Graph host, short mode, int spacing, @Nullable Bend2 listener) {
    this.host = host;
    this.mode = mode;
    this.spacing = Math.max(1, spacing);
    this.listener = listener;
  }

  public final void setFastMode(boolean fastMode) {
    this.fastMode = fastMode;
  }

  /** In debug mode prepare checks that no two segments leave a node in the same direction. */
  public final void setDebug(boolean debug) {
    this.debug = debug;
  }

  private int cells(double extent) {
    return (int) Math.ceil(extent / spacing);
  }

  /** The cells that half the node covers along the direction (0 for a node that is no vertex). */
  private int halfCells(Node node, Direction direction) {
    if (mode != 0 || !host.getContext().isVertex(node)) {
      return 0;
    }
    double extent = direction.isHorizontal() ? node.getLayout().getWidth() : node.getLayout().getHeight();
    return cells(extent / 2);
  }

  public final void prepare() {
    com.syvoto.ylafc.graph.Graph copy = com.syvoto.ylafc.graph.Graph.create();
    LayoutContext context = new LayoutContext(copy);
    Graph result = new Graph(context);
    LayoutContext hostContext = host.getContext();
    for (Node node : host.getGraph().getNodes()) {
      copies.put(node, copy.createNode());
    }
    for (Edge dart : host.getGraph().getEdges()) {
      if (hostContext.isReversed(dart)) {
        continue;
      }
      String text = host.getText(dart);
      if (text.length() == 0) {
        Direction direction = host.getDirection(dart);
        if (direction == null) {
          continue;
        }
        text = direction.toString();
      }
      int minimum = fastMode ? 1 : Math.max(1, host.getMinPosition(dart));
      List<Node> bends = new ArrayList<Node>();
      Edge[] segments = new Edge[text.length()];
      Node from = copies.get(dart.source());
      for (int i = 0; i < text.length(); i++) {
        Node to;
        if (i == text.length() - 1) {
          to = copies.get(dart.target());
        } else {
          to = copy.createNode();
          context.markDummy(to);
          bends.add(to);
          bendNodes.add(to);
        }
        Direction direction = Direction.fromChar(text.charAt(i));
        Edge segment = copy.createEdge(from, to);
        int length = minimum;
        if (i == 0) {
          length += halfCells(dart.source(), direction);
        }
        if (i == text.length() - 1) {
          length += halfCells(dart.target(), direction);
        }
        result.setDirection(segment, direction);
        result.setLength(segment, length);
        result.setWeight(segment, host.getWeight(dart));
        segments[i] = segment;
        from = to;
      }
      chains.put(dart, bends);
      if (listener != null) {
        listener.replace(dart, segments);
      }
    }
    if (debug) {
      for (Node node : copy.getNodes()) {
        boolean[] used = new boolean[4];
        for (Edge edge : node.getEdges()) {
          Direction direction = result.getDirection(edge);
          if (direction == null) {
            continue;
          }
          int side = edge.source() == node ? direction.index() : direction.opposite().index();
          // A vertex of more than four darts has sides with several of them; bind spreads those.
          if (used[side] && !(vertexOf(node) != null && node.degree() > 4)) {
            for (Map.Entry<Node, Node> en : copies.entrySet()) { if (en.getValue() == node) { Node h = en.getKey(); System.err.println("DBG host node " + h + " vertex=" + host.getContext().isVertex(h) + " deg=" + h.degree() + " copydeg=" + node.degree()); for (Edge d : h.getEdges()) System.err.println("DBG   dart " + d + " rev=" + host.getContext().isReversed(d) + " text=" + host.getText(d)); } }
            throw new IllegalStateException("Two segments leave a node on side " + direction);
          }
          used[side] = true;
        }
      }
    }
    routingGraph = result;
  }

  @Nonnull
  public final Graph getRoutingGraph() {
    if (routingGraph == null) {
      prepare();
    }
    return routingGraph;
  }

  /** The bend nodes of the routing graph. */
  @Nonnull
  public final NodeList<Node> getNodes() {
    return bendNodes;
  }

  private Point place(ValueMap2 nodeValues, Node copy) {
    Object value = nodeValues.get2(copy);
    Point grid = value instanceof Point ? (Point) value : new Point(0, 0);
    return new Point(grid.getX() * spacing, grid.getY() * spacing);
  }

  /** The host vertex whose copy the node is, or null for bend nodes and dummies. */
  @Nullable
  private Node vertexOf(Node copy) {
    for (Map.Entry<Node, Node> entry : copies.entrySet()) {
      if (entry.getValue() == copy) {
        return host.getContext().isVertex(entry.getKey()) ? entry.getKey() : null;
      }
    }
    return null;
  }

  /**
   * Writes the grid points (times the spacing) to the nodes and bends of the graph. Where several
   * darts leave a vertex on one side, their first segments are moved apart inside the vertex.
   */
  public final void bind(@Nonnull ValueMap2 nodeValues, @Nonnull com.syvoto.ylafc.graph.Graph graph) {
    for (Map.Entry<Node, Node> entry : copies.entrySet()) {
      if (entry.getKey().getGraph() == graph) {
        entry.getKey().getLayout().setCenter(place(nodeValues, entry.getValue()));
      }
    }
    Map<Edge, List<Point>> paths = new LinkedHashMap<Edge, List<Point>>();
    for (Map.Entry<Edge, List<Node>> entry : chains.entrySet()) {
      Edge dart = entry.getKey();
      if (dart.getGraph() != graph) {
        continue;
      }
      List<Point> path = new ArrayList<Point>();
      path.add(dart.source().getLayout().getCenter());
      for (Node bend : entry.getValue()) {
        path.add(place(nodeValues, bend));
      }
      path.add(dart.target().getLayout().getCenter());
      paths.put(dart, path);
    }
    spreadPorts(paths);
    for (Map.Entry<Edge, List<Point>> entry : paths.entrySet()) {
      entry.getKey().setPath(entry.getValue().toArray(new Point[0]));
    }
  }

  /**
   * Moves apart the ends of darts that leave a vertex on the same side: each gets its own offset
   * across the side, within the vertex and within half a grid cell. Ends whose path turns to the
   * negative side (up or left) get the negative offsets, the ones that turn soonest outermost, so
   * that the moved segments do not cross.
   */
  private void spreadPorts(Map<Edge, List<Point>> paths) {
    Map<Node, List<Object[]>> ends = new LinkedHashMap<Node, List<Object[]>>();
    for (Map.Entry<Edge, List<Point>> entry : paths.entrySet()) {
      Edge dart = entry.getKey();
      for (int end = 0; end < 2; end++) {
        Node node = end == 0 ? dart.source() : dart.target();
        if (!host.getContext().isVertex(node) || node.degree() <= 4) {
          continue;
        }
        List<Object[]> list = ends.get(node);
        if (list == null) {
          list = new ArrayList<Object[]>();
          ends.put(node, list);
        }
        list.add(new Object[] {dart, end});
      }
    }
    Map<Edge, Point[]> offsets = new HashMap<Edge, Point[]>();
    for (Map.Entry<Node, List<Object[]>> entry : ends.entrySet()) {
      Node node = entry.getKey();
      Map<Integer, List<Object[]>> sides = new HashMap<Integer, List<Object[]>>();
      for (Object[] end : entry.getValue()) {
        List<Point> path = view(paths.get((Edge) end[0]), (Integer) end[1]);
        Direction side = directionOf(path.get(0), path.get(1));
        if (side == null) {
          continue;
        }
        List<Object[]> list = sides.get(side.index());
        if (list == null) {
          list = new ArrayList<Object[]>();
          sides.put(side.index(), list);
        }
        list.add(end);
      }
      for (Map.Entry<Integer, List<Object[]>> side : sides.entrySet()) {
        List<Object[]> list = side.getValue();
        if (list.size() < 2) {
          continue;
        }
        boolean horizontal = Direction.ofIndex(side.getKey()).isHorizontal();
        double extent = horizontal ? node.getLayout().getHeight() : node.getLayout().getWidth();
        double step = Math.min(extent, spacing) / (list.size() + 1);
        // turn to the negative side soon, ..., later, straight, later, ..., turn positive soon
        final Map<Object[], Double> keys = new HashMap<Object[], Double>();
        for (Object[] end : list) {
          List<Point> path = view(paths.get((Edge) end[0]), (Integer) end[1]);
          double length = Math.abs(horizontal ? path.get(1).getX() - path.get(0).getX() : path.get(1).getY() - path.get(0).getY());
          double key = 0;
          if (path.size() > 2) {
            double turn = horizontal ? path.get(2).getY() - path.get(1).getY() : path.get(2).getX() - path.get(1).getX();
            key = turn < 0 ? -1e9 + length : turn > 0 ? 1e9 - length : 0;
          }
          keys.put(end, key);
        }
        list.sort((a, b) -> Double.compare(keys.get(a), keys.get(b)));
        for (int i = 0; i < list.size(); i++) {
          double offset = (i - (list.size() - 1) / 2.0) * step;
          Edge dart = (Edge) list.get(i)[0];
          Point[] vectors = offsets.get(dart);
          if (vectors == null) {
            vectors = new Point[] {new Point(0, 0), new Point(0, 0)};
            offsets.put(dart, vectors);
          }
          vectors[(Integer) list.get(i)[1]] = horizontal ? new Point(0, offset) : new Point(offset, 0);
        }
      }
    }
    for (Map.Entry<Edge, Point[]> entry : offsets.entrySet()) {
      List<Point> path = paths.get(entry.getKey());
      paths.put(entry.getKey(), moved(path, entry.getValue()[0], entry.getValue()[1]));
    }
  }

  /**
   * The path with its first segment moved across itself by the source vector and its last by the
   * target vector; the ends stay at the vertex centers and reach the moved segments straight. A
   * path of one segment whose two ends moved apart gets a jog in its middle.
   */
  private static List<Point> moved(List<Point> path, Point source, Point target) {
    int n = path.size() - 1;
    List<Point> result = new ArrayList<Point>();
    add(result, path.get(0));
    if (n == 1) {
      Point a = path.get(0);
      Point b = path.get(1);
      Point middle = new Point((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
      add(result, plus(a, source));
      add(result, plus(middle, source));
      add(result, plus(middle, target));
      add(result, plus(b, target));
    } else {
      add(result, plus(path.get(0), source));
      for (int i = 1; i < n; i++) {
        Point p = path.get(i);
        if (i == 1) {
          p = plus(p, source);
        }
        if (i == n - 1) {
          p = plus(p, target);
        }
        add(result, p);
      }
      add(result, plus(path.get(n), target));
    }
    add(result, path.get(n));
    return result;
  }

  private static Point plus(Point p, Point v) {
    return new Point(p.getX() + v.getX(), p.getY() + v.getY());
  }

  /** Adds the point unless it repeats the last one. */
  private static void add(List<Point> path, Point p) {
    if (!path.isEmpty()) {
      Point last = path.get(path.size() - 1);
      if (last.getX() == p.getX() && last.getY() == p.getY()) {
        return;
      }
    }
    path.add(p);
  }

  /** The path as seen from the given end (0 = source, 1 = target). */
  private static List<Point> view(List<Point> path, int end) {
    if (end == 0) {
      return path;
    }
    List<Point> reversed = new ArrayList<Point>(path);
    Collections.reverse(reversed);
    return reversed;
  }

  @Nullable
  private static Direction directionOf(Point from, Point to) {
    double dx = to.getX() - from.getX();
    double dy = to.getY() - from.getY();
    if (dx == 0 && dy == 0) {
      return null;
    }
    if (Math.abs(dx) >= Math.abs(dy)) {
      return dx > 0 ? Direction.RIGHT : Direction.LEFT;
    }
    return dy > 0 ? Direction.DOWN : Direction.UP;
  }
}
