package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.ArrayList;

/**
 * Builds a triangulation of the current node positions, flips its edges by an in-circle test
 * and adds the resulting edges to the graph.
 * Every triangulation edge is created together with a reverse twin edge.
 */
final class HullBuilder {

  /**
   * Sorts the nodes by their position, triangulates them and adds the triangulation edges to the graph.
   * @param graph is the graph with initial positions
   */
  public static void orderPoints(SpringGraph graph) {
    // Sorts the nodes, nudges coincident ones apart, triangulates them and flips edges by the
    // in-circle test. Finally it moves each triangulation pair into the spring graph as one edge
    // and removes every edge from the underlying graph.
    NodeInfo[] nodes = graph.getNodes();
    // sort nodes primarily by x- and secondarily by y-coordinates
    Collections2.sort(nodes, (n1, n2) -> {
      if (n1.getCenterX() < n2.getCenterX()) {
        return -1;
      } else if (n1.getCenterX() > n2.getCenterX()) {
        return 1;
      } else if (n1.getCenterY() < n2.getCenterY()) {
        return -1;
      } else if (n1.getCenterY() > n2.getCenterY()) {
        return 1;
      }
      return 0;
    });
    // setup y-coordinate for multiple nodes with same x-coordinate
    double lastX = -Double.MAX_VALUE;
    double lastY = -Double.MAX_VALUE;
    for (NodeInfo node : nodes) {
      double x = node.getCenterX();
      double y = node.getCenterY();
      // Within one x the sort gives ascending y, so y <= lastY means a duplicate point or one
      // passed by an earlier nudge. For example, three nodes at (5, 0) end at y 0, 0.1 and 0.2, so
      // no two centers coincide.
      if (lastX == x && y <= lastY) {
        y = lastY + 0.1;
        node.setCenterY(y);
      }
      lastX = x;
      lastY = y;
    }
    Graph g = graph.getGraph();
    // Holds the twin of every directed triangulation edge in both directions. The map is removed
    // again once the flips are done.
    ValueMap2<Edge, Edge> edgeMap = g.<Edge>createEdgeMap(Edge.class, null);
    Edge firstEdge = createFirstEdge(graph, nodes, edgeMap);
    // Null means fewer than two nodes, so no edges were created and nothing can be flipped.
    if (firstEdge != null) {
      insertChain(graph, edgeMap, firstEdge);
    }
    g.removeEdgeMap(edgeMap);
    graph.reset();

    // Taken as an array because the loop removes the edges it walks over.
    Edge[] edgeArray = g.edgeArray();
    for (Edge e : edgeArray) {
      // Each twin pair has one edge whose source index is lower, so every pair becomes exactly one
      // spring edge.
      if (e.getSource().getIndex() < e.getTarget().getIndex()) {
        graph.addEdge(graph.getNode(e.getSource()), graph.getNode(e.getTarget()));
      }
      g.removeEdge(e);
    }
  }

  /**
   * Flips the edges of the triangulation that fail the in-circle test, skipping the edges
   * on the chain that starts at the given edge.
   *
   * @param graph The graph to operate on.
   * @param edgeMap Maps each edge to its reverse twin edge.
   * @param firstEdge The start edge of the chain.
   */
  private static void insertChain(SpringGraph graph, ValueMap2<Edge, Edge> edgeMap, Edge firstEdge) {
    // With three or fewer nodes there are no four nodes to form a quadrilateral, so no edge can be
    // flipped.
    if (graph.getNodeCount() <= 3) {
      return;
    }
    Graph g = graph.getGraph();
    // Indexed by edge index, which relies on the indices running from 0 to the edge count minus
    // one.
    final boolean[] isVisited = new boolean[g.getEdges().size()];
    Edge edge = firstEdge;
    // Marks every edge on the chain reached from firstEdge by prevOf; these edges are never
    // flipped.
    do {
      isVisited[edge.getIndex()] = true;
      edge = prevOf(edge, edgeMap);
    } while (firstEdge != edge);
    // A triangulation of n points has at most 3n - 6 edges, each stored with its twin, so 6n
    // covers the initial fill.
    ArrayList<Edge> stack = new ArrayList<>(g.getNodes().size() * 6);
    for (Edge currentEdge : g.getEdges()) {
      stack.add(currentEdge);
    }
    // restore Delaunay criterion for each Edge in advancing face
    while (!ListUtils.isEmpty(stack)) {
      Edge e15 = ListUtils.removeLast(stack);
      Edge e24 = edgeMap.get2(e15);
      // An edge is skipped when it or its twin lies on the chain.
      if (isVisited[e15.getIndex()]) {
        continue;
      }
      if (isVisited[e24.getIndex()]) {
        continue;
      }
      // N1 to N4 are the corners of the two triangles that share e15 and e24.
      Edge e23 = prevOf(e24, edgeMap);
      Edge e45 = prevOf(e15, edgeMap);
      NodeInfo N1 = graph.getNode(e23.getSource());
      NodeInfo N2 = graph.getNode(e23.getTarget());
      NodeInfo N3 = graph.getNode(e45.getSource());
      NodeInfo N4 = graph.getNode(e45.getTarget());
      boolean valid = true;
      // Flipping is only allowed when the quadrilateral is convex; otherwise the new diagonal
      // would cross the others.
      if (!isCounterClockwise(N4, N1, N2)) {
        valid = false;
      }
      if (!isCounterClockwise(N2, N3, N4)) {
        valid = false;
      }
      // Only a strictly positive result flips, so cocircular points are left alone and the loop
      // cannot flip them back and forth.
      if (valid && inCircle(N1, N2, N3, N4) > 0) {
        // These are read before relinking, because relinking changes the edge order they depend
        // on.
        Edge e2 = prevOf(e23, edgeMap);
        Edge e5 = prevOf(e45, edgeMap);
        // The four outer edges of the quadrilateral may now fail the test and are checked again.
        stack.add(e23);
        stack.add(e2);
        stack.add(e45);
        stack.add(e5);
        // The same edge objects get new endpoints, so their twin entries in edgeMap stay valid.
        g.relink(e15, e2.getSource(), e45.getTarget(), e2, Side.AFTER, e45, Side.AFTER);
        g.relink(e24, e5.getSource(), e23.getTarget(), e5, Side.AFTER, e23, Side.AFTER);
      }
    }
  }

  /**
   * Returns the sign of the in-circle determinant of d with respect to the circle through a, b and c.
   *
   * @param a First point of the circle.
   * @param b Second point of the circle.
   * @param c Third point of the circle.
   * @param d The point to test.
   *
   * @return 1, if the determinant is positive, 0 if it is zero, otherwise -1.
   */
  private static int inCircle(NodeInfo a, NodeInfo b, NodeInfo c, NodeInfo d) {
    // Coordinates are shifted so that a is the origin, which reduces the 4x4 determinant to a 3x3
    // one.
    double ax = a.getCenterX();
    double ay = a.getCenterY();

    double bx = b.getCenterX() - ax;
    double by = b.getCenterY() - ay;
    double bb = bx * bx + by * by;

    double cx = c.getCenterX() - ax;
    double cy = c.getCenterY() - ay;
    double cc = cx * cx + cy * cy;

    double u = cy * bb - by * cc;
    double v = bx * cc - cx * bb;
    double w = by * cx - bx * cy;

    double dx = d.getCenterX() - ax;
    double dy = d.getCenterY() - ay;

    // For a=(0,0), b=(1,0), c=(0,1), u=1, v=1 and w=-1. Then d=(0.5,0.5) gives 0.5 (inside),
    // d=(1,1) gives 0 (on the circle) and d=(2,2) gives -4.
    double det = u * dx + v * dy + w * (dx * dx + dy * dy);

    // The sign is taken without tolerance.
    if (det != 0) {
      return det > 0 ? 1 : -1;
    } else {
      return 0;
    }
  }

  /**
   * Builds the initial triangulation by connecting each further node to the nodes
   * of the hull that precede it.
   *
   * @param graph The graph to operate on.
   * @param nodes The sorted nodes.
   * @param edgeMap Maps each edge to its reverse twin edge.
   *
   * @return The last edge of the graph, or null if there are fewer than two nodes.
   */
  private static Edge createFirstEdge(SpringGraph graph, NodeInfo[] nodes,
          ValueMap2<Edge, Edge> edgeMap) {
    if (nodes.length < 2) {
      return null;
    }
    Graph g = graph.getGraph();
    NodeInfo n1 = nodes[0];
    NodeInfo n2 = nodes[1];
    // The first two nodes in sorted order are joined by a twin pair that starts the hull.
    Edge leftEdge = g.createEdge(n1.getNode(), n2.getNode(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    Edge rightEdge = g.createEdge(n2.getNode(), n1.getNode(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    edgeMap.put2(leftEdge, rightEdge);
    edgeMap.put2(rightEdge, leftEdge);

    NodeInfo previous = n2;
    for (int i = 2; i < nodes.length; i++) {
      // Nodes arrive in sorted order, so the new node lies beyond the hull built so far; the
      // search starts at the previous node.
      Edge vp = previous.getNode().lastEdge();
      NodeInfo current = nodes[i];
      previous = current;
      // advance while the new node lies right of the edge
      do {
        vp = nextOf(vp, edgeMap);
      } while (isRightOf(current, vp, graph));
      // connect the new node backwards along the hull
      do {
        Edge pred = prevOf(vp, edgeMap);
        // Inserting after pred keeps the edge order around pred's source, which nextOf and prevOf
        // treat as the cyclic order.
        Edge orig = g.createEdge(pred.getSource(), current.getNode(), pred, Side.AFTER, (Edge) null, Side.AFTER);
        Edge twin = g.createEdge(current.getNode(), pred.getSource(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        edgeMap.put2(orig, twin);
        edgeMap.put2(twin, orig);
        vp = pred;
      } while (isRightOf(current, vp, graph));
    }
    // This is the last edge created; with exactly two nodes it is rightEdge.
    return g.getEdges().last();
  }

  /**
   * Returns the twin of the edge that follows e at its source node,
   * wrapping around to the first edge of that node.
   *
   * @param e An Edge of the triangulation.
   * @param edgeMap Maps each edge to its reverse twin edge.
   *
   * @return The twin of the following edge.
   */
  private static Edge nextOf(Edge e, ValueMap2<Edge, Edge> edgeMap) {
    // The edge list of a node is treated as cyclic: past the last edge it wraps to the first.
    Edge sourceEdge = e.getNextEdge();
    if (sourceEdge == null) {
      sourceEdge = e.getSource().firstOutEdge();
    }
    return edgeMap.get2(sourceEdge);
  }

  /**
   * Returns the edge that precedes the twin of e at the twin's source node,
   * wrapping around to the last edge of that node.
   *
   * @param e An Edge of the triangulation.
   * @param edgeMap Maps each edge to its reverse twin edge.
   *
   * @return The preceding edge.
   */
  private static Edge prevOf(Edge e, ValueMap2<Edge, Edge> edgeMap) {
    // Steps to the twin, then to the cyclically previous edge at the twin's source, which is e's
    // target.
    Edge targetEdge = edgeMap.get2(e);
    Edge prevEdge = targetEdge.getPrevEdge();
    if (prevEdge == null) {
      prevEdge = targetEdge.getSource().lastEdge();
    }
    return prevEdge;
  }

  /**
   * Returns whether the orientation of the three node centers is positive.
   *
   * @param n1 First node.
   * @param n2 Second node.
   * @param n3 Third node.
   *
   * @return true, if the orientation is positive, otherwise false.
   */
  private static boolean isCounterClockwise(NodeInfo n1, NodeInfo n2, NodeInfo n3) {
    // Collinear centers give false.
    return LineGeometry.orientationSign(n1.getCenter(), n2.getCenter(), n3.getCenter()) > 0;
  }


  /**
   * Returns whether a node is "on the right" of an edge, that is, whether the orientation
   * of the node center and the centers of the edge's end nodes is positive.
   *
   * @param n The node to test.
   * @param e An edge of the triangulation.
   * @param graph The graph that holds the node information.
   *
   * @return true, if the node is on the "right" of the edge, otherwise false.
   */
  private static boolean isRightOf(NodeInfo n, Edge e, SpringGraph graph) {
    NodeInfo source = graph.getNode(e.getSource());
    NodeInfo target = graph.getNode(e.getTarget());
    // Only a strictly positive orientation counts as right; collinear counts as not right.
    return LineGeometry.orientationSign(n.getCenter(), source.getCenter(), target.getCenter()) > 0;
  }

  /**
   * Holds only static methods.
   */
  private HullBuilder() {
  }


}
