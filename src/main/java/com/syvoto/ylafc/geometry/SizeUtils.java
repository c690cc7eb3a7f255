package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Utilities for operations on instances of the {@link PointView} class that represent a Size.
 *
 */
@Deprecated
@ApiMarker
public final class SizeUtils {

  private SizeUtils() {
    // This is a static utility class that should not be instantiated
  }

  /**
   * Creates a new {@link SizeD}.
   *
   * @param pointViewLike the point view type
   * @return a new copy as instance of {@link SizeD}
   */
  @Nonnull
  public static SizeD toSize(@Nonnull PointView pointViewLike) {
    // x becomes the width and y becomes the height.
    return new SizeD(pointViewLike.getX(), pointViewLike.getY());
  }

  /**
   * Indicates whether the given point of type {@link PointView} has a negative size in x or y.
   * @param pointLike the point of type {@link PointView}
   * @return <code>true</code> if the x or the y value is smaller than 0
   */
  public static boolean hasNegativeSize(@Nonnull PointView pointLike) {
    // Zero counts as non-negative, and a NaN component yields false.
    return pointLike.getX() < 0 || pointLike.getY() < 0;
  }

  /**
   * Sets the point's coordinates to the given values.
   * @param pointLike the point
   * @param w         the width value
   * @param h         the height value
   */
  public static void setSizeXY(@Nonnull MutablePointView pointLike, double w, double h) {
    // w goes to x and h goes to y, matching the x-to-width mapping used in toSize.
    pointLike.setX(w);
    pointLike.setY(h);
  }

  /**
   * Sets the coordinates of this point to the coordinates of the given point {@code pointLike}.
   * @param thePoint the point to update
   * @param pointLike the other point
   */
  public static void setSizeFrom(@Nonnull MutablePointView thePoint, @Nonnull PointView pointLike) {
    thePoint.setX(pointLike.getX());
    thePoint.setY(pointLike.getY());
  }
}
