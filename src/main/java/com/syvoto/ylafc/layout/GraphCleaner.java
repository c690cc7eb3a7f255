package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Tidies the edge paths of a laid out graph: bends that repeat the point before them and bends on
 * the straight line between their neighbours are removed. End points are kept.
 */
public class GraphCleaner {

  private static final double EPSILON = 1.0E-6;

  /** Removes the redundant bends of every edge of the graph. */
  public void clean(@Nonnull Graph graph) {
    for (Edge edge : graph.getEdges()) {
      if (edge.bendCount() == 0) {
        continue;
      }
      Point[] path = edge.getPath();
      List<Point> kept = new ArrayList<>(path.length);
      kept.add(path[0]);
      for (int i = 1; i < path.length - 1; i++) {
        Point last = kept.get(kept.size() - 1);
        Point p = path[i];
        Point next = path[i + 1];
        if (same(last, p) || collinear(last, p, next)) {
          continue;
        }
        kept.add(p);
      }
      kept.add(path[path.length - 1]);
      if (kept.size() < path.length) {
        edge.setPath(kept.toArray(new Point[0]));
      }
    }
  }

  private static boolean same(Point a, Point b) {
    return Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON;
  }

  // b lies on the segment from a to c
  private static boolean collinear(Point a, Point b, Point c) {
    double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    double length = Math.hypot(c.x - a.x, c.y - a.y);
    if (length < EPSILON) {
      // the path turns back at b
      return same(a, b);
    }
    if (Math.abs(cross) > EPSILON * Math.max(1.0, length)) {
      return false;
    }
    double dot = (b.x - a.x) * (c.x - a.x) + (b.y - a.y) * (c.y - a.y);
    return dot >= -EPSILON && dot <= length * length + EPSILON;
  }
}
