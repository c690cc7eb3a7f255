package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The planarization of the precomputed (from-sketch) pipeline: it takes the embedding from the
 * drawing as it is. Each crossing of two edge paths becomes a new node, the crossing edges are
 * replaced by chains through their crossing nodes, the parts of the graph that the drawing leaves
 * apart are joined by new edges (marked in the mark map when marking is on), every edge gets its
 * twin and the darts around each node are ordered clockwise by the direction they leave in. The
 * face around the leftmost node is the outer one. reset (finish) takes the chains back: each crossed
 * edge returns with the path of its chain (the crossing nodes become bends), and the new nodes,
 * edges and twins leave the graph.
 */
final class ForceConfig implements LayoutPhaseListener {
  @Nullable
  private LayoutContext context;
  private boolean marking;
  @Nullable
  private ValueMap2<Edge, Boolean> markMap;
  /** Each crossed edge and the chain that replaces it, from its source. */
  private final Map<Edge, List<Edge>> chains = new LinkedHashMap<Edge, List<Edge>>();
  private final List<Node> crossings = new ArrayList<Node>();
  private final List<Edge> joins = new ArrayList<Edge>();

  public final void setMarking(boolean marking) {
    this.marking = marking;
  }

  public final void setMarkMap(@Nullable ValueMap2<Edge, Boolean> markMap) {
    this.markMap = markMap;
  }

  @Override
  public final void setPlanarInfo(LayoutContext context) {
    this.context = context;
  }

  /** A crossing of two edge paths: its point and where it lies on each (segment index + fraction). */
  private static final class Crossing {
    final Point point;
    final Edge first;
    final double atFirst;
    final Edge second;
    final double atSecond;
    Node node;

    Crossing(Point point, Edge first, double atFirst, Edge second, double atSecond) {
      this.point = point;
      this.first = first;
      this.atFirst = atFirst;
      this.second = second;
      this.atSecond = atSecond;
    }

    double at(Edge edge) {
      return edge == first ? atFirst : atSecond;
    }
  }

  @Override
  public final void planarize() {
    LayoutContext context = this.context;
    if (context == null) {
      throw new IllegalStateException("No embedding set");
    }
    Graph graph = context.getGraph();
    Edge[] edges = graph.getEdgeArray();
    Map<Edge, Point[]> paths = new HashMap<Edge, Point[]>();
    for (Edge edge : edges) {
      paths.put(edge, edge.getPath());
    }
    // crossings of the paths of edges without a common end
    Map<Edge, List<Crossing>> byEdge = new HashMap<Edge, List<Crossing>>();
    for (int i = 0; i < edges.length; i++) {
      for (int j = i + 1; j < edges.length; j++) {
        Edge e = edges[i];
        Edge f = edges[j];
        if (e.source() == f.source() || e.source() == f.target() || e.target() == f.source() || e.target() == f.target()) {
          continue;
        }
        Point[] p = paths.get(e);
        Point[] q = paths.get(f);
        for (int a = 0; a + 1 < p.length; a++) {
          for (int b = 0; b + 1 < q.length; b++) {
            double[] st = intersect(p[a], p[a + 1], q[b], q[b + 1]);
            if (st == null) {
              continue;
            }
            Point point = new Point(p[a].getX() + st[0] * (p[a + 1].getX() - p[a].getX()),
                p[a].getY() + st[0] * (p[a + 1].getY() - p[a].getY()));
            Crossing crossing = new Crossing(point, e, a + st[0], f, b + st[1]);
            add(byEdge, e, crossing);
            add(byEdge, f, crossing);
          }
        }
      }
    }
    // the crossing nodes and the chains
    for (Map.Entry<Edge, List<Crossing>> entry : byEdge.entrySet()) {
      for (Crossing crossing : entry.getValue()) {
        if (crossing.node == null) {
          crossing.node = graph.createNode();
          crossing.node.getLayout().setSize(1, 1);
          crossing.node.getLayout().setCenter(crossing.point);
          context.markDummy(crossing.node);
          crossings.add(crossing.node);
        }
      }
    }
    for (Edge edge : edges) {
      List<Crossing> list = byEdge.get(edge);
      if (list == null) {
        continue;
      }
      list.sort((a, b) -> Double.compare(a.at(edge), b.at(edge)));
      Point[] path = paths.get(edge);
      List<Edge> chain = new ArrayList<Edge>();
      Node from = edge.source();
      double fromAt = 0;
      for (int k = 0; k <= list.size(); k++) {
        Node to = k < list.size() ? list.get(k).node : edge.target();
        double toAt = k < list.size() ? list.get(k).at(edge) : path.length - 1;
        Edge part = graph.createEdge(from, to);
        for (int bend = (int) Math.floor(fromAt) + 1; bend < toAt && bend < path.length - 1; bend++) {
          part.addBend(path[bend].getX(), path[bend].getY());
        }
        chain.add(part);
        context.link(edge, part);
        from = to;
        fromAt = toAt;
      }
      chains.put(edge, chain);
      graph.removeEdge(edge);
    }
    joinParts(graph);
    // twins, and the clockwise order around every node
    for (Edge edge : graph.getEdgeArray()) {
      context.registerEdge(edge);
    }
    for (Node node : graph.getNodes()) {
      final Point center = node.getLayout().getCenter();
      node.sortOutEdges((a, b) -> Double.compare(angle(context, center, a), angle(context, center, b)));
    }
    context.refresh();
    context.setEdgeList(outerFace(graph, context));
  }

  private static void add(Map<Edge, List<Crossing>> byEdge, Edge edge, Crossing crossing) {
    List<Crossing> list = byEdge.get(edge);
    if (list == null) {
      list = new ArrayList<Crossing>();
      byEdge.put(edge, list);
    }
    list.add(crossing);
  }

  /**
   * Where the segments p1-p2 and q1-q2 cross properly (inside both): the fractions along each, or
   * null.
   */
  @Nullable
  private static double[] intersect(Point p1, Point p2, Point q1, Point q2) {
    double rx = p2.getX() - p1.getX();
    double ry = p2.getY() - p1.getY();
    double sx = q2.getX() - q1.getX();
    double sy = q2.getY() - q1.getY();
    double denominator = rx * sy - ry * sx;
    if (Math.abs(denominator) < 1e-12) {
      return null;
    }
    double qpx = q1.getX() - p1.getX();
    double qpy = q1.getY() - p1.getY();
    double t = (qpx * sy - qpy * sx) / denominator;
    double u = (qpx * ry - qpy * rx) / denominator;
    double eps = 1e-9;
    if (t <= eps || t >= 1 - eps || u <= eps || u >= 1 - eps) {
      return null;
    }
    return new double[] {t, u};
  }

  /** Joins every part of the graph to the first one by an edge between their first nodes. */
  private void joinParts(Graph graph) {
    Set<Node> seen = new HashSet<Node>();
    Node first = null;
    for (Node start : graph.getNodeArray()) {
      if (seen.contains(start)) {
        continue;
      }
      List<Node> stack = new ArrayList<Node>();
      stack.add(start);
      seen.add(start);
      while (!stack.isEmpty()) {
        Node node = stack.remove(stack.size() - 1);
        for (Edge edge : node.getEdges()) {
          Node other = edge.opposite(node);
          if (seen.add(other)) {
            stack.add(other);
          }
        }
      }
      if (first == null) {
        first = start;
        continue;
      }
      Edge join = graph.createEdge(first, start);
      joins.add(join);
      if (marking && markMap != null) {
        markMap.put2(join, true);
      }
    }
  }

  /** The angle (clockwise from up, in radians, 0 to 2 pi) in which the dart leaves the center. */
  private static double angle(LayoutContext context, Point center, Edge dart) {
    Point toward;
    if (context.isReversed(dart) && context.getReversed(dart) != null) {
      Point[] path = context.getReversed(dart).getPath();
      toward = path.length >= 2 ? path[path.length - 2] : dart.target().getLayout().getCenter();
    } else {
      Point[] path = dart.getPath();
      toward = path.length >= 2 ? path[1] : dart.target().getLayout().getCenter();
    }
    double dx = toward.getX() - center.getX();
    double dy = toward.getY() - center.getY();
    if (dx == 0 && dy == 0) {
      Point other = dart.target().getLayout().getCenter();
      dx = other.getX() - center.getX();
      dy = other.getY() - center.getY();
    }
    double a = Math.atan2(dx, -dy);
    return a < 0 ? a + 2 * Math.PI : a;
  }

  /**
   * The face around the leftmost node: the one of the angle between its last and its first dart
   * (clockwise from the left), which the drawing leaves open to the left.
   */
  @Nullable
  private static EdgeList outerFace(Graph graph, LayoutContext context) {
    Node leftmost = null;
    for (Node node : graph.getNodes()) {
      if (node.outDegree() > 0 && (leftmost == null || node.getLayout().getCenterX() < leftmost.getLayout().getCenterX())) {
        leftmost = node;
      }
    }
    if (leftmost == null) {
      return null;
    }
    Point center = leftmost.getLayout().getCenter();
    Edge last = null;
    double largest = -1;
    for (Edge dart : leftmost.outEdges()) {
      // clockwise from the left: angle minus three quarter turns
      double a = angle(context, center, dart) - 1.5 * Math.PI;
      if (a < 0) {
        a += 2 * Math.PI;
      }
      if (a > largest) {
        largest = a;
        last = dart;
      }
    }
    return last != null ? context.getEdgeList(context.getReversed(last)) : null;
  }

  /** Takes the chains, joins and twins back out of the graph. */
  @Override
  public final void reset() {
    LayoutContext context = this.context;
    if (context == null) {
      return;
    }
    Graph graph = context.getGraph();
    for (Edge edge : graph.getEdgeArray()) {
      if (context.isReversed(edge) && graph.containsEdge(edge)) {
        graph.removeEdge(edge);
      }
    }
    for (Edge join : joins) {
      if (graph.containsEdge(join)) {
        graph.removeEdge(join);
      }
      if (markMap != null) {
        markMap.put2(join, false);
      }
    }
    for (Map.Entry<Edge, List<Edge>> entry : chains.entrySet()) {
      Edge edge = entry.getKey();
      List<Point> path = new ArrayList<Point>();
      for (Edge part : entry.getValue()) {
        Point[] partPath = part.getPath();
        for (int i = path.isEmpty() ? 0 : 1; i < partPath.length; i++) {
          path.add(partPath[i]);
        }
      }
      graph.reInsertEdge(edge);
      if (path.size() >= 2) {
        edge.setPath(path.toArray(new Point[0]));
      }
      for (Edge part : entry.getValue()) {
        if (graph.containsEdge(part)) {
          graph.removeEdge(part);
        }
      }
    }
    for (Node node : crossings) {
      if (graph.contains(node)) {
        graph.removeNode(node);
      }
    }
    chains.clear();
    joins.clear();
    crossings.clear();
    context.clearState();
  }
}
