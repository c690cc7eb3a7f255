/*
 * Represents a line segment between two fixed end points and answers geometric queries about it.
 * Slope and intercept are fixed in the constructor, and an axis-aligned bounding rectangle is
 * built on the first request. It offers coordinate-range and axis-alignment tests, rectangle and
 * point-box hits handed to LineGeometry, and the intersection of two segments with an optional
 * fuzz distance. Length and direction come from a Vector2D that runs from start to end.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Segment implements BoundsProvider {

    private final Point start;
    private final Point end;
    /**
     * Filled by getBounds on the first call and reused after that.
     */
    private Rectangle bounds;
    @Deprecated
    @ApiMarker
    public static final double EPSILON = 1e-8;
    private final double intercept;
    private final double slope;

    public Segment(@Nonnull Point start, @Nonnull Point end) {
        this.start = start;
        this.end = end;
        if (end.x == start.x) {
            // Vertical segment: extreme slope in the segment's direction, no intercept
            this.slope = (start.y < end.y) ? Double.MAX_VALUE : -Double.MAX_VALUE;
            this.intercept = Double.NaN;
        } else {
            // Example: start (0,1) and end (2,5) give slope (5-1)/(2-0)=2 and intercept 1-0*2=1,
            // the y at which the extended line crosses x=0.
            this.slope = (end.y - start.y) / (end.x - start.x);
            this.intercept = start.y - start.x * getSlope();
        }
    }

    @Deprecated
    @ApiMarker
    public Segment(double startX, double startY, double endX, double endY) {
        this(new Point(startX, startY), new Point(endX, endY));
    }

    public final boolean isVertical() {
        return isVertical(0d);
    }

    /**
     * The x coordinates are compared within epsilon, inclusive; the no-argument form demands exact
     * equality.
     */
    public final boolean isVertical(double epsilon) {
        return hasSameX(getStart(), getEnd(), epsilon);
    }

    public static final boolean hasSameX(@Nonnull Point a, @Nonnull Point b) {
        return hasSameX(a, b, 0d);
    }

    public static boolean hasSameX(@Nonnull Point a, @Nonnull Point b, double epsilon) {
        return Math.abs(a.x - b.x) <= epsilon;
    }

    public final boolean isHorizontal() {
        return isHorizontal(0d);
    }

    public final boolean isHorizontal(double epsilon) {
        return hasSameY(getStart(), getEnd(), epsilon);
    }

    public static final boolean hasSameY(@Nonnull Point a, @Nonnull Point b) {
        return hasSameY(a, b, 0d);
    }

    public static boolean hasSameY(@Nonnull Point a, @Nonnull Point b, double epsilon) {
        return Math.abs(a.y - b.y) <= epsilon;
    }

    @Nonnull
    public final Point getStart() {
        return start;
    }

    @Nonnull
    public final Point getEnd() {
        return end;
    }

    public final boolean containsY(double value) {
        return isYWithin(value, 0d);
    }

    /**
     * The offset shrinks the allowed range at both ends, whichever end point has the larger y.
     * Example: start.y 10, end.y 0 and offset 2 accept values from 2 to 8, so 5 passes and 9
     * fails; a negative offset widens the range instead.
     */
    public final boolean isYWithin(double value, double offset) {
        if (start.y < end.y) {
            return value >= start.y + offset && value <= end.y - offset;
        } else {
            return value >= end.y + offset && value <= start.y - offset;
        }
    }

    public final boolean containsX(double value) {
        return isXWithin(value, 0d);
    }

    public final boolean isXWithin(double value, double offset) {
        if (start.x < end.x) {
            return value >= start.x + offset && value <= end.x - offset;
        } else {
            return value >= end.x + offset && value <= start.x - offset;
        }
    }

    public final double getIntercept() {
        return intercept;
    }

    public final double getSlope() {
        return slope;
    }

    public final double getLength() {
        return getDirection().getLength();
    }

    @Override
    @Nonnull
    public final Rectangle getBounds() {
        // The cache holds because start and end are never reassigned. Example: (3,1) to (1,4)
        // gives x 1, y 1, width 2, height 3.
        if (bounds == null) {
            double minX = (start.x < end.x) ? start.x : end.x;
            double maxX = (start.x > end.x) ? start.x : end.x;
            double minY = (start.y < end.y) ? start.y : end.y;
            double maxY = (start.y > end.y) ? start.y : end.y;
            bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        }
        return bounds;
    }

    public final boolean intersectsRectangle(@Nonnull Rectangle r) {
        return Segment.intersectsRectangle(r, start.x, start.y, end.x, end.y);
    }

    public final boolean containsPoint(@Nonnull Point p) {
        return containsPoint(p, 0.0);
    }

    public final boolean containsPoint(@Nonnull Point p, double tolerance) {
        // Tests the square of side 2*tolerance centred on p, because intersectsBox doubles the
        // side it receives: p (5,5) with tolerance 1 checks the box from (4,4) to (6,6). A
        // tolerance of 0 shrinks the box to p itself.
        return intersectsBox(p.x - tolerance, p.y - tolerance, tolerance);
    }

    @Deprecated
    @ApiMarker
    public final boolean intersectsBox(double boxX, double boxY, double boxSideLength) {
        // (boxX, boxY) is one corner and the opposite corner lies 2*boxSideLength further along
        // both axes, so the box side is twice the argument.
        return Segment.intersectsRectangle(boxX, boxY,
                                           boxX + 2 * boxSideLength, boxY + 2 * boxSideLength,
                                           start.x, start.y, end.x, end.y);
    }

    public static boolean intersectsRectangle(@Nonnull Rectangle rectangle,
                                              @Nonnull Point start,
                                              @Nonnull Point end) {
        return intersectsRectangle(rectangle, start.x, start.y, end.x, end.y);
    }

    public static boolean intersectsRectangle(@Nonnull Rectangle r,
                                              double startX,
                                              double startY,
                                              double endX,
                                              double endY) {
        // The rectangle is turned from origin plus size into two corner points before it is passed
        // on.
        return intersectsRectangle(r.x,
                                   r.y,
                                   r.x + r.width,
                                   r.y + r.height,
                                   startX,
                                   startY,
                                   endX,
                                   endY);
    }

    public static boolean intersectsRectangle(double rectangleX,
                                              double rectangleY,
                                              double rectangleX2,
                                              double rectangleY2,
                                              double segmentX1,
                                              double segmentY1,
                                              double segmentX2,
                                              double segmentY2) {
        return LineGeometry.lineIntersectsRect(rectangleX,
                                               rectangleY,
                                               rectangleX2,
                                               rectangleY2,
                                               segmentX1,
                                               segmentY1,
                                               segmentX2,
                                               segmentY2);
    }

    @Nullable
    public static final Point intersection(@Nonnull Segment l1, @Nonnull Segment l2) {
        return intersection(l1, l2, 0.0);
    }

    /**
     * Returns the crossing point of two segments or null. Segments no longer than 2*fuzz are
     * handled as points, parallel ones by the determinant test, and all others by solving for the
     * parameter t along l1 and u along l2.
     */
    @Nullable
    public static Point intersection(@Nonnull Segment l1, @Nonnull Segment l2, double fuzz) {
        // For any non-negative fuzz, a zero-length segment always takes this branch, so the later
        // divisions by length never divide by zero.
        if (l1.getLength() <= 2.0 * fuzz) {
            if (l2.getLength() <= 2.0 * fuzz) {
                // Both segments are point-like, so only matching start points count as a hit.
                return Point.isEqual(l1.getStart(), l2.getStart()) ? l1.getStart() : null;
            } else if ((l1.getStart().distanceTo(l2.getStart()) < fuzz) || (l1.getStart().distanceTo(l2.getEnd()) < fuzz)) {
                return null;
            } else {
                return l2.containsPoint(l1.getStart()) ? l1.getStart() : null;
            }
        }

        if (l2.getLength() <= 2.0 * fuzz) {
            // Same as the case above with the roles of l1 and l2 swapped.
            if ((l2.getStart().distanceTo(l1.getStart()) < fuzz) || (l2.getStart().distanceTo(l1.getEnd()) < fuzz)) {
                return null;
            } else {
                return l1.containsPoint(l2.getStart()) ? l2.getStart() : null;
            }
        }

        Point a = l1.getStart();
        double ax = l1.getEnd().x - l1.getStart().x;
        double ay = l1.getEnd().y - l1.getStart().y;
        Point b = l2.getStart();
        double bx = l2.getEnd().x - l2.getStart().x;
        double by = l2.getEnd().y - l2.getStart().y;
        // Cross product of the two direction vectors; it is zero when the segments are parallel.
        double determinant = ax * by - ay * bx;
        if (Math.abs(determinant) <= fuzz) {
            // With a positive fuzz every nearly parallel pair gives null; only fuzz 0, meaning an
            // exactly zero determinant, goes on to the collinear check.
            if (fuzz > 0.0) {
                return null;
            } else {
                // Cross product of l1's direction with the vector from l1's start to l2's start; a
                // nonzero value means the segments are parallel but on different lines.
                double cross = (l2.getStart().y - l1.getStart().y) * ax - (l2.getStart().x - l1.getStart().x) * ay;
                if (Math.abs(cross) > 0.0) {
                    return null;
                } else {
                    double a0, a1, a2, a3;
                    // Both segments are projected onto the axis along which l1 extends more, so a
                    // vertical l1 is compared by its y range instead of its single x.
                    if (Math.abs(ax) >= Math.abs(ay)) {
                        a0 = Math.min(l1.getStart().x, l1.getEnd().x);
                        a1 = Math.max(l1.getStart().x, l1.getEnd().x);

                        a2 = Math.min(l2.getStart().x, l2.getEnd().x);
                        a3 = Math.max(l2.getStart().x, l2.getEnd().x);
                    } else {
                        a0 = Math.min(l1.getStart().y, l1.getEnd().y);
                        a1 = Math.max(l1.getStart().y, l1.getEnd().y);

                        a2 = Math.min(l2.getStart().y, l2.getEnd().y);
                        a3 = Math.max(l2.getStart().y, l2.getEnd().y);
                    }

                    // Collinear segments count as intersecting only when they touch end to end;
                    // overlapping ones give null. Example: l1 (0,0)-(2,0) and l2 (2,0)-(5,0) have
                    // ranges [0,2] and [2,5], a1 equals a2, and l2's start (2,0) is returned
                    // because its x is 2.
                    if (a1 == a2) {
                        return ((Math.abs(ax) >= Math.abs(ay)) ? l2.getStart().x : l2.getStart().y) == a2
                                ? l2.getStart() : l2.getEnd();
                    } else if (a3 == a0) {
                        return ((Math.abs(ax) >= Math.abs(ay)) ? l1.getStart().x : l1.getStart().y) == a0
                                ? l1.getStart() : l1.getEnd();
                    } else {
                        return null;
                    }
                }
            }
        }

        double px = b.x - a.x;
        double py = b.y - a.y;
        // Cramer's rule gives t along l1 and u along l2, each running from 0 at the start to 1 at
        // the end. Example: l1 (0,0)-(4,0) and l2 (2,-2)-(2,2) give determinant 16, px 2, py -2,
        // t=8/16=0.5 and u=8/16=0.5, so the point is (2,0).
        double t = (px * by - py * bx) / determinant;
        double u = (px * ay - py * ax) / determinant;
        // Fuzz becomes a fraction of each length, so a crossing within fuzz of an end point is
        // rejected; with fuzz 0 the thresholds are 0 and both ends are accepted.
        final double l1FuzzThreshold = fuzz / l1.getLength();
        final double l2FuzzThreshold = fuzz / l2.getLength();
        if (t >= l1FuzzThreshold && t <= 1.0 - l1FuzzThreshold && u >= l2FuzzThreshold && u <= 1.0 - l2FuzzThreshold) {
            double x = a.x + t * ax;
            double y = a.y + t * ay;
            return new Point(x, y);
        } else {
            return null;
        }
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public final Vector2D getDirection() {
        // Vector2D takes the target first, so the result is end minus start.
        return new Vector2D(end, start);
    }

    /** Same as {@link #getLength()}. */
    public final double length() {
        return getLength();
    }

    /** Same as {@link #getDirection()}: the vector from start to end. */
    @Nonnull
    public final Vector2D toVector() {
        return getDirection();
    }

    /** Same as {@link #intersectsRectangle(Rectangle)}. */
    public final boolean intersects(@Nonnull Rectangle r) {
        return intersectsRectangle(r);
    }

    public final double getDeltaX() {
        return end.x - start.x;
    }

    public final double getDeltaY() {
        return end.y - start.y;
    }

    @Override
    @Nonnull
    public String toString() {
        return "SP: " + start + " TP: " + end;
    }
}
