package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for line calculations and intersections.
 */
public final class LineGeometry {
  /**
   * Outcode bits describing where a point lies relative to a rectangle.
   */
  private static final byte OUTCODE_LEFT = 0x01;
  /**
   * Bits combine, so a point left of and below the rectangle gets LEFT|BOTTOM = 0x05. BOTTOM means
   * y is below rectMinY and TOP means y is above rectMaxY.
   */
  private static final byte OUTCODE_RIGHT = 0x02;
  private static final byte OUTCODE_BOTTOM = 0x04;
  private static final byte OUTCODE_TOP = 0x08;

  private LineGeometry() {
    //private constructor for utility class
  }

  /**
   * Returns the intersection parameter of the ray 'rayPoint->through' and the line segment
   * starting at 'a' with direction 'b'. The smaller the returned value is, the earlier in the ray
   * the segment is intersected. There is intersection iff the returned value lies in [0..infinity[.
   */
  public static double intersectionParameter(@Nonnull Point rayPoint, @Nonnull Point through, @Nonnull Point a, @Nonnull Point b) {
    return rayParameter(rayPoint.x, rayPoint.y, through.x, through.y, a.x, a.y, b.x, b.y);
  }

  /**
   * Computes the ray parameter of the intersection of the ray from (xx, xxy) through (xdx, xdy)
   * with the segment starting at (ax, ay) with direction (bx, by), or positive infinity if there is none.
   */
  static double rayParameter(double xx, double xxy, double xdx, double xdy, double ax, double ay, double bx, double by) {
    double dxx = xdx - xx;
    double dxy = xdy - xxy;

    // This is the cross product of the ray direction with (bx, by). It is zero when they are
    // parallel or either has length zero, and then no division happens.
    double denominator = by * dxx - bx * dxy;
    // a zero denominator means the line is parallel to the ray
    if (denominator != 0D) {
      // Calculate segment value
      double v = (dxx * (xxy - ay) - dxy * (xx - ax)) / denominator;
      // Is intersection with segment ?
      if ((v >= 0d) && (v <= 1d)) {
        // Calculate ray value
        double w = (bx * (xxy - ay) - by * (xx - ax)) / denominator;
        // Is intersection with ray ?
        if (w >= 0d) {
          return w;
        }
      }
    }

    // No intersection
    return Double.POSITIVE_INFINITY;
  }

  /**
   * Determines the intersection of the lines through the two given point pairs (aa-ab and ba-bb).
   *
   * @return The intersection point or {@code null} if the lines are parallel.
   */
  @Nullable
  public static Point lineIntersection(@Nonnull Point aa, @Nonnull Point ab, @Nonnull Point ba, @Nonnull Point bb) {
    // (d1x, d1y) is a normal of the first line, so every point X on it satisfies d1·X = p1; the
    // second line likewise uses d2 and p2.
    final double d1x = ab.y - aa.y;
    final double d1y = aa.x - ab.x;
    final double d2x = bb.y - ba.y;
    final double d2y = ba.x - bb.x;

    // Calculate the denominator and check if the lines are parallel
    final double denominator = d1x * d2y - d2x * d1y;
    // Zero for parallel or coincident lines, and also when either pair holds two equal points.
    if (denominator == 0.0) {
      return null;
    }

    final double p1 = d1x * aa.x + d1y * aa.y;
    final double p2 = d2x * ba.x + d2y * ba.y;
    // Cramer's rule on the two normal equations. For (0,0)-(2,2) and (0,2)-(2,0): denominator -8,
    // p1 0, p2 -4, giving (1,1).
    return new Point((d2y * p1 - d1y * p2) / denominator, (d1x * p2 - d2x * p1) / denominator);
  }

  /**
   * Determines whether the two given line segments (aa-ab and ba-bb) intersect.
   */
  public static boolean segmentsIntersect(@Nonnull Point aa, @Nonnull Point ab, @Nonnull Point ba, @Nonnull Point bb) {
    return segmentsIntersectCoords(aa.x, aa.y, ab.x, ab.y, ba.x, ba.y, bb.x, bb.y);
  }

  /**
   * Determines whether the two given line segments (aa-ab and ba-bb) intersect.
   */
  @Deprecated
  @ApiMarker
  public static boolean segmentsIntersectCoords(double aax, double aay, double abx, double aby, double bax, double bay, double bbx, double bby) {
    // The endpoints of each segment must lie on opposite sides of the other segment or touch it. A
    // product of 0 counts, so touching at an endpoint and collinear overlap both intersect.
    return orientation(aax, aay, abx, aby, bax, bay) * orientation(aax, aay, abx, aby, bbx, bby) <= 0
        && orientation(bax, bay, bbx, bby, aax, aay) * orientation(bax, bay, bbx, bby, abx, aby) <= 0;
  }

  /**
   * Computes the orientation of point C relative to the segment A-B.
   * The result is 1, 0 or -1.
   */
  private static int orientation(double pAx, double pAy, double pBx, double pBy, double pCx, double pCy) {
    double bax = pBx - pAx;
    double bay = pBy - pAy;
    double cax = pCx - pAx;
    double cay = pCy - pAy;
    double det = cax * bay - cay * bax;
    // For collinear points the result comes from position along A-B: -1 before A, 0 from A to B
    // inclusive, 1 beyond B. With A=(0,0), B=(2,0): C=(1,0) gives 0 and C=(3,0) gives 1, so
    // disjoint collinear segments yield a product of 1.
    if (det == 0.0) {
      det = cax * bax + cay * bay;
      if (det > 0) {
        det = (cax - bax) * bax + (cay - bay) * bay;
        if (det < 0) {
          det = 0;
        }
      }
    }
    return det < 0 ? -1 : (det > 0 ? 1 : 0);
  }

  /**
   * Determines whether the line from (x1, y1) to (x2, y2) touches the given rectangle.
   */
  static boolean lineIntersectsRect(double rectMinX, double rectMinY, double rectMaxX, double rectMaxY,
                                    double x1, double y1, double x2, double y2) {
    byte out1, out2;
    // Check line endpoints
    if ((out1 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x1, y1)) == 0) {
      return true;
    }
    if ((out2 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x2, y2)) == 0) {
      return true;
    }

    // Only the first endpoint is moved, so out2, computed once, stays valid.
    while (out1 != 0) {
      // This test runs before the division below. If x2 equals x1 while out1 has LEFT or RIGHT,
      // both endpoints share that bit and the method returns here, so the divisor is never zero;
      // the same holds for y.
      if ((out1 & out2) != 0) {
        return false;
      }
      if ((out1 & (OUTCODE_LEFT | OUTCODE_RIGHT)) != 0) {
        double x = rectMinX;
        if ((out1 & OUTCODE_RIGHT) != 0) {
          x = rectMaxX;
        }
        y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
        x1 = x;
      } else {
        double y = rectMinY;
        if ((out1 & OUTCODE_TOP) != 0) {
          y = rectMaxY;
        }
        x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
        y1 = y;
      }
      out1 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x1, y1);
    }
    return true;
  }

  /**
   * Clips the given line against the given rectangle.  In case of an intersection, either
   * the start or the end of the line is returned, whichever has been clipped.  In other words,
   * an intersection of the line and the rectangle is defined by the returned point combined
   * with the outside point of the line supplied in the parameters.
   *
   * @param rect the rectangle in which the line is to be clipped.
   * @param x1   the x coordinate of the start point of the line.
   * @param y1   the y coordinate of the start point of the line.
   * @param x2   the x coordinate of the end point of the line.
   * @param y2   the y coordinate of the end point of the line.
   * @return the closest intersection in case there is an intersection.  {@code null} otherwise.
   */
  @Nullable
  static Point clipLineToRect(@Nonnull Rectangle rect, double x1, double y1, double x2, double y2) {
    double rectMinX = rect.x;
    double rectMinY = rect.y;
    double rectMaxX = rect.x + rect.width;
    double rectMaxY = rect.y + rect.height;

    byte out1, out2;

    out1 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x1, y1);
    out2 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x2, y2);
    boolean inside1 = false;
    boolean inside2 = false;

    // limits the number of clipping steps
    int i = 10;

    // Endpoint 1 is clipped until it is inside, then endpoint 2. The loop stops once both codes
    // are zero or share a bit, or after 10 steps, which yields null.
    while (!outcodesCompatible(out1, out2) && i > 0) {
      i--;
      if (out1 != 0) {
        // x1,y1 outside -> line(x1,y1-x2,y2) intersect rect(x1,y1)
        if ((out1 & (OUTCODE_LEFT | OUTCODE_RIGHT)) != 0) {
          double x = rectMinX;
          if ((out1 & OUTCODE_RIGHT) != 0) {
            x = rectMaxX;
          }
          y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
          x1 = x;
        } else {
          double y = rectMinY;
          if ((out1 & OUTCODE_TOP) != 0) {
            y = rectMaxY;
          }
          x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
          y1 = y;
        }
        inside1 = true;
        out1 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x1, y1);
      } else {
        // x2,y2 outside -> line(x1,y1-x2,y2) intersect rect(x2,y2)
        if ((out2 & (OUTCODE_LEFT | OUTCODE_RIGHT)) != 0) {
          double x = rectMinX;
          if ((out2 & OUTCODE_RIGHT) != 0) {
            x = rectMaxX;
          }
          y2 = y2 + (x - x2) * (y2 - y1) / (x2 - x1);
          x2 = x;
        } else {
          double y = rectMinY;
          if ((out2 & OUTCODE_TOP) != 0) {
            y = rectMaxY;
          }
          x2 = x2 + (y - y2) * (x2 - x1) / (y2 - y1);
          y2 = y;
        }
        inside2 = true;
        out2 = OutCode(rectMinX, rectMinY, rectMaxX, rectMaxY, x2, y2);
      }
    }
    if (i == 0) {
      return null;
    }
    if (bitsOverlap(out1, out2)) {
      return null;
    }
    // Reaching here with neither flag set means both endpoints started inside, so no boundary is
    // crossed.
    if (!inside1 && !inside2) {
      return null;
    }
    // When both endpoints were clipped, the clipped start is returned.
    if (inside1) {
      return new Point(x1, y1);
    }
    return new Point(x2, y2);
  }

  /**
   * This composes the out code for the given point.
   */
  static byte OutCode(double rectMinX, double rectMinY, double rectMaxX, double rectMaxY,
                      double x, double y) {
    // Comparisons are strict, so points on the border get 0, and a NaN coordinate also gets 0.
    byte out = 0;
    if (x < rectMinX) {
      out = OUTCODE_LEFT;
    } else if (x > rectMaxX) {
      out = OUTCODE_RIGHT;
    }
    if (y < rectMinY) {
      out |= OUTCODE_BOTTOM;
    } else if (y > rectMaxY) {
      out |= OUTCODE_TOP;
    }
    return out;
  }

  /**
   * @return true if there is any common bit in both outcodes.  Which essentially means they are
   * at least in a common zone such as TOP.  Or if they're both zero which essentially means
   * they are both inside the rectangle.
   */
  private static boolean outcodesCompatible(int out1, int out2) {
    return bitsOverlap(out1, out2) || bothZero(out1, out2);
  }

  /**
   * @return true if there is any common bit in both outcodes.  Which essentially means they are
   * at least in a common zone such as TOP.
   */
  private static boolean bitsOverlap(int out1, int out2) {
    return (out1 & out2) != 0;
  }

  /**
   * @return true if both outcodes are both zero.  Which means they are both inside the rectangle.
   */
  private static boolean bothZero(int out1, int out2) {
    return (out1 | out2) == 0;
  }

  /**
   * Scales x by height/width so the ellipse becomes a circle of radius height/2 around its center,
   * intersects the line through both points with it, then scales back. Empty bounds give null.
   */
  @Nullable
  public static Point ellipseIntersection(@Nonnull Rectangle bounds,
                                          @Nonnull Point segmentStart,
                                          @Nonnull Point segmentEnd) {
    if (bounds.isNonNegativeSize()) {
      return null;
    }

    final double sdx = segmentEnd.x - segmentStart.x;
    final double sdy = segmentEnd.y - segmentStart.y;
    final double ex = segmentStart.x - bounds.getCenterX();
    final double ey = segmentStart.y - bounds.getCenterY();

    // scale everything along x
    final double dd = bounds.height / bounds.width;
    final double ex2 = ex * dd;
    final double sdx2 = sdx * dd;
    final double ey2 = ex2 + sdx2;
    final double sdy2 = ey + sdy;
    final double rx = bounds.height * 0.5;

    // a is the squared scaled direction length, and b is the cross product of start and end
    // relative to the center. c = r²·a − b² is positive only when the line passes closer than r to
    // the center. A zero-length segment gives a = 0 and c = 0, so nothing is divided by zero.
    final double a = sdx2 * sdx2 + sdy * sdy;
    final double b = ex2 * sdy2 - ey2 * ey;
    final double c = rx * rx * a - b * b;

    // A tangent line (c == 0) also gives null.
    if (c > 0) {
      // there is an intersection
      final double sqrtC = Math.sqrt(c);
      // Adding sqrtC moves from the foot of the perpendicular toward segmentEnd, so the
      // intersection farther along the start-to-end direction is chosen. It may lie beyond either
      // endpoint. ly3 holds the x offset and lx3 the y offset. For bounds (0,0,4,2) and a segment
      // from (2,1) to (6,1): a=4, b=0, c=4, result (4,1).
      final double ly3 = (b * sdy + sdx2 * sqrtC) / a;
      final double lx3 = (-b * sdx2 + sdy * sqrtC) / a;

      // undo x-stretching
      final double x4 = bounds.getCenterX() + ly3 / dd;
      // rx + bounds.y is the vertical middle of bounds.
      final double y4 = rx + bounds.y + lx3;

      return new Point(x4, y4);
    } else {
      return null;
    }
  }


  /**
   * Computes whether a point is inside an ellipse
   */
  public static boolean isPointInEllipse(@Nonnull Rectangle bounds, @Nonnull Point p, double distance) {
    if (bounds.isNonNegativeSize()) {
      return false;
    }

    // simple way
    if (bounds.width == bounds.height) {
      double radius = bounds.width / 2 + distance;
      Point v = Point.subtract(p, bounds.getCenter());
      return v.x * v.x + v.y * v.y < radius * radius;
    }

    if (distance != 0) {
      bounds = bounds.expand(distance);
    }
    final double ecx = bounds.getCenterX();
    final double ecy = bounds.getCenterY();
    final double x = Math.max(Math.abs(p.x - ecx), 0);
    final double y = Math.max(Math.abs(p.y - ecy), 0);

    // simple rejects
    if (x > bounds.width / 2) {
      return false;
    } // too far left (or right)
    if (y > bounds.height / 2) {
      return false;
    } // too far up (or down)

    // Simple inside-accept
    if (x + y < Math.min(bounds.width, bounds.height) * 0.5) {
      return true;
    } // inside the ellipse

    // scale, so we have a radius (or we should transform the ellipse...)
    double length = (bounds.width / bounds.height) * y;
    double b = bounds.width * 0.5;
    return x * x + length * length < b * b;
  }

  /**
   * Returns the orientation of the three given points in space.
   */
  @Deprecated
  @ApiMarker
  public static int orientationSign(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c) {
    final double det = (c.x - a.x) * (b.y - a.y) - (c.y - a.y) * (b.x - a.x);
    // The sign is inverted relative to det: a=(0,0), b=(1,0), c=(1,1) gives det -1 and returns 1,
    // a left turn with y pointing up.
    return det < 0.0d ? 1 : det > 0.0d ? -1 : 0;
  }

  /**
   * Returns whether a sequence of the three given points in space makes a left turn.
   */
  @Deprecated
  @ApiMarker
  public static boolean isLeftTurn(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c) {
    return orientationSign(a, b, c) > 0;
  }

  /**
   * Returns whether a sequence of the three given points in space makes a right turn.
   */
  static boolean isRightTurn(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c) {
    return orientationSign(a, b, c) < 0;
  }

  /**
   * Returns whether a sequence of the three given points in space is collinear.
   */
  public static boolean isCollinear(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c) {
    return orientationSign(a, b, c) == 0;
  }

  /**
   * Returns whether a sequence of the three given points in space is collinear,
   * within the precision given by the number of decimal places.
   */
  @Deprecated
  @ApiMarker
  public static boolean isCollinearAtPrecision(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c, int decimalPlaces) {
    return orientationSign(
        roundToDecimals(a, decimalPlaces),
        roundToDecimals(b, decimalPlaces),
        roundToDecimals(c, decimalPlaces)) == 0;
  }

  @Nonnull
  private static Point roundToDecimals(@Nonnull Point a, int decimalPlaces) {
    // With 2 decimal places m is 100, so coordinates are scaled by 100, rounded and divided back.
    final double m = Math.pow(10, decimalPlaces);
    return Point.divide(Point.scale(m, a).rounded(), m);
  }

  /**
   * Returns on which side of the circle through a, b and c the point d lies (1 or -1),
   * or 0 if it lies on the circle.
   */
  @Deprecated
  @ApiMarker
  public static int inCircle(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c, @Nonnull Point d) {
    double asx = a.x;
    double asy = a.y;

    final double sax = b.x - asx;
    final double say = b.y - asy;
    final double aSq = sax * sax + say * say;
    final double sbx = c.x - asx;
    final double sby = c.y - asy;
    final double bSq = sbx * sbx + sby * sby;
    final double cx = sby * aSq - say * bSq;
    final double cy = sax * bSq - sbx * aSq;
    final double cz = say * sbx - sax * sby;

    final double sdx = d.x - asx;
    final double sdy = d.y - asy;
    // Lifted determinant with a moved to the origin. Its sign also flips with the orientation of
    // a, b and c, so which of 1 and -1 means inside depends on their order.
    final double det = cx * sdx + cy * sdy + cz * (sdx * sdx + sdy * sdy);
    if (det == 0) {
      return 0;
    }
    return det > 0 ? 1 : -1;
  }

  /**
   * Converts an angle given in degrees to its radian equivalent.
   */
  @Deprecated
  @ApiMarker
  public static double toRadians(double angdeg) {
    return angdeg / 180.0 * Math.PI;
  }

  /**
   * Converts an angle given in radians to its degree equivalent.
   */
  @Deprecated
  @ApiMarker
  public static double toDegrees(double angrad) {
    return angrad * 180.0 / Math.PI;
  }

  /**
   * Computes the convex polygon from an arbitrary point set.
   */
  @Nonnull
  public static Iterable<Point> convexHull(@Nonnull Iterable<Point> allPoints) {
    // Set up temporary data structures
    NodeList<Point> remainingPoints = new NodeList<>(allPoints);
    NodeList<Point> convexHull = new NodeList<>();

    // After this, duplicates of the first point are consumed so the hull starts with two distinct
    // points.
    remainingPoints.sort();
    // If input is already empty then return an empty result set
    if (remainingPoints.count == 0) {
      return convexHull;
    }

    // Keep track of the first point
    Point firstPoint = remainingPoints.removeFirst();
    convexHull.addLast(firstPoint);

    // Check if we have only identical points in the input
    boolean hasSingleNonidenticalPoint = false;
    while (remainingPoints.count != 0) {
      Point p = remainingPoints.getFirst();
      if (!firstPoint.equals(p)) {
        hasSingleNonidenticalPoint = true;
        break;
      }
      remainingPoints.removeFirst();
    }

    // Stop if there's only one distinct point in the input...
    if (!hasSingleNonidenticalPoint) {
      return convexHull;
    }

    // Find the second point, that is different from the hull's first point
    Point lastProcessedPoint = remainingPoints.removeFirst();
    Node2<Point> currentHullEntry = convexHull.addLast(lastProcessedPoint);

    //Process the rest of all input points, until done
    for (Point p : remainingPoints) {

      // Get next input point
      Point pointToProcess = p;

      // See if the current point is identical to the last processed one
      boolean foundNonidentical = !pointToProcess.equals(lastProcessedPoint);
      // Skip this point, as it does not help
      if (!foundNonidentical) {
        // Only equality with the last accepted point is tested, so a duplicate is dropped only
        // when it sits next to its twin after sorting.
        continue;
      }

      // Accept this one
      lastProcessedPoint = pointToProcess;

      // Special handling for collinear points: replace -> If there are still only
      // two hull point, we can simply replace the last one, as any further
      // addition would have to be in the same direction
      if (convexHull.size() == 2 && isCollinear(convexHull.getFirst(), convexHull.getLast(), pointToProcess)) {
        // With two hull points, a collinear point past the last one replaces it, keeping the hull
        // a segment.
        currentHullEntry.setValue(pointToProcess);
        continue;
      }

      // Work outward from right and left until no concavity is left, then insert the new point
      Node2<Point> rightHullEntry = currentHullEntry;
      // Advance to the right as long as there's an outward turn
      while (true) {
        // Walks through predecessors while they form a right turn with the new point. Those
        // entries become interior once the point is added.
        if (!isRightTurn(convexHull.predecessor(rightHullEntry).getValue(), rightHullEntry.getValue(), pointToProcess)) {
          break;
        }
        rightHullEntry = convexHull.predecessor(rightHullEntry);
      }

      Node2<Point> leftHullEntry = currentHullEntry;
      // Same for left hull entries.
      while (true) {
        if (!isLeftTurn(convexHull.successor(leftHullEntry).getValue(), leftHullEntry.getValue(), pointToProcess)) {
          break;
        }
        leftHullEntry = convexHull.successor(leftHullEntry);
      }

      // Now get rid of any points in between...
      while (leftHullEntry != convexHull.successor(rightHullEntry)) {
        // Removes every entry strictly between rightHullEntry and leftHullEntry; the new point
        // then takes their place.
        convexHull.removeNode(convexHull.successor(rightHullEntry));
      }

      // ...and insert the new point.
      // But remember that entry, so we advance beyond it for the next point added
      currentHullEntry = convexHull.insertAfter(pointToProcess, rightHullEntry);
    }

    return convexHull;
  }

  /**
   * Snaps the angle between two points to horizontal, (45&deg;), vertical, or (135&deg;).
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Point snapToOctant(@Nonnull Point a, @Nonnull Point b) {
    // horizontal limit slope factors for determining whether the new segment is horizontal, +- 45 degrees or vertical
    final double a1 = 2.41;
    // 2.41 and 0.41 are close to tan 67.5° and tan 22.5°, the slopes halfway between the snap
    // directions.
    final double a2 = 0.41;
    final double dx = b.x - a.x;
    final double dy = b.y - a.y;

    if (dx == 0) {
      return dy < 0 ? new Point(0, -1) : new Point(0, 1);
    } else {
      // Returns an unnormalised direction. For b-a = (10,3), m = 0.3 gives (1,0); for (10,5), m =
      // 0.5 gives (1,1); a zero vector gives (0,1).
      final double m = dy / dx;
      if (m > a1 || m < -a1) {
        return dy < 0 ? new Point(0, -1) : new Point(0, 1);
      } else if (m > a2) {
        return dx < 0 ? new Point(-1, -1) : new Point(1, 1);
      } else if (m > -a2) {
        return dx < 0 ? new Point(-1, 0) : new Point(1, 0);
      } else {
        return dx < 0 ? new Point(-1, 1) : new Point(1, -1);
      }
    }
  }
}
