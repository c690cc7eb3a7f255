package com.syvoto.ylafc.util;

/**
 * Utility class to help working with doubles.
 */
@Deprecated
@ApiMarker
public final class DoubleUtils {
    private DoubleUtils() {
    }

    /**
     * Indicates whether the given double value is neither NaN nor infinite
     *
     * @param d The double value to check
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static boolean isFinite(double d) {
        // Same result as Double.isFinite: NaN and both infinities give false.
        return !(Double.isNaN(d) || Double.isInfinite(d));
    }

    /**
     * Compares two doubles for equality.
     *
     * @param d1 The first value
     * @param d2 The second value
     * @return true, if the values are identical (NaNs are considered identical, though signed
     * zeroes are considered not identical)
     */
    public static boolean doubleEquals(double d1, double d2) {
        // Unlike ==, Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. So
        // doubleEquals(0.0, -0.0) is false.
        return Double.compare(d1, d2) == 0;
    }
}
