package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DoubleUtils;
import com.syvoto.ylafc.util.Duplicable;
import com.syvoto.ylafc.util.ElementFlags;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A 2-dimensional vector representing a size (width, height), based on doubles.
 */
@ElementFlags(exclude = false, applyToMembers = true, stripAfterObfuscation = false)
public final class SizeD implements Duplicable, PointView {

    /**
     * A negative size: isZero() returns true for it and getArea() returns 0.
     */
    @ElementFlags(applyToMembers = true, exclude = false)
    public static final SizeD INVALID_SIZE = new SizeD(-1, -1);

    @ElementFlags(applyToMembers = true, exclude = false)
    public static final SizeD EMPTY_SIZE = new SizeD(0, 0);

    /**
     * Both sides are infinite, so isFinite() returns false.
     */
    @ElementFlags(applyToMembers = true, exclude = false)
    public static final SizeD INFINITE_SIZE = new SizeD(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    @ElementFlags(applyToMembers = true, exclude = false)
    public final double width;

    @ElementFlags(applyToMembers = true, exclude = false)
    public final double height;

    public SizeD() {
        this(0, 0);
    }

    /**
     * Returns this instead of a copy; both fields are final, so sharing the instance cannot expose
     * a change.
     */
    @Override
    public SizeD clone() {
        return this;
    }

    public SizeD(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The area calculated by {@link SizeD#width} * {@link SizeD#height}, or 0 for a negative size.
     */
    public final double getArea() {
        // isZero() is true when either side is negative, so (-1, 5) gives 0 rather than -5, and
        // (-2, -3) gives 0 rather than 6.
        return this.isZero() ? 0.0 : width * height;
    }

    /**
     * Indicates the size represents a finite (valid) size.
     */
    @ElementFlags(applyToMembers = true, exclude = false)
    public final boolean isFinite() {
        // Negative sizes count as not finite even though their sides are finite numbers;
        // EMPTY_SIZE (0, 0) counts as finite.
        return !isZero() && DoubleUtils.isFinite(width) && DoubleUtils.isFinite(height);
    }

    /**
     * Indicates, if this instance either has negative width or height or both.
     */
    @Override
    public final boolean isZero() {
        // True only when a side is below zero; (0, 0) returns false.
        return width < 0.0 || height < 0.0;
    }

    /**
     * Indicates the size represents a negative size (invalid) or is finite.
     * @see SizeD#isFinite()
     */
    @Deprecated
    @ApiMarker
    public final boolean isNegativeOrFinite() {
        // True for every negative size, and also for a non-negative size whose sides are both
        // finite.
        return isZero() || (DoubleUtils.isFinite(width) && DoubleUtils.isFinite(height));
    }

    /**
     * Compares two instances for equality.
     */
    public static boolean isEqual(@Nonnull SizeD a, @Nonnull SizeD b) {
        return a.isEqualTo(b);
    }

    /**
     * Multiplies the given size with a factor.
     * @param size The size to scale.
     * @param factor The scale factor.
     * @return The scaled size.
     */
    public static SizeD scale(@Nonnull SizeD size, double factor) {
        return new SizeD(size.width * factor, size.height * factor);
    }

    @Deprecated
    @ApiMarker
    public static SizeD scale(double factor, @Nonnull SizeD size) {
        return new SizeD(size.width * factor, size.height * factor);
    }

    /**
     * Divides the given size by a factor.
     * @param size The size to scale.
     * @param factor The scale factor.
     * @return The scaled size.
     */
    public static SizeD divide(@Nonnull SizeD size, double factor) {
        // A factor of 0 yields infinite or NaN sides by IEEE division, with no exception: 4 / 0
        // gives infinity and 0 / 0 gives NaN.
        return new SizeD(size.width / factor, size.height / factor);
    }

    /**
     * Checks two instances for non-equality.
     */
    public static boolean isNotEqual(@Nonnull SizeD a, @Nonnull SizeD b) {
        return !(isEqual(a, b));
    }

    @Nonnull
    public final SizeImpl toMutableSize() {
        return new SizeImpl(width, height);
    }

    @Override
    public String toString() {
        return "SizeD [Width: " + width + ", Height: " + height + "]";
    }

    private boolean isEqualTo(@Nonnull SizeD other) {
        return this.hasSameDimensions(other);
    }

    @Override
    public boolean equals(Object auxiliary) {
        if (auxiliary == null) {
            return false;
        } else if (auxiliary.getClass() != SizeD.class) {
            return false;
        }
        return isEqualTo((SizeD) auxiliary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{width,height});
    }

    /**
     * Works per component, so max of (10, 2) and (3, 8) is (10, 8), a size neither argument has.
     */
    @Nonnull
    public static SizeD max(@Nonnull SizeD a, @Nonnull SizeD b) {
        return new SizeD(Math.max(a.width, b.width), Math.max(a.height, b.height));
    }

    @Nonnull
    public static SizeD min(@Nonnull SizeD a, @Nonnull SizeD b) {
        return new SizeD(Math.min(a.width, b.width), Math.min(a.height, b.height));
    }

    @Override
    public final double getWidth() {
        return this.width;
    }

    @Override
    public final double getHeight() {
        return this.height;
    }

    private boolean hasSameDimensions(SizeD other) {
        if (Double.compare(this.width, other.width) != 0) {
            return false;
        } else if (Double.compare(this.height, other.height) != 0) {
            return false;
        }
        return true;
    }
}
