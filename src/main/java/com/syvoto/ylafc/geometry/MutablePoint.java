/*
 * Declares a point whose x and y can be set; both translate defaults pass this point and their
 * arguments to PointUtils.
 */
package com.syvoto.ylafc.geometry;

public interface MutablePoint extends PointLike {
    @Override
    double getY();

    void setY(double y);

    @Override
    double getX();

    void setX(double x);

    default void translate(double dx, double dy) {
        PointUtils.setPointXY(this, dx, dy);
    }

    default void translate(PointLike point) {
        PointUtils.setPointFrom(this, point);
    }
}
