/*
 * Wraps a Segment between two points together with an integer priority and an optional parent
 * segment, and exposes the segment's bounds through BoundsProvider. PRIORITY_ORDER puts fixed
 * segments, meaning horizontal ones, ahead of the others and otherwise orders by priority.
 * Equality and hashing use the priority and both endpoints but ignore the parent.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.util.Comparators;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;

class PrioritizedSegment implements BoundsProvider {
    /**
     * Two fixed or two unfixed segments are ordered by Comparators.compareInts on their
     * priorities, so the fixed test always takes precedence over priority.
     */
    static final Comparator<PrioritizedSegment> PRIORITY_ORDER = Comparators.wrap((t1, t2) -> {
        if (t1.isFixed() && !t2.isFixed()) {
            return -1;
        } else if (!t1.isFixed() && t2.isFixed()) {
            return 1;
        } else {
            return Comparators.compareInts(t1.getPriority(), t2.getPriority());
        }
    });
    private final int priority;
    private final Segment span;
    private final PrioritizedSegment parent;

    PrioritizedSegment(@Nonnull Point start, @Nonnull Point end, int priority) {
        this.span = new Segment(start, end);
        // A segment built this way has no parent, so getParent returns null for it.
        this.parent = null;
        this.priority = priority;
    }

    PrioritizedSegment(@Nonnull Point start, @Nonnull Point end, int priority, PrioritizedSegment parent) {
        this.span = new Segment(start, end);
        this.priority = priority;
        this.parent = parent;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final Segment getSpan() {
        return this.span;
    }

    @Nonnull
    public final Point getStart() {
        return this.getSpan().getStart();
    }

    @Nonnull
    public final Point getEnd() {
        return this.getSpan().getEnd();
    }

    /**
     * Being fixed comes from geometry alone: a segment counts as fixed when its span reports
     * isHorizontal(0.0), whatever its priority.
     */
    public final boolean isFixed() {
        return this.getSpan().isHorizontal(0.0);
    }

    public final PrioritizedSegment getParent() {
        return this.parent;
    }

    @Override
    public String toString() {
        return this.getSpan().getStart() + " " + this.getSpan().getEnd() + " priority: " + this.getPriority();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PrioritizedSegment that = (PrioritizedSegment)o;
            // The parent takes no part in the comparison, so segments with equal endpoints and
            // priority are equal even under different parents; hashCode uses the same three values
            // to stay consistent with this.
            if (this.getPriority() != that.getPriority()) {
                return false;
            } else {
                return !this.getSpan().getStart().equals(that.getSpan().getStart()) ? false : this.getSpan().getEnd().equals(that.getSpan().getEnd());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getPriority(), this.getSpan().getStart(), this.getSpan().getEnd());
    }

    @Override
    @Nonnull
    public final Rectangle getBounds() {
        return this.getSpan().getBounds();
    }
}
