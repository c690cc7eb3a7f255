package com.syvoto.ylafc.geometry;

/**
 * Read-only view of an x and a y value.
 */
public interface PointView {
    double getX();

    double getY();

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
