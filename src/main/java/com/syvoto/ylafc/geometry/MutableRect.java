/*
 * Writable rectangle that joins a mutable x/y view with RectLike. Implementers supply the
 * min-corner accessors and setters, the location and size setters and toRectangle. The default
 * methods pass this object to RectangleUtil helpers. Because setWidth and setHeight come from
 * MutablePointView, the size setters here end in setX and setY.
 */
package com.syvoto.ylafc.geometry;

public interface MutableRect extends MutablePointView, RectLike {
    @Override
    double getMinX();

    void setMinY(double value);

    @Override
    double getMinY();

    void setMinX(double value);

    void setLocation(PointLike location);

    void setSize(PointView size);

    Rectangle toRectangle();

    default void setSizeX(double width) {
      setWidth(width);
    }

    default void setSizeY(double height) {
      setHeight(height);
    }

    /**
     * setLocation(double, double) is already defined by MutablePointView, where it goes through
     * SizeUtils; this variant goes through RectangleUtil instead.
     */
    default void setLocation2(double x, double y) {
      RectangleUtil.setLocation(this, x, y);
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
      RectangleUtil.setLocationAndSize(this, location2, size2);
    }

    default void setFromVector(Point location) {
      RectangleUtil.centerOn(this, location);
    }

    default void setSizeFrom(RectLike rect) {
      RectangleUtil.union(this, rect);
    }

    default void setCornerFrom(PointLike point) {
      RectangleUtil.addPoint(this, point);
    }

}
