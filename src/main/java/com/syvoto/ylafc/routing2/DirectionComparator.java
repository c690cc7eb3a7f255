/*
 * Orders bounds providers along a direction by mapping each one to a single coordinate and
 * comparing those doubles. RIGHT and DOWN use the minimum x or y; LEFT and UP negate the maximum,
 * so ascending order follows the direction of travel in all four cases.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.util.Comparators;

import java.util.Comparator;

import javax.annotation.Nonnull;

final class DirectionComparator implements Comparator<BoundsProvider> {

    private final Direction3 direction;

    DirectionComparator(@Nonnull Direction3 direction1) {
        direction = direction1;
    }

    @Override
    public final int compare(BoundsProvider o1, BoundsProvider o2) {
        return Comparators.compareDoubles(directionCoordinate(o1), directionCoordinate(o2));
    }

    private double directionCoordinate(BoundsProvider bp) {
        try {
            // Null maps to the most negative finite double, so it sorts first.
            if (bp == null)
                return -1.7976931348623157E308D;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        Rectangle bounds = bp.getBounds();
        try {
            if (direction == Direction3.RIGHT)
                return bounds.x;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        try {
            // Example: x=10, width=5 gives -15, so a box ending at 20 (key -20) sorts before it.
            if (direction == Direction3.LEFT)
                return -(bounds.x + bounds.width);
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        try {
            if (direction == Direction3.DOWN)
                return bounds.y;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        try {
            if (direction == Direction3.UP)
                return -(bounds.y + bounds.height);
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        // Any other direction, null included, fails here.
        throw new IllegalArgumentException("Unknown direction: " + direction);
    }
}
