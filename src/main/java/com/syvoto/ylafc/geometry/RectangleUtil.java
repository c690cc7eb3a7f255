package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NumberUtils;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class RectangleUtil {

  /**
   * Prevent instantiation.
   */
  private RectangleUtil() {
  }

  /**
   * Gets the size of the given rectangular region.
   */
  @Nonnull
  public static SizeD sizeOf(@Nonnull RectLike rect) {
    return new SizeD(rect.getWidth(), rect.getHeight());
  }

  /**
   * Tests if the specified point intersects this rectangle.
   */
  public static final boolean intersectsPoint(@Nonnull RectLike rect, @Nonnull PointLike p) {
    return intersectsPoint(rect, p, 0);
  }


  /**
   * Tests if the specified point intersects this rectangle.
   */
  public static boolean intersectsPoint(@Nonnull RectLike rect, @Nonnull PointLike p, double amount) {
    // A zero amount uses the plain containment test; any other amount goes through the tolerance
    // variant.
    return amount == 0 ?
        Rectangle.containsPoint(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(), p.getX(), p.getY()) :
        Rectangle.containsPointInflated(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(), p.getX(), p.getY(), amount);
  }

  /**
   * Tests if this rectangle intersects the specified rectangle.
   */
  public static final boolean intersects(@Nonnull RectLike rect, @Nonnull RectLike otherRectangle) {
    return intersects(rect, otherRectangle, 0.0d);
  }

  /**
   * Tests if the (expanded) this rectangle intersects the specified rectangle.
   */
  public static boolean intersects(@Nonnull RectLike rect, @Nonnull RectLike otherRectangle, double extendPadding) {
    // A negative size makes either rectangle empty, and no padding changes that.
    if (rect.isNonNegativeSize()
        || otherRectangle.isNonNegativeSize()) {
      return false;
    }
    // Padding widens every side, so width and height grow by twice its value: (0,0,10,10) with
    // padding 2 is tested as (-2,-2,14,14).
    if (extendPadding == 0) {
      return Rectangle.intersectsBox(
          rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(),
          otherRectangle.getMinX(), otherRectangle.getMinY(),
          otherRectangle.getWidth(), otherRectangle.getHeight());
    }
    // else , compute with padding on both sides.
    return Rectangle.intersectsBox(
        rect.getMinX() - extendPadding, rect.getMinY() - extendPadding,
        rect.getWidth() + 2 * extendPadding,
        rect.getHeight() + 2 * extendPadding,
        otherRectangle.getMinX(), otherRectangle.getMinY(),
        otherRectangle.getWidth(), otherRectangle.getHeight());
  }

  @Nonnull
  public static Rectangle toRectangle(@Nonnull RectLike rect) {
    return new Rectangle(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
  }

  /**
   * Returns the maximum x-coordinate of the given rectangular region.
   */
  public static double getMaxX(@Nonnull RectLike rect) {
    final double w = rect.getWidth();
    // An infinite width gives +∞ even when minX is -∞, where the sum would be NaN. A non-positive
    // width gives minX: minX 5 with width 3 gives 8, with width -1 gives 5.
    return NumberUtils.isPositiveInfinite(w) ? Double.POSITIVE_INFINITY
        : w > 0 ? rect.getMinX() + w : rect.getMinX();
  }

  /**
   * Returns the maximum y-coordinate of the given rectangular region.
   */
  public static double getMaxY(@Nonnull RectLike rect) {
    final double h = rect.getHeight();
    return NumberUtils.isPositiveInfinite(h) ? Double.POSITIVE_INFINITY
        : h > 0 ? rect.getMinY() + h : rect.getMinY();
  }

  /**
   * Returns the left top corner of this rectangular region as a {@link Point}.
   */
  @Nonnull
  public static Point getLocation(@Nonnull RectLike rect) {
    return new Point(rect.getMinX(), rect.getMinY());
  }

  /**
   * Returns the left bottom corner of this rectangular region as a {@link Point}.
   */
  @Nonnull
  public static Point getBottomLeft(@Nonnull RectLike rect) {
    return new Point(rect.getMinX(), getMaxY(rect));
  }

  /**
   * Returns the right top corner of this rectangular region as a {@link Point}.
   */
  @Nonnull
  public static Point getTopRight(@Nonnull RectLike rect) {
    return new Point(getMaxX(rect), rect.getMinY());
  }

  /**
   * Returns the right bottom corner of this rectangular region as a {@link Point}.
   */
  @Nonnull
  public static Point getBottomRight(@Nonnull RectLike rect) {
    return new Point(getMaxX(rect), getMaxY(rect));
  }

  /**
   * Returns the center point of this rectangular region as a {@link Point}.
   */
  @Nonnull
  public static Point getCenter(@Nonnull RectLike rect) {
    return new Point(getCenterX(rect), getCenterY(rect));
  }

  /**
   * Returns the center point x-coordinate of this rectangular region.
   */
  public static double getCenterX(@Nonnull RectLike rect) {
    final double w = rect.getWidth();
    // An infinite width gives NaN when minX is -∞ and +∞ otherwise. A non-positive width gives
    // minX; minX 2 with width 6 gives 5.
    return NumberUtils.isPositiveInfinite(w) ? (NumberUtils.isNegativeInfinite(rect.getMinX()) ? Double.NaN
        : Double.POSITIVE_INFINITY)
        : (w > 0 ? rect.getMinX() + (w * 0.5) : rect.getMinX());
  }

  /**
   * Returns the center point y-coordinate of this rectangular region.
   */
  public static double getCenterY(@Nonnull RectLike rect) {
    final double h = rect.getHeight();
    return NumberUtils.isPositiveInfinite(h) ? (NumberUtils.isNegativeInfinite(rect.getMinY()) ? Double.NaN
        : Double.POSITIVE_INFINITY)
        : h > 0 ? rect.getMinY() + (h * 0.5) : rect.getMinY();
  }

  /**
   * Sets the location of this rectangle region to the specified values.
   */
  public static void setLocation(@Nonnull MutableRect mrect, double x, double y) {
    mrect.setMinX(x);
    mrect.setMinY(y);
  }

  /**
   * Sets the location of this rectangle region to the location of the specified {@link PointLike}.
   */
  public static void setLocationFromPoint(@Nonnull MutableRect mrect, @Nonnull PointLike point) {
    mrect.setMinX(point.getX());
    mrect.setMinY(point.getY());
  }

  /**
   * Sets the bounds of this rectangle region to the specified values.
   */
  public static void setBounds(@Nonnull MutableRect mrect, double x, double y, double width, double height) {
    mrect.setMinX(x);
    mrect.setMinY(y);
    mrect.setSizeX(width);
    mrect.setSizeY(height);
  }

  /**
   * Sets the bounds of this rectangle region to the given rectangle.
   */
  public static void setBoundsFrom(@Nonnull MutableRect mrect, @Nonnull RectLike rect) {
    mrect.setMinX(rect.getMinX());
    mrect.setMinY(rect.getMinY());
    mrect.setSizeX(rect.getWidth());
    mrect.setSizeY(rect.getHeight());
  }

  /**
   * Sets the bounds of this rectangle region to the given location and size.
   */
  public static void setLocationAndSize(@Nonnull MutableRect mrect, @Nonnull PointLike location, @Nonnull PointView size) {
    mrect.setMinX(location.getX());
    mrect.setMinY(location.getY());
    mrect.setSizeX(size.getX());
    mrect.setSizeY(size.getY());
  }

  /**
   * Moves the rectangle such that it is centered on the given location.
   * Keeps the current size of the rectangle.
   */
  public static void centerOn(@Nonnull MutableRect mrect, @Nonnull Point newCenter) {
    // With a negative or infinite size, the min corner, not the center, is placed on newCenter.
    if (mrect.isNonNegativeSize()
        || NumberUtils.isPositiveInfinite(mrect.getWidth())
        || NumberUtils.isPositiveInfinite(mrect.getHeight())) {
      mrect.setMinX(newCenter.x);
      mrect.setMinY(newCenter.y);
      return;
    }

    // Center (10,10) with size 4×2 puts the min corner at (8,9).
    final double halfWidth = mrect.getWidth() > 0 ? mrect.getWidth() / 2 : 0;
    final double halfHeight = mrect.getHeight() > 0 ? mrect.getHeight() / 2 : 0;

    setBounds(mrect, newCenter.x - halfWidth,
        newCenter.y - halfHeight,
        mrect.getWidth(), mrect.getHeight());
  }

  /**
   * Adds the bounds of the specified {@link RectLike} to the bounds of this rectangle.
   * This method modifies this rectangle's <code>x</code>, <code>y</code>, <code>width</code>,
   * and <code>height</code> fields so that
   * it fully contains both the original rectangle and
   * the specified rectangle.
   */
  public static void union(@Nonnull MutableRect mrect, @Nonnull RectLike dstBounds) {
    final double ow = dstBounds.getWidth();
    final double oh = dstBounds.getHeight();
    // A negative-size argument is empty and leaves mrect unchanged.
    if ((ow < 0) || (oh < 0)) {
      // If either width or height is negative the rectangle is empty
      return;
    }
    final double ox = dstBounds.getMinX();
    final double oy = dstBounds.getMinY();

    // An empty mrect simply takes over the other bounds.
    if ((mrect.getWidth() < 0) || (mrect.getHeight() < 0)) {
      // If negative size, just set bounds....
      setBounds(mrect, ox, oy, ow, oh);
      return;
    }

    final double minX = Math.min(mrect.getMinX(), ox);
    final double minY = Math.min(mrect.getMinY(), oy);
    // getMaxX/getMaxY keep infinite extents infinite instead of adding them to minX.
    final double maxX = Math.max(getMaxX(mrect), getMaxX(dstBounds));
    final double maxY = Math.max(getMaxY(mrect), getMaxY(dstBounds));

    setBounds(mrect, minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Adds the specified {@link PointLike} to the bounds of this rectangle.
   * This method modifies this rectangle's <code>x</code>, <code>y</code>, <code>width</code>,
   * and <code>height</code> fields so that
   * it fully contains both the original rectangle and
   * the specified {@link PointLike}.
   */
  public static void addPoint(@Nonnull MutableRect mrect, @Nonnull PointLike pt) {
    addPoint(mrect, pt.getX(), pt.getY());
  }


  /**
   * Adds the specified <code>(x,y)</code> coordinate to the bounds of this rectangle.
   * This method modifies this rectangle's <code>x</code>, <code>y</code>, <code>width</code>,
   * and <code>height</code> fields so that
   * it fully contains both the original rectangle and the specified point.
   */
  @Deprecated
  @ApiMarker
  public static void addPoint(@Nonnull MutableRect mrect, double px, double py) {
    // A negative-size rectangle becomes a zero-size rectangle at the point; a 0×0 rectangle counts
    // as a point and grows.
    if ((mrect.getWidth() < 0) || (mrect.getHeight() < 0)) {
      setBounds(mrect, px, py, 0, 0);
      return;
    }

    final double minX = Math.min(mrect.getMinX(), px);
    final double minY = Math.min(mrect.getMinY(), py);
    // Adding (5,-1) to (0,0,2,2) gives (0,-1,5,3).
    final double maxX = Math.max(getMaxX(mrect), px);
    final double maxY = Math.max(getMaxY(mrect), py);

    setBounds(mrect, minX, minY, maxX - minX, maxY - minY);
  }

  /** Same as {@link #addPoint(MutableRect, double, double)}. */
  public static void include(@Nonnull MutableRect mrect, double px, double py) {
    addPoint(mrect, px, py);
  }

  /** Same as {@link #union(MutableRect, RectLike)}. */
  public static void include(@Nonnull MutableRect mrect, @Nonnull RectLike rect) {
    union(mrect, rect);
  }

  /** Same as {@link #getCenter(RectLike)}. */
  @Nonnull
  public static Point centerOf(@Nonnull RectLike rect) {
    return getCenter(rect);
  }

  @Deprecated
  @ApiMarker
  public static boolean intersectsRectangle(RectLike rect, @Nonnull Rectangle r) {
    return Rectangle.intersectsBox(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(), r.x, r.y, r.width, r.height);
  }

  @Deprecated
  @ApiMarker
  public static boolean intersectsSegment(RectLike rect, @Nonnull Point p1, @Nonnull Point p2) {
    return Rectangle.segmentIntersects(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(), p1.x, p1.y, p2.x, p2.y);
  }

}
