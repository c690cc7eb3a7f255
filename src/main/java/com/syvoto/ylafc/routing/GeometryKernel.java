/*
 * Declares the geometric primitives a sweep over points and segments needs: coordinate access,
 * orientation and side tests, point and segment comparators, and conversion to and from the
 * geometry package's Point. Each default method forwards unchanged to one abstract method under
 * another name, so an implementation supplies only the abstract ones.
 */
package com.syvoto.ylafc.routing;

import java.util.Comparator;

import javax.annotation.Nonnull;

interface GeometryKernel {
    boolean isOnPositiveSide(@Nonnull Point[] points, @Nonnull Point element);

    double getX(@Nonnull Point element);

    double getY(@Nonnull Point element);

    @Nonnull
    Comparator<Segment> getRationalComparator();

    @Nonnull
    Comparator<Point> getPointXYComparator();

    @Nonnull
    Comparator<Point> getPointXComparator();

    @Nonnull
    Comparator<Point> getPointYComparator();

    /**
     * Returns the orientation of three points as an int. orientationOf and compareAt pass it on
     * unchanged.
     */
    int orientation(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3);

    @Nonnull
    Segment createLine(@Nonnull Point element, @Nonnull Point element2);

    /**
     * fromPoint and toPoint convert between the geometry package's Point and this kernel's Point
     * type.
     */
    @Nonnull
    Point fromPoint(@Nonnull com.syvoto.ylafc.geometry.Point point);

    @Nonnull
    Point createPoint(double x, double y);

    int sideOf(@Nonnull Segment segment, @Nonnull Point element);

    boolean isClockwise(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3);

    boolean isCounterClockwise(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3);

    boolean isCollinear(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3);

    @Nonnull
    com.syvoto.ylafc.geometry.Point toPoint(@Nonnull Point element);

    default int orientationOf(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        return orientation(element, element2, element3);
    }

    /** Side of point relative to the line from start to end: the sign of the orientation. */
    default int compareAt(@Nonnull Point start, @Nonnull Point end, @Nonnull Point point) {
        return orientation(start, end, point);
    }

    /** The order of the sweep: x first, then y. */
    @Nonnull
    default Comparator<Point> getComparator() {
        return getPointXYComparator();
    }

    /**
     * pointComparator gives the same x-then-y order as getComparator, since both return
     * getPointXYComparator.
     */
    @Nonnull
    default Comparator<Point> pointComparator() {
        return getPointXYComparator();
    }

    @Nonnull
    default Comparator<Segment> segmentComparator() {
        return getRationalComparator();
    }

    @Nonnull
    default Point pointAt(double x, double y) {
        return createPoint(x, y);
    }

    @Nonnull
    default Segment createSegment(@Nonnull Point start, @Nonnull Point end) {
        return createLine(start, end);
    }

    default double xOf(@Nonnull Point element) {
        return getX(element);
    }

    default double yOf(@Nonnull Point element) {
        return getY(element);
    }
}
