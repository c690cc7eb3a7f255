package com.syvoto.ylafc.geometry;

/**
 * Read-only view of an x and a y value.
 */
public interface PointView {
    /**
     * The x value; for a size this is the width.
     */
    default double getX() {
        return getWidth();
    }

    /**
     * The y value; for a size this is the height.
     */
    default double getY() {
        return getHeight();
    }

    double getWidth();

    double getHeight();

    /**
     * Converts this object to a {@link SizeD}.
     */
    default SizeD toPointImpl() {
        // Built by SizeUtils from the x and y values of this view.
        return SizeUtils.toSize(this);
    }

  default boolean isZero() {
    return SizeUtils.hasNegativeSize(this);
  }
}
