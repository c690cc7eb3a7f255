package com.syvoto.ylafc.routing;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Tells on which side of a polygon a point lies, with the exact predicates of a kernel. The
 * polygon is given by its corners; when closed, the last corner is joined to the first.
 * {@link #evaluate} gives 1 for a point inside (non-zero winding number), -1 outside and 0 on
 * the boundary.
 */
final class SideEvaluator {
  @Nonnull
  private final Point[] corners;
  private final boolean closed;
  @Nonnull
  private final GeometryKernel kernel;

  SideEvaluator(@Nonnull Point[] corners, boolean closed, @Nonnull GeometryKernel kernel) {
    this.corners = corners;
    this.closed = closed;
    this.kernel = kernel;
  }

  int evaluate(@Nonnull Point p) {
    Comparator<Point> byY = kernel.getPointYComparator();
    Comparator<Point> byX = kernel.getPointXComparator();
    int n = corners.length;
    int edges = closed ? n : n - 1;
    int winding = 0;
    for (int i = 0; i < edges; i++) {
      Point a = corners[i];
      Point b = corners[(i + 1) % n];
      int side = kernel.orientation(a, b, p);
      if (side == 0 && between(byX, a, b, p) && between(byY, a, b, p)) {
        return 0;
      }
      if (byY.compare(a, p) <= 0) {
        if (byY.compare(b, p) > 0 && side > 0) {
          winding++;
        }
      } else if (byY.compare(b, p) <= 0 && side < 0) {
        winding--;
      }
    }
    return winding != 0 ? 1 : -1;
  }

  private static boolean between(Comparator<Point> order, Point a, Point b, Point p) {
    return order.compare(a, p) <= 0 && order.compare(p, b) <= 0
        || order.compare(b, p) <= 0 && order.compare(p, a) <= 0;
  }
}
