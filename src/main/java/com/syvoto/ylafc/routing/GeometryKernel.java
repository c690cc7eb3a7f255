package com.syvoto.ylafc.routing;

import java.util.Comparator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;

interface GeometryKernel {
    @Nonnull
    Vector2 fromPoint(@Nonnull Point point);

    double distanceSquared(@Nonnull Vector2 v);

    double length(@Nonnull Vector2 v);

    @Nonnull
    Point toPoint(@Nonnull Vector2 v);

    @Nonnull
    Vector2 create(double x, double y);

    @Nonnull
    Comparator<Vector2> byX();

    @Nonnull
    Comparator<Vector2> byY();

    @Nonnull
    Comparator<Vector2> byDistance();

    /**
     * Returns an int, unlike isClockwise and isCollinear, so callers can tell all three cases
     * apart from one call.
     */
    int orientation(@Nonnull Vector2 va, @Nonnull Vector2 vb, @Nonnull Vector2 vc);

    int sideOf(@Nonnull Segment segment, @Nonnull Vector2 v);

    boolean isClockwise(@Nonnull Vector2 va, @Nonnull Vector2 vb, @Nonnull Vector2 vc);

    boolean isCollinear(@Nonnull Vector2 va, @Nonnull Vector2 vb, @Nonnull Vector2 vc);

    boolean isBetween(@Nonnull Vector2 va, @Nonnull Vector2 vb, @Nonnull Vector2 vc);

    @Nonnull
    Segment segment(@Nonnull Vector2 start, @Nonnull Vector2 end);

    @Nonnull
    Comparator<Segment> segmentOrder();

    boolean containsPoint(@Nonnull Vector2[] polygon, @Nonnull Vector2 v);
}
