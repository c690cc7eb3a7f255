package com.syvoto.ylafc.util;

/**
 * Represents an operation that accepts four input arguments and returns no
 * result.
 *
 * @param <T1> input value type for first object
 * @param <T2> input value type for second object
 * @param <T3> input value type for third object
 * @param <T4> input value type for fourth object
 */
@Deprecated
@FunctionalInterface
@ApiMarker
public interface QuadConsumer<T1, T2, T3, T4> {
    /**
     * Four-argument form of Consumer; any effect must come through side effects.
     */
    void accept(T1 p0, T2 p1, T3 p2, T4 p3);
}
