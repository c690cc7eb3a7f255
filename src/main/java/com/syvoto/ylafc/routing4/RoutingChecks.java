package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;

/**
 * Tests on the current routes of edges.
 */
final class RoutingChecks {
  /**
   * Precision of the coordinate comparisons.
   */
  private static final double EPSILON = 1e-6;

  private RoutingChecks() {
  }

  /**
   * True if the edge's current route is orthogonal as a whole: it has at least one segment of
   * length, and each of its segments is horizontal or vertical (or has no length), so the route can
   * be taken over as one piece.
   */
  static boolean isSimple(Edge edge, Graph graph) {
    Point[] points = EdgePaths.toPointArray(edge);
    boolean hasLength = false;
    for (int i = 0; i + 1 < points.length; i++) {
      double dx = Math.abs(points[i + 1].x - points[i].x);
      double dy = Math.abs(points[i + 1].y - points[i].y);
      if (dx > EPSILON && dy > EPSILON) {
        return false;
      }
      hasLength |= dx > EPSILON || dy > EPSILON;
    }
    return hasLength;
  }
}
