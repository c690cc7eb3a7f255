package com.syvoto.ylafc.layout2;

import java.time.Instant;

/**
 * Provides static comparison helpers for {@link Instant} values.
 */
@Deprecated
@GA
public final class AA {

    /**
     * Determines whether one instantaneous event occurred after another.
     * @param lhs The suspected later event.
     * @param rhs The suspected prior event.
     * @return {@code true} if {@code lhs} is later than {@code rhs}; otherwise, {@code false}.
     */
    public static boolean B(final Instant lhs,
                            final Instant rhs) {
        // A null lhs or rhs throws a NullPointerException.
        return lhs.isAfter(rhs);
    }

    /**
     * Determines whether one instantaneous event occurred at or after another.
     * @param lhs The suspected later event.
     * @param rhs The suspected prior event.
     * @return {@code true} if {@code lhs} is at or later than {@code rhs}; otherwise, {@code false}.
     */
    public static boolean A(final Instant lhs,
                            final Instant rhs) {
        // Same result as !lhs.isBefore(rhs). A null rhs still throws, from isAfter.
        return lhs.equals(rhs) || lhs.isAfter(rhs);
    }
}
