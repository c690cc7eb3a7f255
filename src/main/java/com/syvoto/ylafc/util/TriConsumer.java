package com.syvoto.ylafc.util;

/**
 * Represents an operation that accepts three input arguments and returns no
 * result.
 *
 * @param <T1> input value type for first object
 * @param <T2> input value type for second object
 * @param <T3> input value type for third object
 */
@Deprecated
@FunctionalInterface
@ApiMarker
public interface TriConsumer<T1, T2, T3> {
    /**
     * Three-argument form of Consumer; effects happen only as side effects.
     */
    void accept(T1 p0, T2 p1, T3 p2);
}
