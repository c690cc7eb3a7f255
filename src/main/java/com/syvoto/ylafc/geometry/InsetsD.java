/*
 * Stores immutable top, left, bottom and right inset distances; arithmetic returns new instances
 * and never changes the receiver. Constructors take the order top, left, bottom, right. ofSides,
 * which add, subtract, max, multiply and divide call, takes left, top, right, bottom. Passing
 * values in the wrong order silently swaps sides. equals, areEqual, matches and notEqual all
 * compare the four fields exactly.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.Duplicable;
import com.syvoto.ylafc.util.ElementFlags;

import java.util.Objects;

import javax.annotation.Nonnull;

@ElementFlags(
        exposed = false,
        derived = true,
        cached = false
)
public final class InsetsD implements Duplicable {
    /**
     * All four sides are zero. The instance is shared, which its final fields allow.
     */
    public static final InsetsD EMPTY = new InsetsD();

    /** Same as {@link #EMPTY}. */
    public static final InsetsD ZERO = EMPTY;
    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double top;
    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double left;
    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double bottom;
    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double right;

    public InsetsD() {
        this.top = 0.0;
        this.left = 0.0;
        this.bottom = 0.0;
        this.right = 0.0;
    }

    private InsetsD(InsetsD other) {
        this.top = other.top;
        this.left = other.left;
        this.bottom = other.bottom;
        this.right = other.right;
    }

    @Override
    public InsetsD clone() {
        // All fields are final, so the same instance serves as its own copy.
        return this;
    }

    /**
     * Puts the same value on all four sides.
     */
    public InsetsD(double allRounded) {
        this.top = allRounded;
        this.left = allRounded;
        this.bottom = allRounded;
        this.right = allRounded;
    }

    public InsetsD(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Nonnull
    public static InsetsD ofSides(double left, double top, double right, double bottom) {
        // Reorders into constructor order. Example: ofSides(1, 2, 3, 4) gives left 1, top 2, right
        // 3 and bottom 4.
        return new InsetsD(top, left, bottom, right);
    }

    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double totalVertical() {
        return this.top + this.bottom;
    }

    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final double totalHorizontal() {
        return this.left + this.right;
    }

    @ElementFlags(
            derived = true,
            exposed = false
    )
    public final boolean isZero() {
        // -0.0 == 0.0 holds, so negative zeros count as zero.
        return this.top == 0.0 && this.left == 0.0 && this.right == 0.0 && this.bottom == 0.0;
    }

    @Nonnull
    public final InsetsD add(@Nonnull InsetsD other) {
        return ofSides(this.left + other.left, this.top + other.top, this.right + other.right, this.bottom + other.bottom);
    }

    @Nonnull
    public final InsetsD subtract(@Nonnull InsetsD other) {
        // Side values are not clamped, so the result can hold negative insets.
        return ofSides(this.left - other.left, this.top - other.top, this.right - other.right, this.bottom - other.bottom);
    }

    @Nonnull
    public final InsetsD max(@Nonnull InsetsD other) {
        // Each side is taken independently, so the result may mix sides from both inputs.
        return ofSides(Math.max(this.left, other.left), Math.max(this.top, other.top), Math.max(this.right, other.right), Math.max(this.bottom, other.bottom));
    }

    public static boolean areEqual(@Nonnull InsetsD first, @Nonnull InsetsD second) {
        return first.top == second.top && first.bottom == second.bottom && first.left == second.left && first.right == second.right;
    }

    public static InsetsD multiply(@Nonnull InsetsD insets, double factor) {
        return ofSides(insets.left * factor, insets.top * factor, insets.right * factor, insets.bottom * factor);
    }

    public static InsetsD multiply(double factor, @Nonnull InsetsD insets) {
        return ofSides(insets.left * factor, insets.top * factor, insets.right * factor, insets.bottom * factor);
    }

    public static InsetsD divide(@Nonnull InsetsD insets, double divisor) {
        // A zero divisor raises no exception: it gives infinities, or NaN for zero sides.
        return ofSides(insets.left / divisor, insets.top / divisor, insets.right / divisor, insets.bottom / divisor);
    }

    /** Same as {@link #areEqual(InsetsD, InsetsD)}. */
    public static boolean matches(@Nonnull InsetsD first, @Nonnull InsetsD second) {
        return areEqual(first, second);
    }

    public static boolean notEqual(@Nonnull InsetsD first, @Nonnull InsetsD second) {
        return !areEqual(first, second);
    }

    @Override
    public String toString() {
        return "InsetsD [Top: " + this.top + ", Left: " + this.left + ", Bottom: " + this.bottom + ", Right: " + this.right + "]";
    }

    private boolean sameValues(@Nonnull InsetsD other) {
        return other.top == this.top && other.left == this.left && other.bottom == this.bottom && other.right == this.right;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else {
            // The exact class must match, and the instance must be an InsetsD for the cast to
            // hold.
            return o.getClass() != InsetsD.class?false:this.sameValues((InsetsD)o);
        }
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into +0.0. Insets that are equal under == (where -0.0 equals 0.0)
        // then hash the same.
        return Objects.hash(this.top + 0.0, this.left + 0.0, this.bottom + 0.0, this.right + 0.0);
    }

    static int compareValues(double first, double second) {
        // Unlike ==, Double.compare ranks -0.0 below 0.0 and puts NaN above every other value.
        return Double.compare(first, second);
    }
}
