/*
 * Maps keys to values in one of two modes chosen by the constructor: backed by a ValueMap2
 * delegate, or computed by a function. get2 and put2 test delegate for null to pick the mode, and
 * run invokes the onReset callback.
 */
package com.syvoto.ylafc.util;

import java.util.function.Function;

/**
 * Either action-based or based on replacement values
 */
@ApiMarker
@Deprecated
@SuppressWarnings("all")
public final class ReplacementMapper<K, V> extends KeyedCache<K, V> {
    private final Class<V> valueClass;
    private final Runnable onReset;
    private final ValueMap2<K, V> delegate;
    private Function<K, V> function;

    @Deprecated
    @ApiMarker
    public ReplacementMapper(final Class<V> valueClass, Runnable onReset, final ValueMap2<K, V> delegate, V defaultValue) {
        this.valueClass = valueClass;
        this.onReset = onReset;
        // With no delegate given, a map from ValueMaps.withDefault built on valueClass and
        // defaultValue takes its place.
        this.delegate = delegate != null ? delegate : ValueMaps.withDefault(valueClass, defaultValue);
    }

    @Deprecated
    @ApiMarker
    public ReplacementMapper(final Class<V> valueClass, Runnable onReset, final Function<K, V> function) {
        this.valueClass = valueClass;
        this.onReset = onReset;
        this.function = function;
        this.delegate = null;
    }

    @Override
    public void run() {
        this.onReset.run();
    }

    @Override
    public V get2(K k) {
        if (delegate != null)
            return delegate.get2(k);
        else
            return function.apply(k);
    }

    @Override
    public void put2(K k, V v) {
        // In function mode there is nothing to store into, so writes are rejected.
        if (delegate != null)
            delegate.put2(k, v);
        else
            throw new UnsupportedOperationException("Setting values is not support by action-based replacement mapper");
    }
}
