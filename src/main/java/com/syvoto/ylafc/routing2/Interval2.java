package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Rectangle;

import javax.annotation.Nonnull;

/**
 * A closed interval. The constructor does not check that min is at most max.
 */
final class Interval2 {

    /**
     * The minimum of this Interval.
     */
    private double min;

    /**
     * The maximum of this Interval.
     */
    private double max;

    /**
     * Initializes a new instance of the Interval class.
     * 
     * @param min2
     *            a double.
     * @param max2
     *            a double.
     */
    Interval2(double min2, double max2) {
        setMin(min2);
        setMax(max2);
    }

    /**
     * Gets the minimum of this Interval.
     * 
     * @return a double.
     */
    final double getMin() {
        return min;
    }

    /**
     * Sets the minimum of this Interval.
     * 
     * @param value
     *            a double.
     */
    final void setMin(double value) {
        min = value;
    }

    /**
     * Gets the maximum of this Interval.
     * 
     * @return a double.
     */
    final double getMax() {
        return max;
    }

    /**
     * Sets the maximum of this Interval.
     * 
     * @param value
     *            a double.
     */
    final void setMax(double value) {
        max = value;
    }

    /**
     * Same as {@link #setMax(double)}.
     */
    final void setUpperBound(double value) {
        setMax(value);
    }

    /**
     * Same as {@link #setMin(double)}.
     */
    final void setLowerBound(double value) {
        setMin(value);
    }

    /**
     * Determines whether the specified interval overlaps this interval.
     * 
     * @param b
     *            an Interval.
     * @return a boolean.
     */
    final boolean contains(Interval2 b) {
        // Endpoints are inclusive, so [0, 10] and [10, 20] overlap. If min is greater than max on
        // either side, the result is false for most inputs.
        return min <= b.getMax() && max >= b.getMin();
    }

    /**
     * Determines whether the specified value is contained within this interval.
     * 
     * @param v
     *            a double.
     * @return a boolean.
     */
    final boolean includes(double v) {
        // Both ends are inclusive, so includes(min) and includes(max) are true.
        return v >= min && v <= max;
    }

    /**
     * Creates an interval from the specified bounds.
     * 
     * @param b
     *            a {@link Rectangle}.
     * @param horizontal
     *            a boolean.
     * @return an Interval.
     */
    static Interval2 fromBounds(@Nonnull Rectangle b, boolean horizontal) {
        // Horizontal intervals use the x extent and vertical intervals the y extent. For example,
        // x 5 with width 10 gives [5, 15].
        if (horizontal)
            return new Interval2(b.x, b.x + b.width);
        return new Interval2(b.y, b.y + b.height);
    }

}
