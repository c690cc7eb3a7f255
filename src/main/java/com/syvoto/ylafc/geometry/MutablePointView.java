/*
 * Writable x/y view in which width and height are the same values as x and y: setWidth and
 * setHeight write through setX and setY, and the location setters hand this object to SizeUtils.
 */
package com.syvoto.ylafc.geometry;

public interface MutablePointView extends PointView {
    @Override
    double getX();

    void setX(double x);

    @Override
    double getY();

    void setY(double y);

    default void setWidth(double width) {
        setX(width);
    }

    default void setHeight(double height) {
        setY(height);
    }

    default void setLocation(double x, double y) {
        SizeUtils.setSizeXY(this, x, y);
    }

    default void setLocationFromView(PointView p) {
        SizeUtils.setSizeFrom(this, p);
    }
}
