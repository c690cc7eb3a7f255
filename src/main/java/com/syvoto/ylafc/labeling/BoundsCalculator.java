/*
 * Describes one side of a rotated rectangle as an Interval: a coordinate range, a base value and
 * the two sloped edges through one extreme corner. Each public method first calls isDegenerate,
 * and for axis-aligned or zero-size rectangles returns a flat interval read off the bounding box.
 * Otherwise ExtremePoints finds the corners with extreme x and y, and the method adds the two
 * edges that meet at one of them. slope marks vertical edges with Double.MAX_VALUE, and invert
 * turns slopes into dx/dy for intervals that run along y.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Helper class that describes the sides of an {@link OrientedRectangle} as {@link Interval intervals}.
 */
@Deprecated
@ApiMarker
public final class BoundsCalculator {
  private BoundsCalculator() {
  }

  /**
   * Absolute tolerance for nearlyEqual; it decides both axis alignment and whether an edge counts
   * as horizontal or vertical.
   */
  private static final double EPSILON = 1e-3;

  @Deprecated
  @ApiMarker
  public static Interval computeTop(OrientedRectangle quad) {
    if (isDegenerate(quad)) {
      Rectangle bb = quad.getBoundingBox();
      return new Interval(bb.x, bb.x + bb.width, bb.y);
    }

    ExtremePoints points = new ExtremePoints(quad);

    Point leftmost = points.getLeftmost();
    Point rightmost = points.getRightmost();
    Point topmost = points.getTopmost();

    // Spans x from the leftmost to the rightmost corner; the base is the larger y of those two
    // corners.
    Interval result = new Interval(leftmost.x, rightmost.x, Math.max(leftmost.y, rightmost.y));

    // These are the two edges meeting at the corner with the smallest y, each given by start x,
    // start y and dy/dx.
    result.addSegment(leftmost.x, topmost.x, leftmost.y, slope(leftmost, topmost));
    result.addSegment(topmost.x, rightmost.x, topmost.y, slope(topmost, rightmost));

    return result;
  }

  @Deprecated
  @ApiMarker
  public static Interval computeLeft(OrientedRectangle quad) {
    if (isDegenerate(quad)) {
      Rectangle bb = quad.getBoundingBox();
      return new Interval(bb.y, bb.y + bb.height, bb.x);
    }

    ExtremePoints points = new ExtremePoints(quad);
    Point leftmost = points.getLeftmost();
    Point bottommost = points.getBottommost();
    Point topmost = points.getTopmost();
    // Runs along y, so slopes are inverted to dx/dy; the base is the larger x of the topmost and
    // bottommost corners.
    Interval result = new Interval(topmost.y, bottommost.y, Math.max(topmost.x, bottommost.x));

    result.addSegment(topmost.y, leftmost.y, topmost.x, invert(slope(topmost, leftmost)));
    result.addSegment(leftmost.y, bottommost.y, leftmost.x, invert(slope(leftmost, bottommost)));

    return result;
  }

  @Deprecated
  @ApiMarker
  public static Interval computeBottom(OrientedRectangle quad) {
    if (isDegenerate(quad)) {
      Rectangle bb = quad.getBoundingBox();
      return new Interval(bb.y, bb.y + bb.height, bb.x + bb.width);
    }

    ExtremePoints points = new ExtremePoints(quad);
    Point rightmost = points.getRightmost();
    Point bottommost = points.getBottommost();
    Point topmost = points.getTopmost();

    // Also runs along y, but goes through the rightmost corner and takes the smaller x as base.
    Interval result = new Interval(topmost.y, bottommost.y, Math.min(topmost.x, bottommost.x));

    result.addSegment(topmost.y, rightmost.y, topmost.x, invert(slope(topmost, rightmost)));
    result.addSegment(rightmost.y, bottommost.y, rightmost.x, invert(slope(rightmost, bottommost)));

    return result;
  }

  /**
   * Takes the reciprocal while keeping slope's sentinels consistent: 0 becomes Double.MAX_VALUE
   * and the reverse; for example, 0.5 becomes 2.
   */
  private static double invert(double d) {
    if (d == 0) {
      return Double.MAX_VALUE;
    } else if (d == Double.MAX_VALUE) {
      return 0;
    } else {
      return 1 / d;
    }
  }

  @Deprecated
  @ApiMarker
  public static Interval computeRight(OrientedRectangle quad) {
    if (isDegenerate(quad)) {
      Rectangle bb = quad.getBoundingBox();
      return new Interval(bb.x, bb.x + bb.width, bb.y + bb.height);
    }

    ExtremePoints points = new ExtremePoints(quad);

    Point leftmost = points.getLeftmost();
    Point rightmost = points.getRightmost();
    Point bottommost = points.getBottommost();

    // Runs along x like computeTop, but goes through the corner with the largest y and takes the
    // smaller y as base.
    Interval result = new Interval(leftmost.x, rightmost.x, Math.min(leftmost.y, rightmost.y));
    result.addSegment(leftmost.x, bottommost.x, leftmost.y, slope(leftmost, bottommost));
    result.addSegment(bottommost.x, rightmost.x, bottommost.y, slope(bottommost, rightmost));
    return result;
  }

  private static boolean isDegenerate(OrientedRectangle quad) {
    if (isAxisAligned(quad)) {
      return true;
    }
    return quad.getHeight() == 0 || quad.getWidth() == 0;
  }

  private static double slope(@Nonnull Point a, @Nonnull Point b) {
    // This test comes first, so two nearly coincident points give 0. Example: (0,10) to (4,2)
    // gives -8/4 = -2.
    if (nearlyEqual(a.y, b.y)) {
      return 0;
    } else if (nearlyEqual(a.x, b.x)) {
      return Double.MAX_VALUE;
    }
    return (b.y - a.y) / (b.x - a.x);
  }

  private static boolean nearlyEqual(double d1, double d2) {
    return Math.abs(d1 - d2) < EPSILON;
  }

  private static boolean isAxisAligned(OrientedRectangle quad) {
    double ux = quad.getUpX();
    double uy = quad.getUpY();
    // True when the up vector is within EPSILON of (0,±1) or (±1,0).
    return (nearlyEqual(ux, 0) && (nearlyEqual(uy, 1) || nearlyEqual(uy, -1))) ||
            (nearlyEqual(uy, 0) && (nearlyEqual(ux, 1) || nearlyEqual(ux, -1)));
  }

  /**
   * Finds the corners with the smallest and largest y and x in one pass; strict comparisons keep
   * the earlier corner on ties.
   */
  private static final class ExtremePoints {
    private Point topmost;
    private Point bottommost;
    private Point leftmost;
    private Point rightmost;

    ExtremePoints(OrientedRectangle quad) {
      topmost = new Point();
      bottommost = new Point();
      leftmost = new Point();
      rightmost = new Point();

      Point[] points = Geometry.getPoints(quad);

      topmost = points[0];
      bottommost = points[0];
      leftmost = points[0];
      rightmost = points[0];

      for (int i = 1; i < points.length; i++) {
        Point p = points[i];
        if (p.y > bottommost.y) {
          bottommost = p;
        } else if (p.y < topmost.y) {
          topmost = p;
        }

        if (p.x < leftmost.x) {
          leftmost = p;
        } else if (p.x > rightmost.x) {
          rightmost = p;
        }
      }
    }

    @Nonnull
    public final Point getTopmost() {
      return topmost;
    }

    @Nonnull
    public final Point getBottommost() {
      return bottommost;
    }

    @Nonnull
    public final Point getLeftmost() {
      return leftmost;
    }

    @Nonnull
    public final Point getRightmost() {
      return rightmost;
    }
  }
}
