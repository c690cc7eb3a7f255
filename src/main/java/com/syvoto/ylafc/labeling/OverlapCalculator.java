/*
 * Computes overlap scores in the range 0..1 between label boxes and either other boxes or edge
 * segments. The code treats a Bounds as an oriented rectangle: getMinX/getMinY is an anchor
 * corner, getMaxX/getMaxY a unit up direction, plus width and height. When every box points along
 * an axis, it converts them to plain rectangles via computeBounds and uses simple interval
 * arithmetic. Otherwise it builds corner lists and clips edges with segmentIntersection. Results
 * pass through the static scratchBounds and scratchCorners buffers, so calls must not run
 * concurrently.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes overlap measures between oriented label {@link Bounds} and rectangles or edge segments.
 */
final class OverlapCalculator {

  private OverlapCalculator() {
  }

  private static final double TOLERANCE = 0.001;
  private static final double EPSILON = 1e-8;

  /**
   * Returns the larger of the two ratios (area of intersection / area of a rectangle) for a and b,
   * or 1 if one of them contains the other.
   *
   * @param a a rectangle
   * @param b a rectangle
   */
  static double overlapRatio(Bounds a, Bounds b) {
    if (isAxisAligned(a) && isAxisAligned(b)) {
      // a is copied into locals before computeBounds(b) runs because both share the one
      // scratchBounds instance.
      computeBounds(a);
      final double la = scratchBounds.left;
      final double ta = scratchBounds.top;
      final double wa = scratchBounds.width;
      final double ha = scratchBounds.height;
      computeBounds(b);
      return rectOverlapRatio(la, ta, wa, ha, scratchBounds.left, scratchBounds.top, scratchBounds.width, scratchBounds.height);
    }

    // Containment uses TOLERANCE so boxes that share an edge still count as nested.
    if (isContained(a, b, TOLERANCE) || isContained(b, a, TOLERANCE) || b.equals(a)) {
      return 1.0;
    }

    Point[] poly = intersectionPolygon(a, b);
    if (poly != null) {
      // Shoelace formula over the angle-sorted vertices; e.g. (0,0),(2,0),(2,1),(0,1) gives terms
      // 0+4+0+0 = 4 and an area of 2.
      double signedArea = 0.0;
      for (int i = 0; i < poly.length; i++) {
        int k = (i + 1) % poly.length;
        signedArea += (poly[i].x + poly[k].x) * (poly[k].y - poly[i].y);
      }
      double clipArea = Math.abs(0.5 * signedArea);
      // Taking the larger ratio means a small box mostly covered by a large one still scores high.
      return Math.max(clipArea / (a.getWidth() * a.getHeight()), clipArea / (b.getWidth() * b.getHeight()));
    } else {
      return 0.0;
    }
  }

  /**
   * Returns the overlap ratio of an oriented rectangle with an axis parallel rectangle.
   *
   * If the oriented rectangle does not intersect the axis parallel rectangle, then 0 is returned.
   * Otherwise, the area of the intersection is calculated and divided by the area of the smaller rectangle.
   */
  static double overlapRatioWithRect(Bounds rect, @Nonnull Rectangle r) {
    return overlapRatio(rect, new OrientedRectangle(r));
  }

  /**
   * E.g. a = (0,0,4,2) and b = (2,0,4,2): neither holds both corners of the other, so the overlap
   * is 2 × 2 = 4 and the result is max(4/8, 4/8) = 0.5.
   */
  private static double rectOverlapRatio(double ax, double ay, double aWidth, double aHeight, double bx, double by, double bWidth, double bHeight) {
    if (Geometry.containsPoint(ax, ay, aWidth, aHeight, bx, by) && Geometry.containsPoint(ax, ay, aWidth, aHeight, bx + bWidth, by + bHeight)
        || Geometry.containsPoint(bx, by, bWidth, bHeight, ax, ay) && Geometry.containsPoint(bx, by, bWidth, bHeight, ax + aWidth, ay + aHeight)
        || ax == bx && ay == by && aWidth == bWidth && aHeight == bHeight) {
      return 1.0;
    } else if (rectsIntersect(ax, ay, aWidth, aHeight, bx, by, bWidth, bHeight)) {
      final double minX = Math.max(ax, bx);
      final double minY = Math.max(ay, by);
      final double overlap = (Math.min(ax + aWidth, bx + bWidth) - minX) * (Math.min(ay + aHeight, by + bHeight) - minY);
      return Math.max(overlap / (aWidth * aHeight), overlap / (bWidth * bHeight));
    } else {
      return 0.0;
    }
  }

  private static boolean rectsIntersect(double ax, double ay, double aWidth, double aHeight, double bx, double by, double bWidth, double bHeight) {
    // The inequalities are strict, so rectangles that only touch along an edge do not intersect
    // and score 0.
    return ax + aWidth > bx && ay + aHeight > by && ax < bx + bWidth && ay < by + bHeight;
  }

  /**
   * Returns vertices of shape representing the intersection between a and b, or null if they don't intersect.
   * The returned points are sorted by their angle around the centroid, measured from the direction (0, -1).
   */
  private static Point[] intersectionPolygon(Bounds a, Bounds b) {
    double[] p1 = cornerCoordinates(a);
    double[] p2 = cornerCoordinates(b);
    NodeList<Point> points = new NodeList<>();
    // i runs over 0, 2, 4, 6, the x index of each corner, and % 8 wraps the last corner back to
    // the first to close the fourth edge.
    for (int i = 0; i < 7; i += 2) {
      final double ax = p1[i];
      final double ay = p1[i + 1];
      final double bx = p1[(i + 2) % 8];
      final double by = p1[(i + 3) % 8];
      for (int j = 0; j < 7; j += 2) {
        Point s = segmentIntersection(ax, ay, bx, by, p2[j], p2[j + 1], p2[(j + 2) % 8], p2[(j + 3) % 8]);
        if (s != null) {
          points.add(s);
        }
      }
    }
    // segmentIntersection ignores hits at segment endpoints, so corners lying inside the other box
    // are added here explicitly.
    for (int j = 0; j < 7; j += 2) {
      if (Geometry.containsPoint(a, new Point(p2[j], p2[j + 1]), TOLERANCE)) {
        points.add(new Point(p2[j], p2[j + 1]));
      }
      if (Geometry.containsPoint(b, new Point(p1[j], p1[j + 1]), TOLERANCE)) {
        points.add(new Point(p1[j], p1[j + 1]));
      }
    }

    if (points.size == 0) {
      return null;
    }

    // now, sort points by their angle around the centroid
    Point[] u = CollectionUtils2.toArray(Point.class, points);
    Point c = centroid(u);

    // The comparator measures the direction from each point to the centroid: acos gives 0..π
    // against (0,-1), and isLeftTurn flips the right half to 2π minus that angle. This yields a
    // cyclic order, which the shoelace sum needs.
    Collections2.sort(u, (p1_, p2_) -> {
      double p1_dx = c.x - p1_.x;
      double p1_dy = c.y - p1_.y;
      double p2_dx = c.x - p2_.x;
      double p2_dy = c.y - p2_.y;
      double cosA = -p1_dy / Math.sqrt(p1_dx * p1_dx + p1_dy * p1_dy);
      double cosB = -p2_dy / Math.sqrt(p2_dx * p2_dx + p2_dy * p2_dy);
      double angleA = Math.acos(cosA);
      double angleB = Math.acos(cosB);
      double ut_x = 0;
      double ut_y = -1;
      if (!isLeftTurn(ut_x, ut_y, p1_dx, p1_dy)) {
        angleA = 2 * Math.PI - angleA;
      }
      if (!isLeftTurn(ut_x, ut_y, p2_dx, p2_dy)) {
        angleB = 2 * Math.PI - angleB;
      }
      return Comparators.compareDoubles(angleA, angleB);
    });

    return u;
  }

  /** Whether every corner of inner lies in outer (grown by the tolerance). */
  private static boolean isContained(Bounds inner, Bounds outer, double tolerance) {
    // Checking the four corners is enough because both shapes are convex rectangles.
    for (Point p : Geometry.corners(inner)) {
      if (!Geometry.containsPoint(outer, p, tolerance)) {
        return false;
      }
    }
    return true;
  }

  /** The four corners of the box as x,y pairs in 8 doubles. */
  private static double[] cornerCoordinates(Bounds b) {
    Point[] corners = Geometry.corners(b);
    double[] result = new double[2 * corners.length];
    for (int i = 0; i < corners.length; i++) {
      result[2 * i] = corners[i].x;
      result[2 * i + 1] = corners[i].y;
    }
    return result;
  }

  @Nonnull
  private static Point centroid(Point[] u) {
    double cx = 0;
    double cy = 0;
    for (int i = 0; i < u.length; i++) {
      cx += u[i].x;
      cy += u[i].y;
    }
    cx /= u.length;
    cy /= u.length;
    return new Point(cx, cy);
  }

  /**
   * Sign of the 2D cross product; e.g. (0,-1) against (1,0) gives 0·0 − (−1)·1 = 1, a left turn.
   */
  public static boolean isLeftTurn(double ax, double ay, double bx, double by) {
    return ax * by - ay * bx > 0;
  }

  static double overlapRatioWithEdge(Bounds rect, Segment seg) {
    if (isAxisAligned(rect)) {
      computeBounds(rect);
      return overlapRatioRects(scratchBounds.left, scratchBounds.top, scratchBounds.width, scratchBounds.height, seg.getStart().x, seg.getStart().y, seg.getEnd().x, seg.getEnd().y);
    }

    // A segment that misses the box entirely, within TOLERANCE, scores 0 before any clipping work.
    if (!Geometry.intersectsSegment(rect, seg, TOLERANCE)) {
      return 0.0;
    }

    final double w = rect.getWidth();
    final double h = rect.getHeight();
    if (w == 0 && h == 0) {
      return 1.0;
    }

    final Point c = OrientedRectangles.center(rect);
    // The distance from the centre to the anchor corner is half the diagonal; it normalises r2
    // below.
    final double cd = distance(c, OrientedRectangles.location(rect));
    final double diag = Math.sqrt(w * w + h * h);

    Point ss = seg.getStart();
    Point se = seg.getEnd();
    fillCorners(rect, scratchCorners);
    Point[] poly = clipPolygon(scratchCorners, ss.x, ss.y, se.x, se.y);
    // No edge crossing means the segment lies inside, so its full length counts. One crossing
    // means one endpoint is inside, and the covered part runs from that endpoint to the crossing.
    // Otherwise the part between the two crossings counts.
    if (poly == null) {
      ss = seg.getStart();
      se = seg.getEnd();
    } else if (poly.length == 1) {
      ss = Geometry.containsPoint(rect, ss, TOLERANCE) ? seg.getStart() : seg.getEnd();
      se = poly[0];
    } else {
      ss = poly[0];
      se = poly[1];
    }
    // w2 is the covered length as a fraction of the diagonal; e.g. w = 6, h = 8 gives diag = 10
    // and cd = 5, so a 5-long covered piece gives w2 = 0.5, and with r2 = 0 the score is (3·1 +
    // 0.5)/4 = 0.875.
    final double w2 = (distance(ss, se) / diag) * 1;
    final double r2 = c.ratioOnSegment(ss, se);

    // the centre term is weighted three times as much as the covered length
    return (3 * (1 - r2 / cd) + 1 * w2) / 4;
  }

  /**
   * Corners are the anchor, anchor + h·u, anchor + h·u + w·(−uy, ux), and anchor + w·(−uy, ux),
   * where u is the up vector. E.g. anchor (0,0), u = (0,−1), w = 4, h = 2 gives (0,0), (0,−2),
   * (4,−2), (4,0).
   */
  private static void fillCorners(Bounds b, double[] corners) {
    final double px = b.getMaxX();
    final double py = b.getMaxY();
    final double h = b.getHeight();
    final double w = b.getWidth();
    final double tx = b.getMinX();
    final double ty = b.getMinY();

    final double ec1x = tx + px * h;
    final double ec1y = ty + py * h;
    final double c2x = tx + px * h - py * w;
    final double c2y = ty + py * h + px * w;
    final double ec2x = tx - py * w;
    final double ec2y = ty + px * w;

    corners[0] = tx;
    corners[1] = ty;
    corners[2] = ec1x;
    corners[3] = ec1y;
    corners[4] = c2x;
    corners[5] = c2y;
    corners[6] = ec2x;
    corners[7] = ec2y;
  }

  /**
   * Corners go in edge order around the rectangle, so each consecutive pair, with wrap-around, is
   * one side, as clipPolygon requires.
   */
  private static void fillRectCorners(double tx, double ty, double w, double h, double[] corners) {
    final double c1x = tx;
    final double c1y = ty;
    final double c2x = tx;
    final double c2y = ty + h;
    final double c3x = tx + w;
    final double c3y = ty + h;
    final double c4x = tx + w;
    final double c4y = ty;

    corners[0] = c1x;
    corners[1] = c1y;
    corners[2] = c2x;
    corners[3] = c2y;
    corners[4] = c3x;
    corners[5] = c3y;
    corners[6] = c4x;
    corners[7] = c4y;
  }

  /**
   * Axis-parallel counterpart of overlapRatioWithEdge, using the same 3:1 blend of centre term and
   * covered length.
   */
  private static double overlapRatioRects(double tx, double ty, double w, double h, double ssx, double ssy, double sex, double sey) {
    if (!Segment.intersectsRectangle(tx, ty, tx + w, ty + h, ssx, ssy, sex, sey)) {
      return 0.0;
    }

    if (h == 0 && w == 0) {
      return 1.0;
    }

    final double dcx = tx + w * .5;
    final double dcy = ty + h * .5;
    final double cd = distance(new Point(dcx, dcy), new Point(tx, ty));
    final double diag = Math.sqrt(w * w + h * h);

    Point ss;
    Point se;
    fillRectCorners(tx, ty, w, h, scratchCorners);
    Point[] poly = clipPolygon(scratchCorners, ssx, ssy, sex, sey);
    if (poly == null) {
      ss = new Point(ssx, ssy);
      se = new Point(sex, sey);
    } else if (poly.length == 1) {
      ss = Geometry.containsPoint(tx, ty, w, h, ssx, ssy) ? new Point(ssx, ssy) : new Point(sex, sey);
      se = poly[0];
    } else {
      ss = poly[0];
      se = poly[1];
    }
    final double w2 = (distance(ss, se) / diag) * 1;
    final Point c = new Point(dcx, dcy);
    final double r2 = c.ratioOnSegment(ss, se);

    // the centre term is weighted three times as much as the covered length
    return (3 * (1 - r2 / cd) + 1 * w2) / 4;
  }

  /**
   * Eight doubles hold four x,y corners; each fill is consumed at once by clipPolygon within the
   * same call.
   */
  private static final double[] scratchCorners = new double[4 * 2];

  private static double distance(@Nonnull Point a, @Nonnull Point b) {
    final Point diffs = Point.difference(a, b);
    return Math.sqrt(diffs.x * diffs.x + diffs.y * diffs.y);
  }

  /**
   * Walks the corner list edge by edge and collects at most two points where the segment enters or
   * leaves. It stops at two because a line meets a convex polygon in no more than two boundary
   * points. It returns null when none are found.
   */
  private static Point[] clipPolygon(double[] p1, double ssx, double ssy, double sex, double sey) {
    NodeList<Point> points = new NodeList<>();
    for (int i = 0; i < p1.length; i += 2) {
      final double ax = p1[i];
      final double ay = p1[i + 1];
      final int k = (i + 2) % p1.length;
      Point s = segmentIntersection(ax, ay, p1[k], p1[k + 1], ssx, ssy, sex, sey);
      if (s != null) {
        points.add(s);
      } else {
        // a corner counts as hit if the segment passes through a small box around it
        final double angleTol = 0.01;
        if (Segment.intersectsRectangle(ax - angleTol, ay - angleTol, ax - angleTol + 2 * angleTol, ay - angleTol + 2 * angleTol, ssx, ssy, sex, sey)) {
          points.add(new Point(ax, ay));
        }
      }

      if (points.size() == 2) {
        break;
      }
    }
    if (points.size == 0) {
      return null;
    } else {
      // The placeholder points from fill are all overwritten by the copy loop below.
      Point[] poly = ArrayUtil.fill(new Point[points.size()], new Point());
      int i = 0;
      for (Point po : points) {
        poly[i++] = po;
      }
      return poly;
    }
  }

  @Nullable
  private static Point segmentIntersection(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
    boolean aVert = Math.abs(ax - bx) < EPSILON;
    boolean cVert = Math.abs(cx - dx) < EPSILON;
    // If cd is vertical, the two segments are swapped so that only ab can be vertical in the
    // branch below. Two vertical segments then fail the isStrictlyBetween test and return null.
    if (cVert) {
      double t = ax;
      ax = cx;
      cx = t;
      t = ay;
      ay = cy;
      cy = t;
      t = bx;
      bx = dx;
      dx = t;
      t = by;
      by = dy;
      dy = t;
    }
    if (cVert || aVert) {
      if (!isStrictlyBetween(cx, dx, ax)) {
        return null;
      }
      double dcBase = slope(cx, cy, dx, dy);
      if (Double.isInfinite(dcBase) || Double.isNaN(dcBase)) {
        return null;
      }
      double dcIntercept = yIntercept(cx, cy, dx, dcBase);
      if (Double.isInfinite(dcIntercept) || Double.isNaN(dcIntercept)) {
        return null;
      }

      // y is cd's line evaluated at ab's constant x, and it must lie strictly inside ab's y span.
      final double y = dcIntercept + dcBase * ax;
      if (!isBetweenExclusive(ay, by, y)) {
        return null;
      }

      Point intersy = new Point(ax, y);

      return intersy;
    } else {
      double abBase = slope(ax, ay, bx, by);
      double cdBase = slope(cx, cy, dx, dy);
      // Equal slopes mean the segments are parallel or collinear, and no single point is reported.
      if (abBase == cdBase) {
        return null;
      }
      double abIntercept = yIntercept(ax, ay, bx, abBase);
      double cdIntercept = yIntercept(cx, cy, dx, cdBase);

      // Solves abBase·x + abIntercept = cdBase·x + cdIntercept; e.g. (0,0)-(2,2) and (0,2)-(2,0)
      // have slopes 1 and −1 and intercepts 0 and 2, so x = 2/2 = 1 and the point is (1,1).
      double x = (cdIntercept - abIntercept) / (abBase - cdBase);

      if (!isStrictlyBetween(ax, bx, x) || !isStrictlyBetween(cx, dx, x)) {
        return null;
      }

      return new Point(x, x * abBase + abIntercept);
    }
  }

  /**
   * Mutable holder for an axis-parallel left/top/width/height; it is only used as the shared
   * scratchBounds.
   */
  private static final class AxisBounds {
    double left;
    double top;
    double width;
    double height;

    public AxisBounds(double left, double top, double width, double height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Shared by every call and overwritten by each computeBounds, so a caller must read its fields
   * before the next computeBounds.
   */
  private static final AxisBounds scratchBounds = new AxisBounds(0, 0, 0, 0);

  // Stores the left, top, width and height of an axis-aligned oriented rectangle in scratchBounds.
  private static void computeBounds(Bounds r) {
    // Each branch matches one of the four axis directions tested by isAxisAligned. For any other
    // direction scratchBounds keeps its old values, so callers check isAxisAligned first. E.g. up
    // (0,−1), anchor (0,0), w = 4, h = 2 gives left 0, top −2.
    if (r.getMaxX() == 0 && r.getMaxY() == -1) {
      scratchBounds.left = r.getMinX();
      scratchBounds.top = r.getMinY() - r.getHeight();
      scratchBounds.height = r.getHeight();
      scratchBounds.width = r.getWidth();
    }
    if (r.getMaxX() == 0 && r.getMaxY() == 1) {
      scratchBounds.left = r.getMinX() - r.getWidth();
      scratchBounds.top = r.getMinY();
      scratchBounds.height = r.getHeight();
      scratchBounds.width = r.getWidth();
    }
    // Sideways directions rotate the box a quarter turn, so width and height are swapped.
    if (r.getMaxX() == 1 && r.getMaxY() == 0) {
      scratchBounds.left = r.getMinX();
      scratchBounds.top = r.getMinY();
      scratchBounds.height = r.getWidth();
      scratchBounds.width = r.getHeight();
    }
    if (r.getMaxX() == -1 && r.getMaxY() == 0) {
      scratchBounds.left = r.getMinX() - r.getHeight();
      scratchBounds.top = r.getMinY() - r.getWidth();
      scratchBounds.height = r.getWidth();
      scratchBounds.width = r.getHeight();
    }
  }

  private static boolean isAxisAligned(Bounds r) {
    return (r.getMaxX() == 0 && r.getMaxY() == -1)
           || (r.getMaxX() == 0 && r.getMaxY() == 1)
           || (r.getMaxX() == -1 && r.getMaxY() == 0)
           || (r.getMaxX() == 1 && r.getMaxY() == 0);
  }

  /**
   * Both bounds may come in either order, and points within EPSILON of an end are excluded; e.g.
   * (0, 1, 1e−9) is false.
   */
  private static boolean isStrictlyBetween(double alow, double ahigh, double x) {
    if (alow < ahigh) {
      return x > alow + EPSILON && x < ahigh - EPSILON;
    } else {
      return x > ahigh + EPSILON && x < alow - EPSILON;
    }
  }

  private static boolean isBetweenExclusive(double ylow, double yhigh, double y) {
    if (ylow < yhigh) {
      return y > ylow + EPSILON && y < yhigh - EPSILON;
    } else {
      return y > yhigh + EPSILON && y < ylow - EPSILON;
    }
  }

  /**
   * Vertical input returns ±Double.MAX_VALUE instead of dividing by zero.
   */
  private static double slope(double x1, double y1, double x2, double y2) {
    if (x1 == x2) {
      if (y1 < y2) {
        return Double.MAX_VALUE;
      } else {
        return -Double.MAX_VALUE;
      }
    }

    return (y2 - y1) / (x2 - x1);
  }

  /**
   * A vertical line has no y-intercept, which is signalled with NaN.
   */
  private static double yIntercept(double x1, double y1, double x2, double slope) {
    if (x1 == x2) {
      return Double.NaN;
    }

    return y1 - (x1 * slope);
  }
}
