package com.syvoto.ylafc.util;

/**
 * An extra argument variant of {@link java.util.function.BiFunction}.
 */
@Deprecated
@FunctionalInterface
@ApiMarker
public interface TriFunction<T1, T2, T3, R> {

    R apply(T1 t1, T2 t2, T3 t3);

}
