/*
 * Functional callback that takes five arguments of independent types and returns nothing.
 */
package com.syvoto.ylafc.util;

/**
 * Consumes five values.
 */
@Deprecated
@FunctionalInterface
@ApiMarker
public interface QuintConsumer<T1, T2, T3, T4, T5>
{
    @SuppressWarnings ("javadoc")
    void accept (T1 item1, T2 item2, T3 item3, T4 item4, T5 item5);
}
