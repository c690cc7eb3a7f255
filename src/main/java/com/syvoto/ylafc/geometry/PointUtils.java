package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Utilities for operations on instances of the {@link Point} class.
 *
 */
@Deprecated
@ApiMarker
public final class PointUtils {

  private PointUtils() {
    // This is a static utility class that should not be instantiated
  }

  /**
   * Creates a new {@link Point}.
   * @param pointLike the point
   * @return a new copy as instance of {@link Point}
   */
  @Nonnull
  public static Point toPoint(@Nonnull PointLike pointLike) {
    // The result is built from two doubles, so later changes to pointLike do not affect it.
    return new Point(pointLike.getX(), pointLike.getY());
  }

  /**
   * Returns the Euclidean distance between this point to the given destination point.
   * @param pointLike the first point
   * @param other the second point
   * @return the Euclidean distance between this point to the given destination point.
   */
  public static double distance(@Nonnull PointLike pointLike, @Nonnull PointLike other) {
    double ddx = pointLike.getX() - other.getX();
    double ddy = pointLike.getY() - other.getY();
    // The squares are summed directly, so coordinate differences above about 1e154 overflow to
    // infinity. NaN propagates.
    return Math.sqrt(ddx * ddx + ddy * ddy);
  }

  /**
   * Sets the point's coordinates to the given values.
   * @param pointLike the point
   * @param x the x coordinate
   * @param y the y coordinate
   */
  public static void setPointXY(@Nonnull MutablePoint pointLike, double x, double y) {
    // x is written before y; anything reading the point between the two calls sees the new x with
    // the old y.
    pointLike.setX(x);
    pointLike.setY(y);
  }

  /**
   * Sets the coordinates of this point to the coordinates of the given point {@code pointLike}.
   * @param thePoint the point to update
   * @param pointLike the other point
   */
  public static void setPointFrom(@Nonnull MutablePoint thePoint, @Nonnull PointLike pointLike) {
    thePoint.setX(pointLike.getX());
    thePoint.setY(pointLike.getY());
  }
}
