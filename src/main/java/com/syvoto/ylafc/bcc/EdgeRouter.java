/*
 * Provides shared machinery for edge routers: per-node NodeInfo records that link nodes into
 * chains through neighbor pointers, and a pipeline that turns control polygons into edge bends.
 * Subclasses implement computeEdgePath and layoutEdges. bendEdges calls computeEdgePath for each
 * edge and passes the result to sampleCurve, which evaluates a quadratic Bezier or a uniform cubic
 * B-spline and thins the samples; the interior samples become bends. The chain helpers read
 * nodeInfos, so every node they visit needs a NodeInfo. graph, nodeInfos and context must be set
 * before initNodeInfos, bendEdges or adjustEdges run. Static helpers derive smoothed points,
 * bisectors, circumcenters and corner points from node centers.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.CaseMode;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.ForceConfig;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base class for edge routers that bend edges along sampled curves.
 */
abstract class EdgeRouter implements ForceConfig {

  /**
   * getNeighbor maps MODE_NEXT to the down neighbor, MODE_PREV to the right neighbor, and
   * MODE_BOTH (or any other value) to the up neighbor.
   */
  protected static final byte MODE_NEXT = 0;
  protected static final byte MODE_PREV = 1;
  protected static final byte MODE_BOTH = 2;

    // information about the individual nodes
  protected ValueMap2<Node, NodeInfo> nodeInfos;
  protected Graph graph;
  /**
   * Supplies the default edge length passed to computeEdgePath and the default flags used when an
   * edge has no FlagSet.
   */
  protected Config context;
  static final NamedKey<Config> DEFAULT_CONTEXT = LayoutDataKeys.CONFIG;

  /**
   * An edge counts as unassigned when its target node is; the source node is not consulted.
   */
  protected final boolean isEdgeUnassigned(Edge e) {
    return isNodeUnassigned(e.getTarget());
  }

  /**
   * A node without a NodeInfo is treated as assigned, since only a stored record of kind
   * STATE_FREE yields true.
   */
  protected final boolean isNodeUnassigned(Node node) {
    return getNodeInfo(node) != null && getNodeInfo(node).getKind() == NodeInfo.STATE_FREE;
  }

  /**
   * With MODE_NEXT, node1's chain follows down neighbors and node2's chain follows right
   * neighbors; otherwise both chains follow up neighbors. The first node of node1's chain that
   * appears in node2's chain is returned. With MODE_NEXT, a node whose incoming node is in node2's
   * chain also matches. The result is null when nothing matches.
   */
  protected final Node findCommonNeighbor(Node node1, Node node2, byte mode) {
    NodeList<Node> path1 = (mode == MODE_NEXT)
            ? collectChain(node1, MODE_NEXT)
            : collectChain(node1, MODE_BOTH);

    NodeList<Node> path2 = (mode == MODE_NEXT)
            ? collectChain(node2, MODE_PREV)
            : collectChain(node2, MODE_BOTH);

    HashSet<Node> set2 = CollectionUtils.toHashSet(path2);
    // A chain of size 1 means that node has no neighbor in that direction, so it is returned as
    // the meeting point before any search is done.
    if (path1.size() == 1) {
      return node1;
    }
    if (path2.size() == 1) {
      return node2;
    }
    Iterator<Node> it = path1.iterator();
    Node node = null;
    while (it.hasNext()) {
      node = it.next();
      if (mode == MODE_NEXT &&
              (set2.contains(getNodeInfo(node).getIncoming()) || set2.contains(node))) {
        break;
      } else if (mode != MODE_NEXT && set2.contains(node)) {
        break;
      } else {
        node = null;
      }
    }
    return node;
  }

  /**
   * Every node gets a fresh STATE_USED record, so isNodeUnassigned is false for all nodes until
   * setNodeInfo replaces a record with a STATE_FREE one.
   */
  protected final void initNodeInfos() {
    for (Node n : graph.getNodes()) {
      NodeInfo nodeInfo = new NodeInfo(NodeInfo.STATE_USED);
      nodeInfos.put2(n, nodeInfo);
    }
  }

  /**
   * The start node is always the first element. The walk stops only at a node whose neighbor in
   * the chosen direction is null, so the pointers must form a chain that ends.
   */
  protected final NodeList<Node> collectChain(Node start, byte mode) {
    NodeList<Node> path = new NodeList<>();
    path.add(start);

    Node neighbor = getNeighbor(start, mode);
    while (neighbor != null) {
      path.add(neighbor);
      neighbor = getNeighbor(neighbor, mode);
    }
    return path;
  }

  /**
   * Both start and end are included; end must be reachable from start by repeated getNeighbor
   * steps in the given mode.
   */
  protected final NodeList<Node> collectChainBetween(Node start, Node end, byte mode) {
    NodeList<Node> path = new NodeList<Node>();

    Node node = start;
    boolean found = false;
    while (!found) {
      path.add(node);
      if (node.equals(end)) {
        found = true;
      } else {
        node = getNeighbor(node, mode);
      }
    }
    return path;
  }

  protected final NodeInfo getNodeInfo(Node node) {
    return this.nodeInfos.get2(node);
  }

  protected final void setNodeInfo(Node node, NodeInfo nodeInfo) {
    this.nodeInfos.put2(node, nodeInfo);
  }

  /**
   * Holds one node's state: an immutable kind (free or used), a degree, and pointer links (anchor,
   * incoming, outgoing and four directional neighbors) that the chain walks follow.
   */
  final static class NodeInfo {

    public static final int STATE_FREE = 0;
    public static final int STATE_USED = 1;

    private final int kind;
    private int degree;
    private Node anchor;
    private Node incoming;
    private Node outgoing;
    private Node leftNeighbor;
    private Node upNeighbor;
    private Node downNeighbor;
    private Node rightNeighbor;

    public NodeInfo(int kind) {
      this.kind = kind;
    }

    final Node getIncoming() {
      return incoming;
    }

    final void setIncoming(Node incoming) {
      this.incoming = incoming;
    }

    final void setOutgoing(Node outgoing) {
      this.outgoing = outgoing;
    }

    final Node getOutgoing() {
      return outgoing;
    }

    final Node getUpNeighbor() {
      return upNeighbor;
    }

    final void setUpNeighbor(Node upNeighbor) {
      this.upNeighbor = upNeighbor;
    }

    final Node getRightNeighbor() {
      return rightNeighbor;
    }

    final void setRightNeighbor(Node rightNeighbor) {
      this.rightNeighbor = rightNeighbor;
    }

    final Node getDownNeighbor() {
      return downNeighbor;
    }

    final void setDownNeighbor(Node downNeighbor) {
      this.downNeighbor = downNeighbor;
    }

    final Node getAnchor() {
      return anchor;
    }

    final void setAnchor(Node anchor) {
      this.anchor = anchor;
    }

    final Node getLeftNeighbor() {
      return leftNeighbor;
    }

    final void setLeftNeighbor(Node leftNeighbor) {
      this.leftNeighbor = leftNeighbor;
    }

    final int getDegree() {
      return degree;
    }

    final void setDegree(int degree) {
      this.degree = degree;
    }

    final int getKind() {
      return kind;
    }
  }

  /**
   * Collects every edge whose style is locked into a Boolean map and registers it under
   * ROUTE_EDGES_KEY. It then runs a separate CaseMode, configured with only the given default
   * length, over the whole graph. With no locked edges, no layout runs.
   */
  protected final void adjustEdges(Graph graph, TypedIterable<Edge> edges, double defaultLength) {
    // a separate instance without a delegate, configured only with the given edge length
    CaseMode dummyContext = new CaseMode((ForceConfig) null);
    dummyContext.setDefaultEdgeLength(defaultLength);

    ValueMap2<Edge, Boolean> locationStyles = ValueMaps.forEdges(Boolean.class, false);
    boolean needsStyle = false;
    for(Edge edge : edges) {
      FlagSet flagSet = getEdgeStyle(graph, edge);
      if (flagSet.isLocked()) {
        locationStyles.put2(edge, Boolean.TRUE);
        needsStyle = true;
      }
    }

    if(needsStyle) {
      ReplacementMapper sm = graph.getDataProviders().addDataProvider(Boolean.class,
                                                             LayoutDefaults.ROUTE_EDGES_KEY,
                                                             locationStyles);
      // The try-with-resources closes the mapper after layoutEdges, so the registration lasts only
      // for this run.
      try(sm) { // the flagged edges are provided while the layout runs
        dummyContext.layoutEdges(graph);
      }
    }
  }

  /**
   * Returns the control polygon for an edge, which sampleCurve turns into bends; fewer than three
   * points produce no bends.
   */
  protected abstract Point[] computeEdgePath(Edge e, double d, boolean flag);

  /**
   * A null or empty list does nothing.
   */
  protected final void bendEdges(Graph graph, NodeList<Edge> edges) {
    if (edges != null && edges.elementCount != 0) {
      Point[] path;
      for (Edge edge : edges) {
        FlagSet edgeStyle = getEdgeStyle(graph, edge);
        path = computeEdgePath(edge, context.getDefaultLength(), edgeStyle.isEnabled());

        // Existing bends are cleared first, so the new bends replace the old route instead of
        // adding to it.
        edge.clearBends();
        ArrayList<Point> bends = sampleCurve(path);
        // The first and last samples are skipped, so only interior points become bends.
        for (int j = 1; j < bends.size() - 1; j++) {
          Point p = bends.get(j);
          edge.addBend(p.x, p.y, (BendPoint) null, Side.AFTER);
        }
      }
    }
  }

  private Node getNeighbor(Node node, byte mode) {
    NodeInfo nodeInfo = getNodeInfo(node);
    Node neighbor;
    if (mode == EdgeRouter.MODE_NEXT) {
      neighbor = nodeInfo.getDownNeighbor();
    } else if (mode == EdgeRouter.MODE_PREV) {
      neighbor = nodeInfo.getRightNeighbor();
    } else {
      neighbor = nodeInfo.getUpNeighbor();
    }
    return neighbor;
  }

  /**
   * Despite its name, this evaluates a uniform cubic B-spline segment: the matrix divided by 6 is
   * the B-spline basis. At t=0 it gives (P0+4P1+P2)/6, and at t=1 it gives (P1+4P2+P3)/6, which is
   * where the next segment starts, so consecutive segments join.
   */
  @Nonnull
  private static Point cubicBezierPoint(Point[] edgePoints, double t) {
    double[][] vt = {{Math.pow(t, 3), Math.pow(t, 2), t, 1}};
    double[][] matBez = {
            {-1, 3, -3, 1},
            {3, -6, 3, 0},
            {-3, 0, 3, 0},
            {1, 4, 1, 0}
    };
    double[][] p1 = {{edgePoints[0].x}, {edgePoints[1].x}, {edgePoints[2].x}, {edgePoints[3].x}};
    double[][] p2 = {{edgePoints[0].y}, {edgePoints[1].y}, {edgePoints[2].y}, {edgePoints[3].y}};
    double[][] mult = multiplyMatrices(vt, matBez);
    double mt = multiplyMatrices(mult, p1)[0][0] / 6;
    double nt = multiplyMatrices((mult), p2)[0][0] / 6;
    return new Point(mt, nt);
  }

  /**
   * Bernstein form of a quadratic Bezier; for example, t=0.5 yields (P0+2P1+P2)/4.
   */
  @Nonnull
  private static Point quadraticBezierPoint(Point[] edgePoints, double t) {
    double x = (1 - t) * (1 - t) * edgePoints[0].x + 2 * (1 - t) * t * edgePoints[1].x + t * t * edgePoints[2].x;
    double y = (1 - t) * (1 - t) * edgePoints[0].y + 2 * (1 - t) * t * edgePoints[1].y + t * t * edgePoints[2].y;
    return new Point(x, y);
  }

  /**
   * The column count of m1 must equal the row count of m2; the result has m1's row count and m2's
   * column count.
   */
  private static double[][] multiplyMatrices(double[][] m1, double[][] m2) {
    double[][] result = new double[m1.length][m2[0].length];
    for (int i = 0; i < m1.length; i++) {
      for (int j = 0; j < m2[0].length; j++) {
        result[i][j] = 0;
        for (int k = 0; k < m1[0].length; k++) {
          result[i][j] = result[i][j] + m1[i][k] * m2[k][j];
        }
      }
    }
    return result;
  }

  /**
   * Ramer-Douglas-Peucker simplification. It finds the interior point farthest from the line from
   * start to end. If that distance exceeds epsilon, it splits there and recurses on both halves;
   * otherwise only the two endpoints are kept.
   */
  private static ArrayList<Point> simplifyRange(ArrayList<Point> points, int start, int end, float epsilon) {
    float dmax = 0;
    int index = start;

    ArrayList<Point> pointList = new ArrayList<>();
    ArrayList<Point> recResults1;
    ArrayList<Point> recResults2;
    for (int i = index + 1; i < end; i++) {
      float d = (float) points.get(i).distanceToLine(points.get(start), points.get(end));
      if (d > dmax) {
        index = i;
        dmax = d;
      }
    }

    if (dmax > epsilon) {
      recResults1 = simplifyRange(points, start, index, epsilon);
      recResults2 = simplifyRange(points, index, end, epsilon);

      ListUtils.appendAll(pointList, recResults1);
      // The split point ends the first half and also starts the second half, so one copy is
      // removed.
      ListUtils.removeLast(pointList);
      ListUtils.appendAll(pointList, recResults2);
    } else {
      pointList.add(points.get(start));
      pointList.add(points.get(end));
    }
    return pointList;
  }

  /**
   * Falls back to a new FlagSet built from the context defaults when there is no EDGE_FLAGS
   * provider or no entry for the edge.
   */
  private FlagSet getEdgeStyle(Graph graph, Edge edge) {
    ValueMap2<Edge, FlagSet> edgeFlags = graph.getDataProviders().getDataProvider(Config.EDGE_FLAGS);
    FlagSet edgeStyle = edgeFlags != null ? edgeFlags.get2(edge) : null;
    if (edgeStyle == null) {
      edgeStyle = new FlagSet(this.context.getDefaultFlags());
    } else {
      edgeStyle = edgeFlags.get2(edge);
    }
    return edgeStyle;
  }

  static ArrayList<Point> sampleCurve(Point[] edgePoints) {
    ArrayList<Point> result = new ArrayList<>();
    int length = edgePoints.length;

    // Fewer than three control points yield an empty list, and bendEdges then adds no bends.
    if (edgePoints.length < 3) {
      return result;
    } else if (length == 3) {
      result.add(quadraticBezierPoint(edgePoints, 0));
      double step = 0.01;
      // Rounding gives 100 steps, so 101 samples are taken (t = 0, 0.01, ..., 1) before
      // simplification.
      int count = (int) Math.round(1 / step);
      for (int k = 1; k <= count; k++) {
        double t = (double) k / count;
        result.add(quadraticBezierPoint(edgePoints, t));
      }
      result = EdgeRouteUtils.simplifyPolyline(result, 5);
      return simplifyRange(result, 0, result.size() - 1, 1);
    }
    // The first point is placed in the first three control slots, and the loop later repeats the
    // last point. Because (P+4P+P)/6 = P, the spline starts exactly at the first point and ends
    // exactly at the last one.
    Point[] ctl = ArrayUtil.fill(new Point[4], new Point());

    for (int i = 0; i < ctl.length - 1; i++) {
      ctl[i] = edgePoints[0];
    }

    Point current, last = ctl[0];
    final int detail = 10;
    // The loop runs for i = 1 to length+1, giving length+1 segments of 11 samples each. For
    // example, 4 control points give 5 segments and 55 samples before simplification.
    for (int i = 1; i < edgePoints.length + 2; i++) {
      if (i < length) {
        ctl[3] = edgePoints[i];
      } else {
        ctl[3] = edgePoints[length - 1];
      }
      result.add(last);
      current = null;
      for (int j = 1; j <= detail; j++) {
        double t = (double) j / detail;
        current = cubicBezierPoint(ctl, t);
        result.add(current);
      }
      last = current;
      // Shifts the four-point window one position, so each segment shares three control points
      // with the previous one.
      ctl[0] = ctl[1];
      ctl[1] = ctl[2];
      ctl[2] = ctl[3];
    }
    // Samples are thinned by simplifyPolyline with parameter 5 and then by simplifyRange with
    // tolerance 1.
    result = EdgeRouteUtils.simplifyPolyline(result, 5);
    return simplifyRange(result, 0, result.size() - 1, 1);
  }

  /**
   * Each interior point is blended with the point at the same fraction along the straight line
   * from first to last; the endpoints are kept unchanged. For example, with first (0,0), last
   * (10,0), middle (5,4) and strength 0.5, the middle point becomes (5,2). Strength 1 keeps the
   * input points, and strength 0 puts them on the line. At least one point is required.
   */
  static Point[] smoothPoints(ArrayList<Point> edgePoints, double strength) {
    Point[] simplifiedPoints = ArrayUtil.fill(new Point[edgePoints.size()], new Point());
    int last = edgePoints.size() - 1;
    Point point1 = edgePoints.get(0);
    Point point2 = edgePoints.get(last);
    simplifiedPoints[0] = point1;
    simplifiedPoints[last] = point2;
    double sf = (1 - strength);
    double xDist = simplifiedPoints[last].x - simplifiedPoints[0].x;
    double yDist = simplifiedPoints[last].y - simplifiedPoints[0].y;
    for (int i = 1; i < last; i++) {
      double step = (double) i / (double) last;
      Point currentPoint = edgePoints.get(i);
      double x = strength * currentPoint.x + sf * (simplifiedPoints[0].x + step * xDist);
      double y = strength * currentPoint.y + sf * (simplifiedPoints[0].y + step * yDist);

      simplifiedPoints[i] = new Point(x, y);
    }
    return simplifiedPoints;
  }

  static Vector2D bisectAngle(Vector2D v1, Vector2D v2, double angle) {
    // The vectors are ordered so that the measured angle is at most pi. The first vector of that
    // order is then rotated by half the angle plus the extra angle, converted with toRadians.
    double alpha = (Vector2D.angle(v1, v2) <= Math.PI) ? Vector2D.angle(v1, v2) : Vector2D.angle(v2, v1);
    Vector2D v3 = (Vector2D.angle(v1, v2) <= Math.PI) ? v1 : v2;
    Vector2D newVector = v3.rotate(alpha / 2 + LineGeometry.toRadians(angle));
    newVector.normalize();
    return newVector;
  }

  /**
   * Consumes the buffer from its current position, advancing it once or twice.
   */
  @Nullable
  static Point computePolylineSpline(Buffer<Node> sequence) {
    // With fewer than two nodes, null is returned; with two, the midpoint of their centers is
    // returned.
    if (sequence.count() < 2) {
      return null;
    } else if (sequence.count() == 2) {
      Point p1 = sequence.current().getLayout().getCenter();
      sequence.next();
      Point p2 = sequence.current().getLayout().getCenter();
      return Point.midpoint(p1, p2);
    }
    Point p1 = sequence.current().getLayout().getCenter();
    sequence.next();
    Point p2 = sequence.current().getLayout().getCenter();
    sequence.next();
    Point p3 = sequence.current().getLayout().getCenter();
    // Perpendiculars placed at the midpoints of p1-p2 and p2-p3 are the perpendicular bisectors,
    // so their intersection is the center of the circle through the three centers.
    Vector2D normal1 = Vector2D.perpendicular(new Vector2D(p1, p2));
    Point p4 = Point.midpoint(p2, p3);
    Vector2D normal2 = Vector2D.perpendicular(new Vector2D(p2, p3));
    return Geometry.intersect(Point.midpoint(p1, p2), normal1, p4, normal2);
  }

  /**
   * The returned point lies at distance corridorWidth from firstNode's center. Its direction comes
   * from rotating a horizontal reference vector by the angle between that vector and the line
   * between the two centers.
   */
  @Nonnull
  static Point computeRoundedCorner(Node firstNode, Node prevNode, double degree1,
                                    double degree2, double corridorWidth) {
    Point p1 = firstNode.getLayout().getCenter();
    Point p2 = prevNode.getLayout().getCenter();
    double radius = Math.min(degree1, degree2) / 2;
    Point corner = new Point(p1.x + radius, p1.y);
    Vector2D inVector = new Vector2D(corner, p1);
    Vector2D alpha = new Vector2D(p2, p1);
    double beta = Vector2D.angle(inVector, alpha);
    Vector2D rotVector = inVector.rotate(beta);
    rotVector.normalize();
    rotVector.scale(corridorWidth);
    return new Point(p1.x + rotVector.getX(), p1.y + rotVector.getY());
  }

  /**
   * Entry point that each subclass implements; it is expected to fill nodeInfos and call the
   * helpers above.
   */
  @Override
  public abstract void layoutEdges(Graph graph);
}
