package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Cursor3;
import com.syvoto.ylafc.util.DoubleUtils;
import com.syvoto.ylafc.util.Duplicable;
import com.syvoto.ylafc.util.ElementFlags;
import com.syvoto.ylafc.util.NumberUtils;

import java.awt.geom.Rectangle2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an immutable axis-aligned rectangle in double precision, given by its top-left corner and its size.
 * <p>
 * A negative width or height marks an empty rectangle. A positive infinite width or height leaves the corresponding
 * side of the rectangle open.
 * </p>
 *
 * @see SizeD
 */
@ElementFlags(mutable = false, immutable = true, nullable = false)
public final class Rectangle implements Duplicable, RectLike
{
  /**
   * A value that represents empty rectangle.
   */
  @ElementFlags(immutable = true, mutable = false)
  public static final Rectangle EMPTY = new Rectangle(0, 0, -1, -1);

  /** Same as {@link #EMPTY}. */
  public static final Rectangle EMPTY_RECT = EMPTY;

  /**
   * A rectangle that describes entire unbounded 2d-plane.
   */
  @ElementFlags(immutable = true, mutable = false)
  public static final Rectangle UNBOUNDED = new Rectangle(
      Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

  /**
   * The X coordinate of the top-left corner.
   */
  @ElementFlags(immutable = true, mutable = false)
  public final double x;

  /**
   * The Y coordinate of the top-left corner.
   */
  @ElementFlags(immutable = true, mutable = false)
  public final double y;

  /**
   * The width of the rectangle; a negative value marks an empty rectangle.
   */
  @ElementFlags(immutable = true, mutable = false)
  public final double width;

  /**
   * The height of the rectangle; a negative value marks an empty rectangle.
   */
  @ElementFlags(immutable = true, mutable = false)
  public final double height;

  /**
   * Constructs a rectangle at the origin with zero size.
   */
  public Rectangle()
  {
    // A zero width and height is not empty; only negative sizes are, so this rectangle still
    // contains its corner point.
    x = 0;
    y = 0;
    width = 0;
    height = 0;
  }

  /**
   * Returns this instance instead of a copy; every field is final, so the instance cannot change
   * afterwards.
   */
  @Override
  public Rectangle clone()
  {
    return this;
  }

  /**
   * Returns the center of the rectangle.
   */
  @Override
  @Nonnull
  public final Point getCenter()
  {
    return new Point(getCenterX(), getCenterY());
  }

  /**
   * Returns the X coordinate of the center; NaN if the rectangle spans the whole horizontal axis.
   */
  @Override
  public final double getCenterX()
  {
    // Worked: x = 2, width = 6 gives 5. An open right side gives positive infinity, or NaN when
    // the left side is open too. A zero or negative width gives x.
    double width = this.width;
    return NumberUtils.isPositiveInfinite(width)
        ? NumberUtils.isNegativeInfinite(x) ? Double.NaN : Double.POSITIVE_INFINITY
        : width > 0 ? x + width * 0.5 : x;
  }

  /**
   * Returns the Y coordinate of the center; NaN if the rectangle spans the whole vertical axis.
   */
  @Override
  public final double getCenterY()
  {
    // Same rule as getCenterX, on the vertical axis.
    double height = this.height;
    return NumberUtils.isPositiveInfinite(height)
        ? NumberUtils.isNegativeInfinite(y) ? Double.NaN : Double.POSITIVE_INFINITY
        : height > 0 ? y + height * 0.5 : y;
  }

  /**
   * Returns the largest X coordinate of the rectangle.
   */
  @Override
  public final double getMaxX()
  {
    // The infinity check keeps an open side at positive infinity even when x is negative infinity,
    // where x + width would be NaN. An empty or zero width gives x.
    double width = this.width;
    return NumberUtils.isPositiveInfinite(width) ? Double.POSITIVE_INFINITY : width > 0 ? x + width : x;
  }

  /**
   * Returns the largest Y coordinate of the rectangle.
   */
  @Override
  public final double getMaxY()
  {
    // Same rule as getMaxX, on the vertical axis.
    double height = this.height;
    return NumberUtils.isPositiveInfinite(height) ? Double.POSITIVE_INFINITY : height > 0 ? y + height : y;
  }

  /**
   * Returns the lower left corner of the rectangle.
   */
  @Override
  @Nonnull
  public final Point getBottomLeft()
  {
    return new Point(x, getMaxY());
  }

  /**
   * Returns the lower right corner of the rectangle.
   */
  @Override
  @Nonnull
  public final Point getBottomRight()
  {
    return new Point(getMaxX(), getMaxY());
  }

  /**
   * Returns the upper left corner of the rectangle.
   */
  @Override
  @Nonnull
  public final Point getTopLeft()
  {
    return new Point(x, y);
  }

  /**
   * Returns the upper right corner of the rectangle.
   */
  @Override
  @Nonnull
  public final Point getTopRight()
  {
    return new Point(getMaxX(), y);
  }

  /**
   * Returns only the size; a negative component still marks an empty rectangle.
   */
  @Override
  @Nonnull
  public final SizeD toPointImpl()
  {
    return new SizeD(width, height);
  }

  /**
   * Constructs a rectangle from the coordinates of its top-left corner and its size.
   *
   * @param x The X coordinate of the top-left corner.
   * @param y The Y coordinate of the top-left corner.
   * @param width The width of the rectangle.
   * @param height The height of the rectangle.
   */
  public Rectangle(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Constructs a Rectangle2D that includes two points. The first point does not have to
   * represent the actual top-left corner, while the other represent the bottom-right corner.
   * @param p1 Some corner of the rectangle.
   * @param p2 The opposite corner of the rectangle.
   */
  public Rectangle(@Nonnull Point p1, @Nonnull Point p2)
  {
    // Sorts each axis on its own, so any two opposite corners give a non-negative size. Worked: p1
    // = (5, 1), p2 = (2, 4) gives x = 2, width = 3, y = 1, height = 3.
    if (p1.x <= p2.x)
    {
      x = p1.x;
      width = p2.x - p1.x;
    }
    else
    {
      x = p2.x;
      width = p1.x - p2.x;
    }
    if (p1.y <= p2.y)
    {
      y = p1.y;
      height = p2.y - p1.y;
    }
    else
    {
      y = p2.y;
      height = p1.y - p2.y;
    }
  }

  /**
   * Constructs a rectangle from a point and size.
   * @param location The top-left corner coordinate.
   * @param size The size of rectangle.
   */
  public Rectangle(@Nonnull Point location, @Nonnull SizeD size)
  {
    // The size is taken unchanged, so a negative component produces an empty rectangle.
    x = location.x;
    y = location.y;
    width = size.width;
    height = size.height;
  }

  /**
   * Returns an instance that represents the same rectangle but translated by the given vector.
   * @param delta The delta to which the top-left corner coordinates are added.
   */
  @Nonnull
  public Rectangle translate(@Nonnull Point delta)
  {
    // Only the corner moves; an empty or open rectangle keeps its size.
    return new Rectangle(x + delta.x, y + delta.y, width, height);
  }

  /** Same as {@link #translate(Point)}. */
  @Nonnull
  public Rectangle translated(@Nonnull Point delta) {
    return translate(delta);
  }

  /**
   * Tests whether another {@link Rectangle} lies completely within this rectangle.
   *
   * @param other The other bounds that is to be tested against this.
   * @param margin Enlarges this rectangle on every side for the test.
   * @return <code>true</code> if the <code>other</code> bounds lie within this bounds, <code>false</code> otherwise.
   */
  public final boolean intersects(@Nonnull Rectangle other, double margin)
  {
    // Returns false when either rectangle has a negative side. The margin is added on every side,
    // so width and height grow by twice its value.
    if (isNonNegativeSize() || other.isNonNegativeSize()) return false;
    return margin == 0 ?
        containsPoint(x, y, width, height, other.x, other.y, other.width, other.height)
        : containsPoint(x - margin, y - margin, width + 2 * margin, height + 2 * margin,
            other.x, other.y, other.width, other.height);
  }

  /**
   * Tests whether another rectangle lies completely within this rectangle.
   *
   * @param other The other bounds that is to be tested against this.
   * @param margin Enlarges this rectangle on every side for the test.
   * @return <code>true</code> if the <code>other</code> bounds lie within this bounds, <code>false</code> otherwise.
   */
  @Override
  public final boolean intersects(@Nonnull RectLike other, double margin)
  {
    // RectLike supplies the location through getX2 and getY2 and the size through getX and getY,
    // so the arguments are passed in that order.
    if (isNonNegativeSize() || other.isNonNegativeSize()) return false;
    return margin == 0 ?
        containsPoint(x, y, width, height, other.getX2(), other.getY2(), other.getX(), other.getY())
        : containsPoint(x - margin, y - margin, width + 2 * margin, height + 2 * margin,
            other.getX2(), other.getY2(), other.getX(), other.getY());
  }

  /**
   * Tests whether a point lies within this {@link Rectangle}.
   *
   * @param startLocation The point that is to be tested against this.
   * @param margin Enlarges this rectangle on every side for the test.
   * @return <code>true</code> if the point lies within this bounds, <code>false</code> otherwise.
   */
  @Override
  public final boolean intersectsLine(@Nonnull PointLike startLocation, double margin)
  {
    // A margin of zero skips inflation; any other margin is applied on all four sides.
    return margin == 0 ? containsPoint(x, y, width, height, startLocation.getX(), startLocation.getY())
        : containsPointInflated(x, y, width, height, startLocation.getX(), startLocation.getY(), margin);
  }

  /**
   * Tests whether a point lies within this {@link Rectangle}.
   *
   * @param startLocation The point that is to be tested against this.
   * @param margin Enlarges this rectangle on every side for the test.
   * @return <code>true</code> if the point lies within this bounds, <code>false</code> otherwise.
   */
  public final boolean intersectsPoint(@Nonnull Point startLocation, double margin)
  {
    // Same margin handling as intersectsLine.
    return margin == 0 ? containsPoint(x, y, width, height, startLocation.x, startLocation.y)
        : containsPointInflated(x, y, width, height, startLocation.x, startLocation.y, margin);
  }

  /**
   * Checks whether this rectangle is empty, that is, whether its width or height is negative.
   */
  @Override
  public final boolean isNonNegativeSize()
  {
    // True when either size component is negative, the sole marker of an empty rectangle; zero
    // sizes are not empty.
    return width < 0 || height < 0;
  }

  /**
   * True only for a non-empty rectangle whose corner and size are all finite.
   */
  public final boolean isFinite()
  {
    return hasFiniteSize() && DoubleUtils.isFinite(x) && DoubleUtils.isFinite(y);
  }

  /**
   * False for empty rectangles and for open sides; distanceTo and distanceToRect rely on this to
   * return 0.
   */
  final boolean hasFiniteSize()
  {
    return (!isNonNegativeSize() && DoubleUtils.isFinite(width) && DoubleUtils.isFinite(height));
  }

  /**
   * Checks whether this rectangle is empty or all of its components are finite.
   */
  @Deprecated
  @ApiMarker
  public final boolean isValid()
  {
    // An empty rectangle counts as valid whatever its coordinates.
    return isNonNegativeSize() || (DoubleUtils.isFinite(x) && DoubleUtils.isFinite(y) && DoubleUtils.isFinite(width) && DoubleUtils.isFinite(height));
  }

  /**
   * Grows the <code>this</code> by the specified <code>in</code>.
   * @param in the specified <code>InsetsD</code>
   * @return a Rectangle grown by the specified <code>in</code>
   *         without modifying <code>this</code>
   */
  @Nonnull
  public final Rectangle grow(@Nonnull InsetsD in)
  {
    // Empty rectangles are returned unchanged, so insets never make them non-empty.
    if (width < 0 || height < 0)
        return this;
    double x0 = x - in.left;
    double y0 = y - in.top;
    // Going through getMaxX keeps an open side infinite. Worked: x = 10, width = 20, left = 2,
    // right = 3 gives x0 = 8, x1 = 33 and width 25.
    double x1 = getMaxX() + in.right;
    double y1 = getMaxY() + in.bottom;
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /**
   * Shrinks the <code>this</code> by the specified <code>in</code>.
   * @param in the specified <code>InsetsD</code>
   * @return a Rectangle shrink by the specified <code>in</code>
   *         without modifying <code>this</code>
   */
  @Nonnull
  public final Rectangle shrink(@Nonnull InsetsD in)
  {
    if (width < 0 || height < 0)
        return this;
    double x0 = x + in.left;
    double y0 = y + in.top;
    // Insets larger than the size give a negative width or height, so the result is empty. Worked:
    // width 10 with left 4 and right 7 gives width -1.
    double x1 = getMaxX() - in.right;
    double y1 = getMaxY() - in.bottom;
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /**
   * Returns the smallest rectangle that contains <code>rect1</code> and the point <code>p2</code>.
   * If <code>rect1</code> is empty, a zero-sized rectangle at <code>p2</code> is returned.
   * @param rect1 The rectangle to be enlarged
   * @param p2 The point to include
   * @return a new rectangle that includes <code>rect1</code> and <code>p2</code>
   */
  public static Rectangle include(@Nonnull Rectangle rect1, @Nonnull Point p2)
  {
    // An empty rectangle contributes nothing, so the result is the point with zero size, which is
    // not empty.
    if (rect1.width < 0 || rect1.height < 0)
      return new Rectangle(p2.x, p2.y, 0, 0);
    double x0 = Math.min(rect1.x, p2.x);
    double y0 = Math.min(rect1.y, p2.y);
    double x1 = Math.max(rect1.getMaxX(), p2.x);
    double y1 = Math.max(rect1.getMaxY(), p2.y);
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /**
   * Grows <code>rect1</code> by the specified <code>in</code>.
   * @param rect1 The rectangle to be inflated
   * @param in The InsetsD to inflate <code>rect1</code>
   * @return <code>rect1</code> inflated by the specified <code>in</code>
   */
  public static Rectangle inflate(@Nonnull Rectangle rect1, @Nonnull InsetsD in)
  {
    if (rect1.width < 0 || rect1.height < 0)
        return rect1;
    double x0 = rect1.x - in.left;
    double y0 = rect1.y - in.top;
    double x1 = rect1.getMaxX() + in.right;
    double y1 = rect1.getMaxY() + in.bottom;
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /**
   * Returns the smallest rectangle that contains both <code>rect1</code> and <code>rect2</code>.
   * If one of them is empty, the other one is returned.
   * @param rect1 The first rectangle
   * @param rect2 The second rectangle
   * @return the union of both rectangles
   */
  public static Rectangle union(@Nonnull Rectangle rect1, @Nonnull Rectangle rect2)
  {
    // The other argument is returned as it is, and it may itself be empty.
    if (rect1.width < 0 || rect1.height < 0)
      return rect2;
    if (rect2.width < 0 || rect2.height < 0)
      return rect1;
    // Worked: (0, 0, 4, 4) and (6, 2, 2, 5) give x0 = 0, y0 = 0, x1 = 8, y1 = 7, so the union is
    // (0, 0, 8, 7).
    double x0 = Math.min(rect1.x, rect2.x);
    double y0 = Math.min(rect1.y, rect2.y);
    double x1 = Math.max(rect1.getMaxX(), rect2.getMaxX());
    double y1 = Math.max(rect1.getMaxY(), rect2.getMaxY());
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  public static boolean isSameAs(@Nonnull Rectangle bounds1, @Nonnull Rectangle bounds2)
  {
    // Exact component comparison as in equals; no tolerance is applied.
    return bounds1.isSameAs(bounds2);
  }

  public static boolean isDifferent(@Nonnull Rectangle bounds1, @Nonnull Rectangle bounds2)
  {
    return !isSameAs(bounds1, bounds2);
  }

  @Nonnull
  public final MutableRectangle toFloatRectangle()
  {
    return new MutableRectangle(x, y, width, height);
  }

  @Nonnull
  public final Rectangle expand(double distance)
  {
    // A distance of zero returns this instance; a negative distance shrinks every side.
    if (width < 0 || height < 0 || distance == 0.0)
        return this;
    return new Rectangle(x - distance, y - distance, width + distance * 2.0, height + distance * 2.0);
  }

  /** A copy grown by the insets on each side (negative insets shrink it); an empty rectangle stays as it is. */
  @Nonnull
  public final Rectangle expand(@Nonnull InsetsD insets)
  {
    if (width < 0 || height < 0)
        return this;
    return new Rectangle(x - insets.left, y - insets.top, width + insets.left + insets.right,
        height + insets.top + insets.bottom);
  }

  @Nonnull
  public final Rectangle contract(double distance)
  {
    // A distance over half the width or height yields a negative size, so the result is empty.
    // Worked: width 4 contracted by 3 gives width -2.
    if (width < 0 || height < 0 || distance == 0.0)
        return this;
    return new Rectangle(x + distance, y + distance, width - distance * 2.0, height - distance * 2.0);
  }

  public final double getArea()
  {
    // Empty rectangles report 0; an open side with a positive other side gives an infinite area.
    return isNonNegativeSize() ? 0 : width * height;
  }

  /**
   * Finds out if a polyline given by a sequence of points intersects this rectangle.
   * @param outline An iterable yielding the points of the polyline.
   * @return if the points intersect or not.
   */
  public final boolean intersectsOutline(@Nonnull Iterable<PointLike> outline)
  {
    // Empty rectangles never intersect. An outline with fewer than two points has no segment and
    // returns false.
    if (isNonNegativeSize()) return false;
    Cursor3<PointLike> cur = AddAllHelper.cursorOf(outline);
    if (cur.advance())
    {
      var start = cur.current();
      while (cur.advance())
      {
        var end = cur.current();
        // Each consecutive pair forms one segment. The last point is never joined back to the
        // first.
        if (intersectsSegment(PointUtils.toPoint(start), PointUtils.toPoint(end)))
          return true;
        start = end;
      }
    }
    return false;
  }

  /**
   * Simple rectangle intersection check.
   * @param r1 Another rectangle.
   * @return if the rectangles intersect as Rectangle objects. (Empty rectangle will never intersect anything.)
   */
  public final boolean intersectsRect(@Nonnull Rectangle r1)
  {
    // intersectsBox returns false when either rectangle has a negative size.
    return intersectsBox(x, y, width, height, r1.x, r1.y, r1.width, r1.height);
  }

  /**
   * Checks whether the line segment between two points intersects this rectangle.
   * @param a One end point of the segment.
   * @param b The other end point of the segment.
   * @return True if this rectangle and the segment between points <code>a</code> and <code>b</code> have shared
   * area.
   */
  public final boolean intersectsSegment(@Nonnull Point a, @Nonnull Point b)
  {
    return segmentIntersects(x, y, width, height, a.x, a.y, b.x, b.y);
  }

  @Deprecated
  @ApiMarker
  public static boolean segmentIntersects(double x, double y, double w, double h, double x1, double y1,
                                          double x2, double y2)
  {
    // A zero width or height also returns false here, unlike containsPoint, which accepts zero
    // sizes.
    if (w <= 0 || h <= 0) return false;

    // Open sides are passed as positive infinity directly because x + w would be NaN when x is
    // negative infinity.
    return clipSegment(x, y, NumberUtils.isPositiveInfinite(w) ? Double.POSITIVE_INFINITY : x + w,
        NumberUtils.isPositiveInfinite(h) ? Double.POSITIVE_INFINITY : y + h, x1, y1, x2, y2);
  }

  /**
   * Clips the segment (x3, y3)-(x4, y4) against the box (x, y)-(x2, y2) by moving its first end point
   * onto the box borders until it lies inside or the segment is found to be outside.
   */
  private static boolean clipSegment(double x, double y, double x2, double y2, double x3, double y3, double x4, double y4)
  {
    // If either end point lies inside the box, the segment intersects.
    int c0 = outcode(x, y, x2, y2, x3, y3);
    if (c0 == 0) return true;
    int c1 = outcode(x, y, x2, y2, x4, y4);
    if (c1 == 0) return true;
    while (c0 != 0)
    {
      // If both points lie beyond the same side (a shared outcode bit), the whole segment is
      // outside.
      if ((c0 & c1) != 0)
        return false;

      double nx2 = 0;
      double ny2 = 0;

      // Bits 1 and 2 mark left and right. If x4 equaled x3, both ends would share that bit and the
      // check above would already have returned, so this division is not by zero.
      if ((c0 & 3) != 0)
      {
        // left and/or right
        nx2 = (c0 & 2) != 0 ? x2 : x;
        ny2 = y3 + (nx2 - x3) * (y4 - y3) / (x4 - x3);
      }
      else
      {
        // Bit 8 marks y greater than the bottom and bit 4 y less than the top.
        ny2 = (c0 & 8) != 0 ? y2 : y;
        nx2 = x3 + (ny2 - y3) * (x4 - x3) / (y4 - y3);
      }
      // The first point moves onto the border line it crossed and its outcode is recomputed. The
      // loop ends when it lies inside or a shared bit proves the segment is outside.
      x3 = nx2;
      y3 = ny2;
      c0 = outcode(x, y, x2, y2, x3, y3);
    }
    return true;
  }

  /**
   * Returns the location where the line segment from a start point inside this rectangle to an end point
   * outside of it crosses the border, or <code>null</code> if there is no such location.
   *
   * @see #getTopLeft()
   * @see #getBottomRight()
   * @param a  The start point of a line segment.
   * @param b The end point of a line segment.
   */
  @Nullable
  public final Point findIntersection(@Nonnull Point a, @Nonnull Point b)
  {
    // An empty rectangle has no border to cross.
    if (isNonNegativeSize()) return null;
    // Open rectangles use the edge search, which tests only finite edges.
    if ((NumberUtils.isPositiveInfinite(width)) || (NumberUtils.isPositiveInfinite(height)))
      return findEdgeIntersection(a.x, a.y, b.x, b.y);

    double rectX = x;
    double rectY = y;
    double rectWidth = width;
    double rectHeight = height;

    // The end point has to be outside and the start point inside of the rectangle
    if (Rectangle.outcode(rectX, rectY, rectX + rectWidth, rectY + rectHeight, b.x, b.y) == 0)
      return null;
    if (Rectangle.outcode(rectX, rectY, rectX + rectWidth, rectY + rectHeight, a.x, a.y) != 0)
      return null;

    double lx0 = a.x;
    double ly0 = a.y;

    double lx1 = b.x;
    double ly1 = b.y;

    double dx = lx1 - lx0;
    double dy = ly1 - ly0;

    // t runs along the crossed edge from 0 at its left end to 1 at its right end, so rectX +
    // rectWidth * t is the crossing point.
    if (dx > 0)
    {
      // leaves through the top or bottom edge, else through the right edge
      double horizontal = -(rectWidth * dy);
      // Zero means dy or the width is zero, so no top or bottom crossing is possible and only the
      // vertical edge is tried.
      if (horizontal != 0)
      {
        if (dy > 0)
        {
          double t = (dx * (ly0 - (rectY + rectHeight)) - dy * (lx0 - rectX)) / horizontal;
          if (t >= 0 && t <= 1)
            return new Point(rectX + rectWidth * t, rectY + rectHeight);
        }
        else
        {
          double t = (dx * (ly0 - rectY) - dy * (lx0 - rectX)) / horizontal;
          if (t >= 0 && t <= 1)
            return new Point(rectX + rectWidth * t, rectY);
        }
      }
      double vertical = rectHeight * dx;
      if (vertical != 0)
      {
        // Here t runs down the right edge from 0 at the top to 1 at the bottom.
        double t = (dx * (ly0 - rectY) - dy * (lx0 - (rectX + rectWidth))) / vertical;
        return new Point(rectX + rectWidth, rectY + rectHeight * t);
      }
      // Reached only when the edge terms vanish, as with a zero height; the start point is
      // returned.
      return a;
    }

    // leaves through the top or bottom edge, else through the left edge
    double horizontal = -(rectWidth * dy);
    if (horizontal != 0)
    {
      if (dy > 0)
      {
        double t = (dx * (ly0 - (rectY + rectHeight)) - dy * (lx0 - rectX)) / horizontal;
        if (t >= 0 && t <= 1)
          return new Point(rectX + rectWidth * t, rectY + rectHeight);
      }
      else
      {
        double t = (dx * (ly0 - rectY) - dy * (lx0 - rectX)) / horizontal;
        if (t >= 0 && t <= 1)
          return new Point(rectX + rectWidth * t, rectY);
      }
    }
    double vertical = rectHeight * dx;
    if (vertical != 0)
    {
      double t = (dx * (ly0 - rectY) - dy * (lx0 - rectX)) / vertical;
      return new Point(rectX, rectY + rectHeight * t);
    }
    return a;
  }

  @Nullable
  private Point findEdgeIntersection(double lx0, double ly0, double lx1, double ly1)
  {
    // Unlike findIntersection, this does not check that the start lies inside. It returns the
    // first hit in the order top, bottom, left, right.
    double rx = x;
    double ry = y;
    double w = width;
    double h = height;

    double dx = lx1 - lx0;
    double dy = ly1 - ly0;

    // Edges at an infinite coordinate cannot be crossed and are skipped. A dy of zero means the
    // line runs parallel to the horizontal edges.
    if (!NumberUtils.isNegativeInfinite(ry) && !NumberUtils.isPositiveInfinite(ry) && dy != 0.0)
    {
      double y1 = ry;
      double t = (y1 - ly0) / dy;
      // Only t >= 0 is required, so the hit may lie beyond the end point in the same direction.
      if (t >= 0.0)
      {
        double x1 = lx0 + (t * dx);
        if (rx <= x1 && (NumberUtils.isPositiveInfinite(w) || x1 <= rx + w))
          return new Point(x1, y1);
      }
      // Try the other edge (y + h)
      if (!NumberUtils.isPositiveInfinite(h))
      {
        double y2 = ry + h;
        t = (y2 - ly0) / dy;
        if (t >= 0.0)
        {
          double x2 = lx0 + (t * dx);
          if (rx <= x2 && (NumberUtils.isPositiveInfinite(w) || x2 <= rx + w))
            return new Point(x2, y2);
        }
      }
    }

    // Check vertical edges
    if (!NumberUtils.isNegativeInfinite(rx) && !NumberUtils.isPositiveInfinite(rx) && dx != 0.0)
    {
      double x1 = rx;
      double t = (x1 - lx0) / dx;
      if (t >= 0.0)
      {
        double y1 = ly0 + (t * dy);
        if (ry <= y1 && (NumberUtils.isPositiveInfinite(h) || y1 <= ry + h))
          return new Point(x1, y1);
      }
      // Try the other edge (x + w)
      if (!NumberUtils.isPositiveInfinite(w))
      {
        double x2 = rx + w;
        t = (x2 - lx0) / dx;
        if (t >= 0.0)
        {
          double y2 = ly0 + (t * dy);
          if (ry <= y2 && (NumberUtils.isPositiveInfinite(h) || y2 <= ry + h))
            return new Point(x2, y2);
        }
      }
    }
    return null;
  }

  /**
   * Tests whether a possibly rotated rectangle is intersecting this rectangle.
   *
   * @param r0 The other rectangle that is to be tested against this.
   * @param margin Adjusts the graph element's size for intersection test in order to take care for selection tolerance
   * when testing for hitability.
   * @return <code>true</code> if this bounds intersect the <code>bounds</code>, <code>false</code> otherwise.
   */
  public final boolean intersectsRotated(@Nonnull Bounds r0, double margin)
  {
    if (width < 0 || height < 0)
      return false;

    // The size of r0 is read through getX and getY, its anchor through getMinX and getMinY, and
    // its spin components through getMaxX and getMaxY.
    double width0 = r0.getX();
    double height0 = r0.getY();
    if (width0 < 0 || height0 < 0)
      return false;

    double x0 = r0.getMinX();
    double y0 = r0.getMinY();
    // If the anchor of r0 lies within this rectangle inflated by the margin, they intersect
    // without further tests.
    if (containsPointInflated(x, y, width, height, x0, y0, margin))
      return true;

    double verticalSpin = r0.getMaxX();
    double horizontalSpin = r0.getMaxY();

    double deltaX;
    double deltaY;

    // Spin (0, -1) is the unrotated case. r0 then extends upward from its anchor, so an
    // axis-aligned box starting at y0 - height0 is tested.
    if (verticalSpin == 0 && horizontalSpin == -1)
      return intersectsBox(x - margin, y - margin, width + margin + margin, height + margin + margin, x0, y0 - height0, width0, height0);

    boolean flatShape = NumberUtils.isPositiveInfinite(width0);
    boolean thinShape = NumberUtils.isPositiveInfinite(height0);

    // project the corners of the other rectangle onto the X axis
    double left = -horizontalSpin * width0;
    double right = x0 + verticalSpin * height0;
    // With both sizes infinite, summing the corner terms could give infinity minus infinity, so
    // the far corner is chosen from the signs of the spin components instead.
    double farLeft = (flatShape && thinShape) ?
        verticalSpin == horizontalSpin ? x0 : verticalSpin - horizontalSpin > 0 ?
            Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY
        : right + left;
    double farRight = x0 + left;
    deltaX = x - margin;
    double spanX = width + 2 * margin;
    // Separating axis test: the rectangles are disjoint as soon as their projections onto one of
    // the four axes fail to overlap.
    if (!overlapsInterval(deltaX, deltaX + spanX, x0, right, farLeft, farRight))
      return false;

    // project the corners of the other rectangle onto the Y axis
    double leftDown = verticalSpin * width0;
    double rightDown = y0 + horizontalSpin * height0;
    double farLeftDown = (flatShape && thinShape) ?
        verticalSpin == -horizontalSpin ? y0 : horizontalSpin + verticalSpin > 0 ?
            Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY
        : rightDown + leftDown;
    double farRightDown = y0 + leftDown;
    deltaY = y - margin;
    double spanY = height + 2 * margin;
    if (!overlapsInterval(deltaY, deltaY + spanY, y0, rightDown, farLeftDown, farRightDown))
      return false;

    // An infinite span on both axes is handled from the spin signs, as above, to avoid NaN from
    // infinity minus infinity.
    boolean smallWidth = NumberUtils.isPositiveInfinite(spanX);
    boolean smallHeight = NumberUtils.isPositiveInfinite(spanY);

    // project the corners of this rectangle onto the axes of the other rectangle
    double os = deltaX - x0, ot = deltaY - y0;

    // Projects this rectangle onto the two axes of r0, measured from its anchor. r0 covers 0 to
    // width0 on the first axis and -height0 to 0 on the second.
    double left1 = ot * verticalSpin - os * horizontalSpin;
    if (!overlapsInterval(0, width0,
        left1, left1 - spanX * horizontalSpin,
        smallWidth && smallHeight ?
            horizontalSpin - verticalSpin < 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY
            : left1 - spanX * horizontalSpin + spanY * verticalSpin,
        left1 + spanY * verticalSpin
    ))
      return false;

    double left2 = -os * verticalSpin - ot * horizontalSpin;
    if (!overlapsInterval(-height0, 0,
        left2, left2 - spanX * verticalSpin,
        smallWidth && smallHeight ?
            verticalSpin + horizontalSpin < 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY
            : left2 - spanX * verticalSpin - spanY * horizontalSpin,
        left2 - spanY * horizontalSpin
    ))
      return false;

    // No separating axis was found, so the rectangles overlap.
    return true;
  }

  private static boolean overlapsInterval(double x1, double x2, double baseline, double top, double farLeft, double farRight)
  {
    // When x1 lies at or above baseline, overlap needs some projected corner at or above x1;
    // otherwise some corner must lie at or below x2.
    if (x1 >= baseline)
    {
      if (x1 == baseline) return true;
      if (x1 <= top) return true;
      if (x1 <= farLeft) return true;
      if (x1 <= farRight) return true;
    }
    else
    {
      if (x2 >= baseline) return true;
      if (x2 >= top) return true;
      if (x2 >= farLeft) return true;
      if (x2 >= farRight) return true;
    }
    return false;
  }

  /**
   * Returns the distance to a certain Point. If the rectangle is empty or infinite, or already
   * {@link #intersectsPoint contains} the given point, the method returns <code>0.</code>.
   * @param point The point to which distance should be computed.
   * @return 0 if this Rectangle {@link #intersectsPoint(Point, double)} the given point, the distance between them otherwise.
   */
  public final double distanceTo(@Nonnull Point point)
  {
    // Returns 0 for empty or open rectangles, and for points inside or on the border.
    if (!hasFiniteSize() || intersectsPoint(point, 0))
      return 0;
    // Clamping the point to the rectangle gives its nearest point. Worked: rectangle (0, 0, 10,
    // 10) and point (13, 14) clamp to (10, 10), a distance of 5.
    double x1 = Math.max(x, Math.min(point.x, getMaxX()));
    double y1 = Math.max(y, Math.min(point.y, getMaxY()));
    double dx = point.x - x1;
    double dy = point.y - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the distance between two rectangles. If one of them is empty or infinite, or they already
   * {@link #intersectsRect intersect}, the method returns <code>0.</code>.
   * @param rect0 The rectangle to which distance should be computed.
   * @return 0 if this Rectangle {@link #intersectsRect(Rectangle) intersects} the given rectangle, the distance between them otherwise.
   */
  public final double distanceToRect(@Nonnull Rectangle rect0)
  {
    // Returns 0 when either rectangle is empty or open, or when they touch or overlap.
    if (!hasFiniteSize() || !rect0.hasFiniteSize() || intersectsRect(rect0))
      return 0;
    // Worked: x ranges 0–10 and 13–20 give dx = 3, and y ranges 0–10 and 14–20 give dy = 4, so the
    // distance is 5.
    double dx = gap(x, getMaxX(), rect0.x, rect0.getMaxX());
    double dy = gap(y, getMaxY(), rect0.y, rect0.getMaxY());
    return Math.sqrt(dx * dx + dy * dy);
  }

  private static double gap(double min0, double max0, double min1, double max1)
  {
    // The result is negative when the second range lies to the left; squaring makes the sign
    // irrelevant. Overlapping ranges give 0, so side neighbours are measured along one axis only.
    if (max1 < min0) return max1 - min0;
    if (max0 < min1) return min1 - max0;
    return 0.0;
  }

  @Override
  public String toString()
  {
    return "RectD [X: " + x + ", Y: " + y + ", Width: "+width+", Height: "+height+"]";
  }

  /**
   * Creates a rectangle based on a center point and a size.
   * @param center The center point of the rectangle to be created.
   * @param size determines the new object's Width and Height.
   * @return A {@link Rectangle} centered at the given {@link Point}.
   */
  @Nonnull
  public static Rectangle centeredAt(@Nonnull Point center, @Nonnull SizeD size)
  {
    // A non-positive size is not halved, so the center becomes the corner of an empty or
    // zero-sized result. Worked: center (10, 10), size (4, 6) gives corner (8, 7).
    return new Rectangle(
        center.x - (size.width > 0 ? size.width * 0.5 : 0),
        center.y - (size.height > 0 ? size.height * 0.5 : 0),
        size.width,
        size.height);
  }

  /**
   * Compares the components of both rectangles exactly.
   * @param other Other instance.
   * @return If both instances have the same components.
   */
  private boolean isSameAs(@Nonnull Rectangle other)
  {
    return hasSameComponents(other);
  }

  /**
   * Tests the equality of the two bounds objects as defined by isSameAs.
   */
  @Override
  public boolean equals(Object other)
  {
    if (other==null) return false;
    // The class is final, so this exact-class test admits the same objects as instanceof.
    if (other.getClass()!=Rectangle.class) return false;
    return isSameAs((Rectangle)other);
  }

  @Override
  public int hashCode()
  {
    // equals and hashCode both follow Double semantics: 0.0 and -0.0 differ, and NaN equals NaN.
    return Objects.hash(x, y, width, height);
  }

  /**
   * Checks whether the second box lies within the first; a positive infinite width or height of the first box
   * leaves that side open.
   */
  static boolean containsPoint(double rx, double ry, double rw, double rh, double px, double py, double pw, double ph)
  {
    if (px < rx || py < ry)
      return false;

    double rw2 = 0;
    double rh2 = 0;
    // A NaN right edge is caught by rw2 != rw2, which holds only for NaN. Worked: rx = 0, rw = 10
    // and px = 2, pw = 5 give a right edge of 7, within 10, so the second box fits.
    if (!NumberUtils.isPositiveInfinite(rw) && ((rw2 = pw + px) != rw2 || rx + rw < rw2))
    {
      return false;
    }
    if (!NumberUtils.isPositiveInfinite(rh) && ((rh2 = ph + py) != rh2 || ry + rh < rh2))
      return false;
    return true;
  }

  @Deprecated
  @ApiMarker
  public static boolean containsPoint(double x, double y, double w, double h, double px, double py)
  {
    // Comparisons with NaN are always false, so without this check a NaN point would pass every
    // test below.
    if (w < 0 || h < 0 || Double.isNaN(px) || Double.isNaN(py))
      return false;
    if (px < x || py < y)
      return false;
    // The right and bottom borders count as inside.
    if (!NumberUtils.isPositiveInfinite(w)
      && w < px - x)
    {
      return false;
    }
    if (!NumberUtils.isPositiveInfinite(h)
      && h < py - y)
      return false;
    return true;
  }

  @Deprecated
  @ApiMarker
  public static boolean containsPointInflated(double x, double y, double w, double h, double px, double py, double margin)
  {
    // Emptiness is checked before inflating so a margin cannot revive an empty rectangle: width -1
    // with margin 1 would become width 1.
    if (w < 0 || h < 0 || Double.isNaN(px) || Double.isNaN(py))
      return false;
    return containsPoint(x - margin, y - margin, w + margin + margin, h + margin + margin, px, py);
  }

  static int outcode(double x0, double y0, double x1, double y1, double px, double py)
  {
    // Bit 1 is left of x0, 2 right of x1, 4 y less than y0, 8 y greater than y1; 0 means inside or
    // on the border. Worked: a point left of and above the box gives 5.
    int bits = 0;
    if (px < x0)
    {
      bits = 1;
    }
    else if (px > x1)
    {
      bits = 2;
    }

    if (py < y0)
    {
      bits |= 4;
    }
    else if (py > y1)
    {
      bits |= 8;
    }
    return bits;
  }

  @Deprecated
  @ApiMarker
  public static boolean intersectsBox(double x0, double y0, double w0, double h0, double x2, double y2, double w2, double h2)
  {
    // Zero sizes take part; only negative sizes count as empty.
    if (w2 < 0 || h2 < 0 || w0 < 0 || h0 < 0) return false;

    // Open sides use positive infinity directly, avoiding the NaN from negative infinity plus
    // positive infinity.
    double x1 = NumberUtils.isPositiveInfinite(w2) ? Double.POSITIVE_INFINITY : x2 + w2;
    double y1 = NumberUtils.isPositiveInfinite(h2) ? Double.POSITIVE_INFINITY : y2 + h2;
    double x3 = NumberUtils.isPositiveInfinite(w0) ? Double.POSITIVE_INFINITY : x0 + w0;
    double y3 = NumberUtils.isPositiveInfinite(h0) ? Double.POSITIVE_INFINITY : y0 + h0;

    // If the first box's top-left lies in the second, they intersect.
    int code0 = outcode(x2, y2, x1, y1, x0, y0);
    if (code0 == 0)
      return true;
    // Otherwise overlap is reported unless both corners of the first box lie beyond the same side
    // of the second. Worked: second box (0, 0, 10, 10) and first box (12, 0, 5, 5) give bit 2 for
    // both corners, so the result is false.
    return (code0 & outcode(x2, y2, x1, y1, x3, y3)) == 0;
  }

  /**
   * Returns the left coordinate; RectLike reads location from getX2 and getY2 and size from getX
   * and getY.
   */
  @Override
  public final double getX2()
  {
    return x;
  }

  @Override
  public final double getY2()
  {
    return y;
  }

  @Override
  public final double getX()
  {
    // Returns the width, which toRectangle2D passes as the AWT width.
    return width;
  }

  @Override
  public final double getY()
  {
    return height;
  }

  @Override
  public final double getWidth()
  {
    return width;
  }

  /** The upper left corner (x, y). */
  @Nonnull
  public final Point getLocation()
  {
    return getTopLeft();
  }

  /** Same as {@link #getTopLeft()}. */
  @Nonnull
  public final Point topLeft()
  {
    return getTopLeft();
  }

  /** Same as {@link #getTopLeft()}. */
  @Nonnull
  public final Point getUpperLeft()
  {
    return getTopLeft();
  }

  /** Same as {@link #getTopRight()}. */
  @Nonnull
  public final Point topRight()
  {
    return getTopRight();
  }

  /** Same as {@link #getTopRight()}. */
  @Nonnull
  public final Point getUpperRight()
  {
    return getTopRight();
  }

  /** Same as {@link #getBottomRight()}. */
  @Nonnull
  public final Point bottomRight()
  {
    return getBottomRight();
  }

  /** Same as {@link #getBottomRight()}. */
  @Nonnull
  public final Point getLowerRight()
  {
    return getBottomRight();
  }

  /** Same as {@link #getBottomLeft()}. */
  @Nonnull
  public final Point bottomLeft()
  {
    return getBottomLeft();
  }

  /** Same as {@link #getBottomLeft()}. */
  @Nonnull
  public final Point getLowerLeft()
  {
    return getBottomLeft();
  }

  /** Same as {@link #getCenter()}. */
  @Nonnull
  public final Point center()
  {
    return getCenter();
  }

  /** The size (width, height). */
  @Nonnull
  public final SizeD getSize()
  {
    return toPointImpl();
  }

  /** Same as {@link #getSize()}. */
  @Nonnull
  public final SizeD getDimension()
  {
    return getSize();
  }

  /** Same as {@link #intersectsPoint(Point, double)}: whether the point lies in this rectangle grown by margin. */
  public final boolean contains(@Nonnull Point point, double margin)
  {
    return intersectsPoint(point, margin);
  }

  /** Same as {@link #containsPoint(double, double, double, double, double, double)}. */
  public static boolean contains(double x, double y, double w, double h, double px, double py)
  {
    return containsPoint(x, y, w, h, px, py);
  }

  /** This rectangle as an axis-aligned {@link OrientedRectangle}. */
  @Nonnull
  public final Bounds toBounds()
  {
    return new OrientedRectangle(this);
  }

  /** Whether the given bounds intersect this rectangle grown by tolerance on every side. */
  public final boolean isNear(@Nonnull Bounds bounds, double tolerance)
  {
    return toBounds().intersects(bounds, tolerance);
  }

  @Override
  public final double getHeight()
  {
    return height;
  }

  @Override
  public Rectangle getBounds()
  {
    // A rectangle is its own bounds, so the instance itself is returned.
    return this;
  }

  private boolean hasSameComponents(Rectangle bounds)
  {
    // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, unlike ==.
    if (Double.compare(this.getX2(), bounds.getX2()) != 0)
      return false;
    if (Double.compare(this.getY2(), bounds.getY2()) != 0)
      return false;
    if (Double.compare(this.getX(), bounds.getX()) != 0)
      return false;
    if (Double.compare(this.getY(), bounds.getY()) != 0)
      return false;
    return true;
  }

  /**
   * Converts an AWT <code>Rectangle2D</code> to a {@link Rectangle} instance.
   * @param r An arbitrary rectangle instance.
   * @return A <code>Rectangle</code> with the same location and size.
   */
  public static Rectangle fromRectangle2D(@Nonnull Rectangle2D r)
  {
    // AWT treats a zero width or height as empty, while this class treats only negative sizes as
    // empty, so zero-sized input becomes a non-empty rectangle.
    double x = r.getMinX(), y = r.getMinY();
    return new Rectangle(x, y, r.getWidth(), r.getHeight());
  }

}
