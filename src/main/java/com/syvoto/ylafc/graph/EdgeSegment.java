/*
 * Represents one straight piece of an edge path between two PathPosition values, giving its
 * coordinates, deltas and length and letting a bend be inserted into it. The end position is
 * fixed, while the start moves to each newly inserted bend, so the segment shrinks to the part
 * after that bend. Equality and hash code follow the pair of start and end positions.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.SpringEdge;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Helper class to provide access to an individual segment of the path of an Edge.
 */
@Deprecated
@ApiMarker
public final class EdgeSegment {

    /**
     * This is the only mutable state; insertBend changes it.
     */
    private PathPosition start;

    private final PathPosition end;

    private static final double TOLERANCE = 1E-8;

    public EdgeSegment(@Nonnull PathPosition start, @Nonnull PathPosition end) {
        setStart(start);
        this.end = end;
    }

    private boolean sameEnds(final EdgeSegment o) {
        return o != null && Objects.equals(getStart(), o.getStart()) && Objects.equals(getEnd(), o.getEnd());
    }

    public final boolean isEndVirtual() {
        // True when the end position lies at the end of the path rather than at a bend.
        return getEnd().isAtEnd();
    }

    public final boolean isStartVirtual() {
        return getStart().isAtStart();
    }

    public final Edge getEdge() {
        return getStart().getOwner();
    }

    public final BendPoint insertBend(final double x, final double y) {
        BendPoint result;
        // When the start is at the path's beginning, the new bend goes before the current first
        // bend; otherwise it goes right after the start bend, which keeps the path order.
        if (getStart().isAtStart()) {
            result = getStart().getOwner().insertBend(x, y, getStart().getOwner().getBends().first(), Side.BEFORE);
        } else {
            result = getStart().getOwner().insertBend(x, y, getStart().bend, Side.AFTER);
        }
        // The start moves to the new bend, so later calls insert further along, between that bend
        // and the end.
        setStart(new PathPosition(getStart().getOwner(), result));
        return result;
    }

    public final PathPosition getStart() {
        return start;
    }

    private final void setStart(final PathPosition start) {
        this.start = start;
    }

    public final PathPosition getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (SpringEdge.isSame(this, o)) {
            return true;
        }
        EdgeSegment other = o instanceof EdgeSegment ? (EdgeSegment) o : null;
        return other != null && sameEnds(other);
    }

    @Override
    public int hashCode() {
        // This uses the mutable start, so the hash changes after insertBend; a segment held in a
        // hash-based collection may then not be found.
        return Objects.hash(getStart(), getEnd());
    }

    public static boolean nullSafeEquals(final EdgeSegment a, Object b) {
        // A null a gives true only when b is null; a non-null a compared with a b that is not an
        // EdgeSegment gives false.
        Boolean result = a != null ? a.sameEnds((b instanceof EdgeSegment) ? (EdgeSegment) b : null) : null;
        return result != null ? result : isNull(b);
    }

    private static boolean isNull(Object o) {
        return Objects.equals(o, null);
    }

    public static boolean nullSafeDiffers(final EdgeSegment a, Object b) {
        return !nullSafeEquals(a, b);
    }

    final double getDeltaX() {
        return getEnd().getX() - getStart().getX();
    }

    final double getDeltaY() {
        return getEnd().getY() - getStart().getY();
    }

    final boolean hasSameX(final double tolerance) {
        // The comparison is strict, so a difference equal to the tolerance counts as different.
        return Math.abs(getStart().getX() - getEnd().getX()) < tolerance;
    }

    final boolean hasSameY(final double tolerance) {
        return Math.abs(getStart().getY() - getEnd().getY()) < tolerance;
    }

    final Segment getSegment() {
        return new Segment(new Point(getStart().getX(), getStart().getY()),
                new Point(getEnd().getX(), getEnd().getY()));
    }

    final double getLength() {
        // Euclidean length of the deltas; deltas 3 and 4 give 5.
        double dx = getDeltaX();
        double dy = getDeltaY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
