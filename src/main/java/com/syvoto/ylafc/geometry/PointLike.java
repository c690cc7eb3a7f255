package com.syvoto.ylafc.geometry;

import java.awt.geom.Point2D;

/**
 * View of point.
 */
public interface PointLike {
    double getX();

    double getY();

    default Point toVector() {
        return PointUtils.toPoint(this);
    }

    default double distanceTo(PointLike other) {
        return PointUtils.distance(this, other);
    }

    /**
     * Returns the coordinates of this point as a {@link Point2D}.
     * @return a new point with the coordinates of this point
     */
    default Point2D toPoint2D() {
        // A new object on every call, so changing it never changes this point.
        return new Point2D.Double(getX(), getY());
    }
}
