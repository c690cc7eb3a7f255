package com.syvoto.ylafc.util;

/**
 * An extra argument variant of {@link java.util.function.BiFunction}.
 */
@Deprecated
@FunctionalInterface
@ApiMarker
public interface QuadFunction<T1, T2, T3, T4, R> {

    /**
     * Like BiFunction, but takes four separately typed arguments.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);

}
