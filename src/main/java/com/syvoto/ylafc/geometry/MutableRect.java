package com.syvoto.ylafc.geometry;

/**
 * A rectangle with settable position. Every default setter passes this instance to RectangleUtil,
 * so the rules for each change live there.
 */
public interface MutableRect extends MutablePointView, RectLike {
    @Override
    double getMinX();

    void setMinY(double value);

    @Override
    double getMinY();

    void setMinX(double value);

    default void setLocation2(double x, double y) {
      RectangleUtil.setLocation2(this, x, y);
    }

    default void setLocationFromPoint(PointLike point) {
      RectangleUtil.setLocationFromPoint(this, point);
    }

    default void setBounds(double x, double y, double width, double height) {
      RectangleUtil.setBounds(this, x, y, width, height);
    }

    default void setBoundsFrom(RectLike rect) {
      RectangleUtil.setBoundsFrom(this, rect);
    }

    default void setFromPoints(PointLike location2, PointView size2) {
      RectangleUtil.setFromPoints(this, location2, size2);
    }

    default void setFromVector(Point location) {
      RectangleUtil.setFromVector(this, location);
    }

    default void setSizeFrom(RectLike rect) {
      RectangleUtil.setSizeFrom(this, rect);
    }

    default void setCornerFrom(PointLike point) {
      RectangleUtil.setCornerFrom(this, point);
    }

}
