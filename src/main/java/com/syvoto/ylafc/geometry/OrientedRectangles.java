package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DoubleUtils;
import com.syvoto.ylafc.util.NumberUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for operating on {@link Rectangle}s/{@link Bounds} and {@link OrientedRectangle}s.
 */
@Deprecated
@ApiMarker
public final class OrientedRectangles {
  private OrientedRectangles() {
    // This is a static utility class that should not be instantiated.
  }

  /**
   * Returns the point representing the orientation of the oriented rectangle.
   * @param bounds the bounds
   * @return the orientation
   */
  @Nonnull
  public static Point orientationVector(@Nonnull Bounds bounds) {
    // The values of getMaxX and getMaxY are used as the up vector (ux, uy) throughout this class;
    // getMinX and getMinY give the anchor.
    return new Point(bounds.getMaxX(), bounds.getMaxY());
  }

  /**
   * Returns the layout location or the anchor point of the oriented rectangle.
   * @param bounds the bounds
   * @return the layout location
   */
  @Nonnull
  public static Point location(@Nonnull Bounds bounds) {
    return new Point(bounds.getMinX(), bounds.getMinY());
  }

  /**
   * Returns the size for the oriented rectangle.
   * @param bounds the bounds
   * @return the size (horizontal and vertical of the unrotated shape)
   */
  @Nonnull
  public static SizeD size(@Nonnull Bounds bounds) {
    return new SizeD(bounds.getWidth(), bounds.getHeight());
  }

  /**
   * Returns the center point.
   * @param bounds the bounds
   * @return the center.
   */
  @Nonnull
  public static Point center(@Nonnull Bounds bounds) {
    // The anchor is the corner the up vector starts from. With up (0, -1), anchor (0, 0), width 4
    // and height 2, the center is (0 + 0*1 + 1*2, 0 - 1*1 + 0*2) = (2, -1).
    final double x = bounds.getMinX();
    final double y = bounds.getMinY();

    // a negative size yields the location itself
    if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      return new Point(x, y);
    }

    // in case we have infinity we cannot make any sensible statement about the result
    if (NumberUtils.isPositiveInfinite(bounds.getWidth()) || NumberUtils.isPositiveInfinite(bounds.getHeight())) {
      return new Point(Double.NaN, Double.NaN);
    }

    final double ux = bounds.getMaxX();
    final double uy = bounds.getMaxY();

    final double hh = bounds.getHeight() * 0.5;
    final double hw = bounds.getWidth() * 0.5;
    // The center is the anchor plus half the height along (ux, uy) plus half the width along (-uy,
    // ux).
    return new Point(x + ux * hh - uy * hw, y + uy * hh + ux * hw);
  }

  /**
   * Returns a new oriented rectangle which has been transformed by the given insets. The width grows by
   * {@link InsetsD#totalHorizontal} and the height grows by {@link InsetsD#totalVertical}.
   * @param bounds the bounds
   * @param insets the insets.
   * @return the transformed rectangle.
   */
  @Nonnull
  public static OrientedRectangle transform(@Nonnull Bounds bounds, @Nonnull InsetsD insets) {
    OrientedRectangle result = new OrientedRectangle(bounds);
    // The anchor moves outward by insets.left against the width direction and by insets.bottom
    // against the up vector. With up (0, -1), anchor (10, 10), left 3 and bottom 5, the new anchor
    // is (7, 15). These offsets equal the inset amounts only when the orientation vector has unit
    // length.
    result.setAnchorXCopy(result.getMinX() + (insets.left * bounds.getMaxY() - insets.bottom * bounds.getMaxX()));
    result.setAnchorYCopy(result.getMinY() + (-insets.left * bounds.getMaxX() - insets.bottom * bounds.getMaxY()));
    result.setWidth(result.getWidth() + insets.totalHorizontal());
    result.setHeight(result.getHeight() + insets.totalVertical());
    return result;
  }

  /**
   * Indicates whether the rectangle contains (i.e. its interior is contained) the given point with the given margin.
   * @param bounds the bounds
   * @param point the point
   * @param margin the margin
   * @return true iff the rectangle contains the point
   */
  public static boolean containsPoint(@Nonnull Bounds bounds, @Nonnull PointLike point, double margin) {
    return containsCoordinates(bounds, point.getX(), point.getY(), margin);
  }

  /**
   * Indicates whether the rectangle contains (i.e. its interior is contained) the given point with the given margin. 
   * {@link #containsPoint(Bounds, PointLike, double)} delegates to this method.
   * @param bounds the bounds
   * @param x the x-coordinate of the point to test
   * @param y the y-coordinate of the point to test
   * @param margin the margin
   * @return true iff the rectangle contains the point
   * @see #containsPoint(Bounds, PointLike, double)
   */
  static boolean containsCoordinates(@Nonnull Bounds bounds, double x, double y, double margin) {
    // NaN coordinates are never contained.
    if (Double.isNaN(x) || Double.isNaN(y)) {
      return false;
    }

    final double rx = bounds.getMinX();
    final double ry = bounds.getMinY();
    final double rw = bounds.getWidth();
    final double rh = bounds.getHeight();

    final double ux = bounds.getMaxX();
    final double uy = bounds.getMaxY();

    // With the default up vector (0, -1) no rotation is needed: the shape is the plain rectangle
    // from (rx, ry - rh) with the same size. This branch runs before the negative-size check, so
    // Rectangle.containsWithMargin handles negative sizes here.
    if (ux == 0 && uy == -1) {
      return Rectangle.containsPointInflated(rx, ry - rh, rw, rh, x, y, margin);
    }

    if (rw < 0 || rh < 0) {
      return false;
    }

    // check axis aligned bounds
    final double xdiff = x - rx;
    final double ydiff = y - ry;
    // Fast rejection. With a unit up vector, every point of the shape lies within rw + rh of the
    // anchor on each axis, plus the margin.
    if (xdiff < -(rw + rh + margin) ||
        xdiff > (rw + rh + margin) ||
        ydiff < -(rw + rh + margin) ||
        ydiff > (rw + rh + margin)) {
      return false;
    }

    // rotate the point into the local coordinate system of the rectangle, whose anchor is at 0,0
    double srcX = xdiff * -uy + ydiff * ux;
    // srcX is the offset along the width direction (-uy, ux) and srcY is the offset along the up
    // vector. With up (1, 0) and an offset of (1, 2), the local point is (2, 1).
    double srcY = xdiff * ux + ydiff * uy;

    return Rectangle.containsPointInflated(0, 0, rw, rh, srcX, srcY, margin);
  }

  /**
   * Returns the axis-aligned bounds for the given oriented rectangle.
   * @param bounds the bounds
   * @return the computed axis aligned bounds
   */
  @Nonnull
  public static Rectangle getBounds(@Nonnull Bounds bounds) {
    return bounds(bounds);
  }

  /** Same as {@link #segmentIntersection(Bounds, Point, Point, double)}. */
  @Nullable
  public static Point intersection(@Nonnull Bounds bounds, @Nonnull Point p1, @Nonnull Point p2, double margin) {
    return segmentIntersection(bounds, p1, p2, margin);
  }

  /**
   * The axis-aligned bounding box of the bounds.
   */
  @Nonnull
  public static Rectangle bounds(@Nonnull Bounds bounds) {
    final double rw = bounds.getWidth();
    final double rh = bounds.getHeight();

    if (rw < 0 || rh < 0) {
      // A negative width or height yields the shared Rectangle.EMPTY, not a degenerate box at the
      // anchor.
      return Rectangle.EMPTY;
    }

    final double rx = bounds.getMinX();
    final double ry = bounds.getMinY();

    final double ux = bounds.getMaxX();
    final double uy = bounds.getMaxY();

    // The corners are: anchor plus height along up (1), anchor plus width along (-uy, ux) (2), and
    // both together (3). With anchor (0, 0), up (0, -1), width 4 and height 2, the result is
    // Rectangle(0, -2, 4, 2).
    final double x1 = rx + ux * rh;
    final double y1 = ry + uy * rh;

    final double x2 = rx - uy * rw;
    final double y2 = ry + ux * rw;

    final double x3 = rx + ux * rh - uy * rw;
    final double y3 = ry + uy * rh + ux * rw;

    // top-left coordinate
    final double xtl = Math.min(Math.min(rx, x1), Math.min(x2, x3));
    final double ytl = Math.min(Math.min(ry, y1), Math.min(y2, y3));

    // bottom-right coordinate
    final double xbr = Math.max(Math.max(rx, x1), Math.max(x2, x3));
    final double ybr = Math.max(Math.max(ry, y1), Math.max(y2, y3));

    return new Rectangle(xtl, ytl, xbr - xtl, ybr - ytl);
  }

  /**
   * Indicates whether this rectangle is axis aligned.
   * @param bounds the bounds
   * @return true iff the rectangle is axis aligned
   */
  @Deprecated
  @ApiMarker
  public static boolean isAxisAligned(@Nonnull Bounds bounds) {
    // Exact comparisons: only the four unit axis vectors count, so (0, -2) is not reported as axis
    // aligned.
    return ((bounds.getMaxX() == 0) && (bounds.getMaxY() == -1 || bounds.getMaxY() == 1))
           || ((bounds.getMaxY() == 0) && (bounds.getMaxX() == -1 || bounds.getMaxX() == 1));
  }

  /**
   * Indicates whether this rectangle intersects the other rectangle with the given margin.
   * @param bounds the bounds
   * @param other the other rectangle
   * @param margin the margin
   * @return true iff this rectangle intersects the other rectangle with the given margin
   */
  public static boolean intersects(@Nonnull Bounds bounds, @Nonnull Bounds other, double margin) {
    // check for intersection each of oriented bounds. If one corner of rectangle is in other, then we have an
    // intersection
    if (anyCornerWithin(bounds, other, margin)) {
      // The corner test finds bounds lying inside other. The edge test below walks the edges of
      // other against bounds, which covers crossing edges where no corner of bounds lies inside
      // other.
      return true;
    }
    // check for intersection of the sides of the other rectangle
    return intersectsEdges(other, bounds, margin);
  }

  /**
   * The corners are visited in outline order, so each consecutive pair, including the closing pair
   * back to the anchor, forms one edge of the shape.
   */
  private static boolean intersectsEdges(Bounds bounds, Bounds other, double margin) {
    double x = bounds.getMinX();
    double y = bounds.getMinY();

    double x1 = x + bounds.getMaxX() * bounds.getHeight();
    double y1 = y + bounds.getMaxY() * bounds.getHeight();

    // Built from (x1, y1), so this is the corner opposite the anchor.
    double x2 = x1 - bounds.getMaxY() * bounds.getWidth();
    double y2 = y1 + bounds.getMaxX() * bounds.getWidth();

    double x3 = x - bounds.getMaxY() * bounds.getWidth();
    double y3 = y + bounds.getMaxX() * bounds.getWidth();

    return segmentIntersectsWithMargin(other, x, y, x1, y1, margin) ||
           segmentIntersectsWithMargin(other, x1, y1, x2, y2, margin) ||
           segmentIntersectsWithMargin(other, x2, y2, x3, y3, margin) ||
           segmentIntersectsWithMargin(other, x3, y3, x, y, margin);
  }

  /**
   * Returns at the first corner found inside other, with the margin applied by
   * containsCoordinates.
   */
  private static boolean anyCornerWithin(Bounds bounds, Bounds other, double margin) {
    double x = bounds.getMinX();
    double y = bounds.getMinY();
    if (containsCoordinates(other, x, y, margin)) {
      return true;
    }
    x += bounds.getMaxX() * bounds.getHeight();
    y += bounds.getMaxY() * bounds.getHeight();
    if (containsCoordinates(other, x, y, margin)) {
      return true;
    }
    // This step adds to the previous corner, giving the corner opposite the anchor. The fourth
    // corner is recomputed from the anchor.
    x -= bounds.getMaxY() * bounds.getWidth();
    y += bounds.getMaxX() * bounds.getWidth();
    if (containsCoordinates(other, x, y, margin)) {
      return true;
    }
    x = bounds.getMinX() - bounds.getMaxY() * bounds.getWidth();
    y = bounds.getMinY() + bounds.getMaxX() * bounds.getWidth();
    if (containsCoordinates(other, x, y, margin)) {
      return true;
    }
    return false;
  }

  /**
   * Indicates whether the specified segment intersects this rectangle with the given margin.
   * @param bounds the bounds
   * @param p1 the segment start
   * @param p2 the segment end
   * @param margin the margin
   * @return true iff the specified segment intersects this rectangle with the given margin
   */
  public static boolean intersectsSegment(@Nonnull Bounds bounds, @Nonnull Point p1, @Nonnull Point p2, double margin) {
    return segmentIntersectsWithMargin(bounds, p1.x, p1.y, p2.x, p2.y, margin);
  }

  private static boolean segmentIntersectsWithMargin(Bounds bounds, double x1, double y1, double x2, double y2, double margin) {
    final double ux = bounds.getMaxX();
    final double uy = bounds.getMaxY();
    final double rx = bounds.getMinX();
    final double ry = bounds.getMinY();
    final double rw = bounds.getWidth();
    final double rh = bounds.getHeight();

    if (ux == 0 && uy == -1) {
      // The rectangle grows by the margin on every side. With rx 0, ry 10, width 4, height 2 and
      // margin 1, it spans x -1..5 and y 7..11.
      final double x = rx - margin;
      final double y = ry - rh - margin;
      return LineGeometry.lineIntersectsRect(x, y, x + (rw + 2 * margin), y + (rh + 2 * margin), x1, y1, x2, y2);
    }

    if (rw < 0 || rh < 0) {
      return false;
    }

    final double ex1 = x1 - rx;
    final double ey1 = y1 - ry;
    final double ex2 = x2 - rx;
    final double ey2 = y2 - ry;
    // transform the line
    x1 = ex1 * -uy + ey1 * ux;
    y1 = ex1 * ux + ey1 * uy;
    x2 = ex2 * -uy + ey2 * ux;
    y2 = ex2 * ux + ey2 * uy;

    // the line is now in the local coordinate system of the rectangle, whose anchor is at 0,0
    return LineGeometry.lineIntersectsRect(-margin, -margin, -margin + (rw + 2 * margin), -margin + (rh + 2 * margin), x1, y1, x2, y2);
  }

  /**
   * Returns the point of intersection of the specified segment with this rectangle or null if none exists.
   * @param bounds the bounds
   * @param p1 the segment start
   * @param p2 the segment end
   * @param margin the margin
   * @return the point or null if no such point exists
   */
  @Nullable
  public static Point segmentIntersection(@Nonnull Bounds bounds, @Nonnull Point p1, @Nonnull Point p2, double margin) {
    final double ux = bounds.getMaxX();
    final double uy = bounds.getMaxY();
    final double rx = bounds.getMinX();
    final double ry = bounds.getMinY();
    final double rw = bounds.getWidth();
    final double rh = bounds.getHeight();
    double x1 = p1.x;
    double y1 = p1.y;
    double x2 = p2.x;
    double y2 = p2.y;

    if (ux == 0 && uy == -1) {
      return LineGeometry.clipLineToRect(new Rectangle(rx - margin, ry - rh - margin, rw + 2 * margin, rh + 2 * margin), x1, y1, x2, y2);
    }

    if (rw < 0 || rh < 0) {
      return null;
    }

    final double ex1 = x1 - rx;
    final double ey1 = y1 - ry;
    final double ex2 = x2 - rx;
    final double ey2 = y2 - ry;
    // transform the line
    x1 = ex1 * -uy + ey1 * ux;
    y1 = ex1 * ux + ey1 * uy;
    x2 = ex2 * -uy + ey2 * ux;
    y2 = ex2 * ux + ey2 * uy;

    Point point = LineGeometry.clipLineToRect(new Rectangle(0 - margin, 0 - margin, rw + 2 * margin, rh + 2 * margin), x1, y1, x2, y2);
    if (point != null) {
      // Maps the local hit back into world coordinates: anchor + px*(-uy, ux) + py*(ux, uy). With
      // up (1, 0), local (2, 1) becomes (rx + 1, ry + 2). This inverts the rotation only for a
      // unit up vector.
      double resultX = rx + point.x * -uy + point.y * ux;
      double resultY = ry + point.x * ux + point.y * uy;
      return new Point(resultX, resultY);
    }
    return null;
  }

  /**
    * Returns a new instance of {@link OrientedRectangle} with the same location and size whose orientation vector
    * is the normalized orientation vector of the original rectangle.
    */
  @Nonnull
  public static OrientedRectangle toNormalized(@Nonnull Bounds bounds) {
    Point s = new Point(bounds.getMaxX(), bounds.getMaxY()).normalize();
    return new OrientedRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight(), s.x, s.y);
  }

  /**
   * Creates a {@link Bounds} instance from the rectangle.
   *
   * @param rect the rectangle
   * @return a new Bounds instance with the same values as this rectangle
   */
  @Nonnull
  public static Bounds toImmutable(@Nonnull OrientedRectangle rect) {
    return OrientedRectangle.create(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(), rect.getMaxX(), rect.getMaxY());
  }

  /**
   * Indicates whether the given rectangle has a negative width or height, or whether all of its values
   * satisfy {@link DoubleUtils#isFinite}.
   *
   * @return true if the rectangle has a negative width or height or all of its values satisfy
   *         {@link DoubleUtils#isFinite}; false otherwise
   */
  @Deprecated
  @ApiMarker
  public static boolean isInvalid(@Nonnull Bounds bounds) {
    // Passes bounds as a PointViewLike, so hasNegativeSize tests its getX and getY. When that is
    // true, the finiteness checks are skipped.
    return SizeUtils.hasNegativeSize(bounds) ||
        (DoubleUtils.isFinite(bounds.getMaxX()) &&
            DoubleUtils.isFinite(bounds.getMaxY()) &&

            DoubleUtils.isFinite(bounds.getMinX()) &&
            DoubleUtils.isFinite(bounds.getMinY()) &&

            DoubleUtils.isFinite(bounds.getWidth()) &&
            DoubleUtils.isFinite(bounds.getHeight()));
  }

  /**
    * Returns the given rectangle itself if its width and height are non-negative. Otherwise (case of negative
    * {@link Bounds#getWidth() width} or {@link Bounds#getHeight() height}) this method returns a new
    * {@link OrientedRectangle} with the same location and orientation in which a negative width or height
    * is replaced by 0.
    */
  @Deprecated
  @ApiMarker
  public static Bounds withNonNegativeSize(@Nonnull Bounds bounds) {
    // Returns the argument itself when no size is negative, so no copy is made. A NaN size fails
    // the test, and Math.max keeps NaN in the new instance.
    return (bounds.getWidth() >= 0 && bounds.getHeight() >= 0) ? bounds :
        new OrientedRectangle(
            bounds.getMinX(),
            bounds.getMinY(),
            Math.max(0, bounds.getWidth()),
            Math.max(0, bounds.getHeight()),
            bounds.getMaxX(),
            bounds.getMaxY());
  }

  /**
   * Indicates whether the values of the rectangle and the provided rectangle are equal up to the supplied epsilon.
   * In addition to the four fields of {@link Rectangle}, the orientation vector of the rectangle will also be compared.
   *
   * @param bounds   the left hand operand
   * @param other   the right hand operand
   * @param epsilon the maximum allowed absolute difference between two values for the argument to evaluate to <code>true</code>
   * @return <code>true</code> iff rectangle and the other rectangle have all values equal up to the given epsilon
   */
  @Deprecated
  @ApiMarker
  public static boolean almostEquals(Bounds bounds, Bounds other, double epsilon) {
    // The comparison is strict, so an epsilon of 0 never matches and a NaN in any of the six
    // values gives false.
    return Math.abs(bounds.getMinX() - other.getMinX()) < epsilon
           && Math.abs(bounds.getMinY() - other.getMinY()) < epsilon
           && Math.abs(bounds.getWidth() - other.getWidth()) < epsilon
           && Math.abs(bounds.getHeight() - other.getHeight()) < epsilon
           && Math.abs(bounds.getMaxX() - other.getMaxX()) < epsilon
           && Math.abs(bounds.getMaxY() - other.getMaxY()) < epsilon;
  }

}
