package com.syvoto.ylafc.util;

import java.util.Comparator;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class Comparators {
    private Comparators() {
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static <T> Comparator<T> wrap(@Nonnull Comparator<T> source) {
        // The wrapper hides the source's concrete type and forwards every comparison.
        return new DelegatingComparator<>(source);
    }

    @Deprecated
    @ApiMarker
    @SuppressWarnings("rawtypes")
    public static <T> Comparator<T> naturalIfNull(Comparator<T> source) {
        //noinspection ConstantConditions
        if (null == source) {
            // With no source, natural ordering is used. Elements must implement Comparable, or a
            // ClassCastException follows.
            return (a, b) -> ((Comparable) a).compareTo(b);
        }
        // This returns a new Comparator even for a non-null source, so it is never identical to
        // source.
        return source::compare;
    }

    @Deprecated
    @ApiMarker
    public static int compareInts(final int x, final int y) {
        // This returns only -1, 0 or 1, and so avoids the overflow of x - y, such as
        // Integer.MIN_VALUE - 1.
        if (x < y) {
            return -1;
        }

        if (x > y) {
            return 1;
        }

        return 0;
    }

    /** Same as {@link #compareInts(int, int)}. */
    public static int compare(final int x, final int y) {
        return compareInts(x, y);
    }

    @Deprecated
    @ApiMarker
    public static int compareDoubles(final double x, final double y) {
        // If either value is NaN, both tests are false and 0 is returned. -0.0 and 0.0 also
        // compare equal.
        if (x < y) {
            return -1;
        }

        if (x > y) {
            return 1;
        }

        return 0;
    }

    /**
     * Compares two possibly <code>null</code> objects.
     *
     * @param x The first argument
     * @param y The second argument
     * @return <code>-1</code> if x is <code>null</code> and y isn't, <code>1</code> if y is <code>null</code> and
     * <code>x</code> isn't, and <code>0</code> if both arguments are <code>null</code>.
     */
    @Deprecated
    @ApiMarker
    public static <T extends Object> int compareNullable(T x, T y) {
        if (null == x) {
            return null == y ? 0 : -1;
        } else if (y == null) {
            return 1;
        }
        // Two non-null arguments are rejected; callers compare those themselves.
        throw new IllegalArgumentException("At least one argument must be null");
    }

    private static final class DelegatingComparator<T> implements Comparator<T> {
        private final Comparator<T> delegate;

        public DelegatingComparator(final Comparator<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public final int compare(final T a, final T b) {
            return delegate.compare(a, b);
        }
    }
}
