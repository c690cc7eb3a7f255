package com.syvoto.ylafc.geometry;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle given by the coordinates of its top-left corner and its size. The default methods delegate to
 * {@link RectangleUtil}.
 **/
public interface RectLike extends PointView
{
  /**
   * The left coordinate; the size comes from getX and getY, as toRectangle2D shows.
   */
  double getX2();

  /**
   * The top coordinate.
   */
  double getY2();

  /**
   * The left coordinate; same as {@link #getX2()}.
   */
  default double getMinX()
  {
    return getX2();
  }

  /**
   * The top coordinate; same as {@link #getY2()}.
   */
  default double getMinY()
  {
    return getY2();
  }

  /**
   * Whether the width or the height is negative, which marks an empty rectangle.
   */
  default boolean isNonNegativeSize()
  {
    return getWidth() < 0 || getHeight() < 0;
  }

  @Override
  default SizeD toPointImpl()
  {
    return RectangleUtil.sizeOf(this);
  }

  /**
   * See {@link #intersectsLine(PointLike, double)}
   */
  default boolean intersectsLine(PointLike startLocation)
  {
    // A zero margin tests the rectangle itself, not an inflated one.
    return intersectsLine(startLocation, 0);
  }

  /**
   * See {@link RectangleUtil#intersectsLine(RectLike, PointLike, double)}
   */
  default boolean intersectsLine(PointLike startLocation, double margin)
  {
    return RectangleUtil.intersectsPoint(this, startLocation, margin);
  }

  /**
   * See {@link #intersects(RectLike, double)}
   */
  default boolean intersects(RectLike other)
  {
    // Same zero-margin default, for rectangles.
    return intersects(other, 0);
  }

  /**
   * See {@link RectangleUtil#intersects(RectLike, RectLike, double)}
   */
  default boolean intersects(RectLike rect, double margin)
  {
    return RectangleUtil.intersects(this, rect, margin);
  }

  /**
   * See {@link RectangleUtil#boundsOf(RectLike)}
   */
  default Rectangle getBounds()
  {
    return RectangleUtil.toRectangle(this);
  }

  /**
   * See {@link RectangleUtil#maxX(RectLike)}
   */
  default double getMaxX()
  {
    return RectangleUtil.getMaxX(this);
  }

  /**
   * See {@link RectangleUtil#maxY(RectLike)}
   */
  default double getMaxY()
  {
    return RectangleUtil.getMaxY(this);
  }

  /**
   * See {@link RectangleUtil#topLeft(RectLike)}
   */
  default Point getTopLeft()
  {
    return RectangleUtil.getLocation(this);
  }

  /**
   * See {@link RectangleUtil#bottomLeft(RectLike)}
   */
  default Point getBottomLeft()
  {
    return RectangleUtil.getBottomLeft(this);
  }

  /**
   * See {@link RectangleUtil#topRight(RectLike)}
   */
  default Point getTopRight()
  {
    return RectangleUtil.getTopRight(this);
  }

  /**
   * See {@link RectangleUtil#bottomRight(RectLike)}
   */
  default Point getBottomRight()
  {
    return RectangleUtil.getBottomRight(this);
  }

  /**
   * See {@link RectangleUtil#center(RectLike)}
   */
  default Point getCenter()
  {
    return RectangleUtil.getCenter(this);
  }

  /**
   * See {@link RectangleUtil#centerX(RectLike)}
   */
  default double getCenterX()
  {
    return RectangleUtil.getCenterX(this);
  }

  /**
   * See {@link RectangleUtil#centerY(RectLike)}
   */
  default double getCenterY()
  {
    return RectangleUtil.getCenterY(this);
  }

  /**
   * Converts a {@code RectLike} instance to Java's AWT equivalent.
   */
  default Rectangle2D toRectangle2D()
  {
    // Location comes from getX2 and getY2, size from getX and getY. AWT counts zero sizes as
    // empty, whereas Rectangle counts only negative ones.
    return new Rectangle2D.Double(getX2(), getY2(), getX(), getY());
  }
}
