package com.syvoto.ylafc.layout2;

import java.util.HashMap;

/**
 * Caches, per requested class, the result of a fallback {@link l}.
 */
@Deprecated
@GA
public final class BB implements y {
    /**
     * Represents a cached type mapping for which the converter could not find an implementation.
     */
    private static final Object G = new Object();

    /** The actual cache. */
    private final HashMap<Class, Object> F = new HashMap<>();

    /** The fallback converter. */
    private l H = l.A;

    /** Retrieves (or on cache miss, creates) a conversion handler. */
    @Override
    public final Object A(final Object subject, final Class targetType) {
        {
            // Lookups are keyed only by target type. The subject of the first request for a type
            // decides the cached result for all later subjects.
            final Object cached = F.get(targetType);
            if (cached != null) {
                return cached == G ? null : cached;
            }
        }
        // didn't hit the cache
        final Object impl = this.H.A(subject, targetType);
        // A null result is stored as the sentinel G, so a failed lookup is not repeated.
        F.put(targetType, impl != null ? impl : G);
        return impl;
    }

    /** Associates the cache with a new fallback converter, emptying the cache in the process. */
    @Override
    public final void A(final l rhs) {
        // The cache is cleared first so results from the old converter do not survive. Null
        // selects l.A.
        F.clear();
        this.H = rhs != null ? rhs : l.A;
    }

    /** Removes all cached conversions. */
    public final void A() {
        F.clear();
    }
}
