package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The organic edge router: routes edges as free (not axis-bound) polylines around the nodes. Node
 * positions stay as they are. An edge whose straight line from its source to its target would run
 * through another node is bent around the corners of that node, keeping a small distance from it
 * (the shortest such way); an edge that runs through no node stays a straight line.
 * <p>
 * Which edges are routed: all of them if {@link #isRouteAllEdges()}, otherwise only the edges
 * that the graph marks under {@link LayoutDataKeys#routeEdges} (as the tree reduction stage does
 * for the edges outside the spanning tree, whose router this is). The other edges keep their
 * paths. Self-loops cross no other node and are left as they are.
 */
public class OrganicEdgeRouter extends AbstractLayouter {
  /**
   * The distance that a bent edge keeps from the corners of the nodes it runs around.
   */
  private static final double DISTANCE = 10;

  /**
   * Precision of the crossing tests.
   */
  private static final double EPS = 1e-6;

  private boolean routeAllEdges;

  /**
   * @param core the layout that runs before the edges are routed, or null
   */
  public OrganicEdgeRouter(@Nullable LayoutContext core) {
    super(core);
  }

  public OrganicEdgeRouter() {
    this(null);
  }

  /**
   * Whether every edge is routed, not only the edges marked under
   * {@link LayoutDataKeys#routeEdges}.
   */
  public final boolean isRouteAllEdges() {
    return routeAllEdges;
  }

  public final void setRouteAllEdges(boolean value) {
    this.routeAllEdges = value;
  }

  /**
   * Runs the core layout, then routes the edges.
   */
  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    Cache<Edge, Boolean> marked = routeAllEdges ? null : graph.getRegistry().get(LayoutDataKeys.routeEdges);
    if (!routeAllEdges && marked == null) {
      return;
    }
    Node[] nodes = graph.getNodeArray();
    Rectangle[] boxes = new Rectangle[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      boxes[i] = nodes[i].getLayout().getBounds();
    }
    for (Edge edge : graph.getEdgeArray()) {
      if (edge.isSelfLoop()) {
        continue;
      }
      if (!routeAllEdges && !Boolean.TRUE.equals(marked.get(edge))) {
        continue;
      }
      edge.setPath(route(edge, nodes, boxes));
    }
  }

  /**
   * The path of the edge from its source center to its target center: straight if that line runs
   * through no other node, otherwise the shortest way around the nodes in its way.
   */
  private static Point[] route(Edge edge, Node[] nodes, Rectangle[] boxes) {
    Point s = edge.getSource().getLayout().getBounds().getCenter();
    Point t = edge.getTarget().getLayout().getBounds().getCenter();
    // the nodes that the edge must avoid: all but its ends and nodes that cover an end (there is
    // no way around those)
    ArrayList<Rectangle> obstacles = new ArrayList<Rectangle>();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != edge.getSource() && nodes[i] != edge.getTarget() && !inside(boxes[i], s) && !inside(boxes[i], t)) {
        obstacles.add(boxes[i]);
      }
    }
    if (firstCrossed(s, t, obstacles, null) < 0) {
      return new Point[] {s, t};
    }
    // keep the distance from the nodes where there is room for it, otherwise pass closer
    ArrayList<Rectangle> keepOut = new ArrayList<Rectangle>();
    for (Rectangle box : obstacles) {
      Rectangle grown = box.expand(DISTANCE / 2);
      if (!inside(grown, s) && !inside(grown, t)) {
        keepOut.add(grown);
      }
    }
    Point[] way = routeAround(s, t, keepOut);
    if (way == null) {
      way = routeAround(s, t, obstacles);
    }
    // closed in: keep the straight line
    return way != null ? way : new Point[] {s, t};
  }

  /**
   * The shortest way from s to t around the obstacles, or null if there is none. The search starts
   * with the obstacles near the line from s to t, adds each obstacle that the found way still runs
   * through and searches again.
   */
  @Nullable
  private static Point[] routeAround(Point s, Point t, List<Rectangle> obstacles) {
    boolean[] used = new boolean[obstacles.size()];
    Rectangle area = new Rectangle(Math.min(s.x, t.x), Math.min(s.y, t.y), Math.abs(s.x - t.x), Math.abs(s.y - t.y))
        .expand(2 * DISTANCE);
    for (int i = 0; i < obstacles.size(); i++) {
      used[i] = overlaps(obstacles.get(i), area);
    }
    while (true) {
      List<Point> way = shortestWay(s, t, obstacles, used);
      if (way == null) {
        return null;
      }
      boolean added = false;
      for (int i = 0; i + 1 < way.size(); i++) {
        int crossed;
        while ((crossed = firstCrossed(way.get(i), way.get(i + 1), obstacles, used)) >= 0) {
          used[crossed] = true;
          added = true;
        }
      }
      if (!added) {
        return way.toArray(new Point[0]);
      }
    }
  }

  /**
   * The shortest way from s to t that runs through none of the used obstacles, over the corners of
   * these obstacles (grown by half the distance again); null if there is none.
   */
  @Nullable
  private static List<Point> shortestWay(Point s, Point t, List<Rectangle> obstacles, boolean[] used) {
    ArrayList<Rectangle> active = new ArrayList<Rectangle>();
    ArrayList<Point> points = new ArrayList<Point>();
    points.add(s);
    points.add(t);
    for (int i = 0; i < obstacles.size(); i++) {
      if (used[i]) {
        active.add(obstacles.get(i));
      }
    }
    for (Rectangle r : active) {
      Rectangle grown = r.expand(DISTANCE / 2);
      for (Point corner : new Point[] {grown.getTopLeft(), grown.getTopRight(), grown.getBottomRight(), grown.getBottomLeft()}) {
        boolean free = true;
        for (Rectangle other : active) {
          if (inside(other, corner)) {
            free = false;
            break;
          }
        }
        if (free) {
          points.add(corner);
        }
      }
    }
    int n = points.size();
    double[] dist = new double[n];
    int[] previous = new int[n];
    boolean[] done = new boolean[n];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    Arrays.fill(previous, -1);
    dist[0] = 0;
    PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
    queue.add(new double[] {0, 0});
    while (!queue.isEmpty()) {
      int u = (int) queue.poll()[1];
      if (done[u]) {
        continue;
      }
      done[u] = true;
      if (u == 1) {
        break;
      }
      Point pu = points.get(u);
      for (int v = 0; v < n; v++) {
        if (done[v]) {
          continue;
        }
        Point pv = points.get(v);
        double d = dist[u] + Point.distance(pu.x, pu.y, pv.x, pv.y);
        if (d < dist[v] - EPS && firstCrossed(pu, pv, active, null) < 0) {
          dist[v] = d;
          previous[v] = u;
          queue.add(new double[] {d, v});
        }
      }
    }
    if (!done[1]) {
      return null;
    }
    ArrayList<Point> way = new ArrayList<Point>();
    for (int v = 1; v >= 0; v = previous[v]) {
      way.add(0, points.get(v));
    }
    return way;
  }

  /**
   * The index of the first obstacle (among the ones not used yet, or all if used is null) whose inside the
   * segment from a to b runs through, or -1.
   */
  private static int firstCrossed(Point a, Point b, List<Rectangle> obstacles, @Nullable boolean[] used) {
    for (int i = 0; i < obstacles.size(); i++) {
      if ((used == null || !used[i]) && crosses(a, b, obstacles.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * True if the segment from a to b runs through the inside of the rectangle (touching its border
   * does not count): the part of the segment that lies within the rectangle is clipped out
   * (Liang-Barsky) and must have a length.
   */
  private static boolean crosses(Point a, Point b, Rectangle r) {
    double minX = r.x + EPS;
    double minY = r.y + EPS;
    double maxX = r.x + r.width - EPS;
    double maxY = r.y + r.height - EPS;
    if (minX >= maxX || minY >= maxY) {
      return false;
    }
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {a.x - minX, maxX - a.x, a.y - minY, maxY - a.y};
    double enter = 0;
    double leave = 1;
    for (int i = 0; i < 4; i++) {
      if (Math.abs(p[i]) < 1e-12) {
        if (q[i] < 0) {
          return false;
        }
      } else {
        double f = q[i] / p[i];
        if (p[i] < 0) {
          enter = Math.max(enter, f);
        } else {
          leave = Math.min(leave, f);
        }
      }
    }
    return leave - enter > EPS && (leave - enter) * Math.hypot(dx, dy) > EPS;
  }

  private static boolean overlaps(Rectangle a, Rectangle b) {
    return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
  }

  private static boolean inside(Rectangle r, Point p) {
    return p.x > r.x + EPS && p.x < r.x + r.width - EPS && p.y > r.y + EPS && p.y < r.y + r.height - EPS;
  }
}
