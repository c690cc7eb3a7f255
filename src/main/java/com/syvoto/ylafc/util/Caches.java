/*
 * Factories for Cache implementations: a fixed-value cache, a cache that computes each value from
 * a function and reports puts to a listener, node-keyed default maps from ValueMaps, and a
 * memoizing wrapper. The memoizing wrapper keeps its own HashMap in front of a delegate. It fills
 * that map on the first get of a key and sends each put to both the map and the delegate.
 */
package com.syvoto.ylafc.util;

import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public final class Caches {
    private Caches() {
    }

    @Nonnull
    static <K, V> Cache<K, V> fromFunction(@Nonnull final Function<K, V> function,
                                           @Nonnull final KeyValueSink<K, V> listener) {
        return new FunctionCache<>(function, listener);
    }

    /** A map from nodes to values that gives the given value for nodes never put. */
    public static <V> Cache<com.syvoto.ylafc.graph.Node, V> forNodes(final Class<? super V> valueType, final V defaultValue) {
        return ValueMaps.forNodes(valueType, defaultValue);
    }

    @Nonnull
    static <K, V> Cache<K, V> constant(final V value) {
        return new ConstantCache<>(value);
    }

    /**
     * Returns the same value for every key and ignores puts, so a get after a put still yields the
     * constructor value.
     */
    static final class ConstantCache<K, V> implements Cache<K, V> {
        private final V value;

        public ConstantCache(final V value) {
            this.value = value;
        }

        @Override
        public final V get2(final K key) {
            return value;
        }

        @Override
        public final void put2(final K key, final V value) {
        }
    }

    /**
     * Stores nothing: each get calls the function again, and puts reach only the listener.
     */
    static final class FunctionCache<K, V> implements Cache<K, V> {
        private final Function<K, V> function;
        private final KeyValueSink<K, V> listener;

        public FunctionCache(@Nonnull final Function<K, V> function,
                             @Nullable final KeyValueSink<K, V> listener) {
            this.function = function;
            this.listener = listener;
        }

        @Override
        public final V get2(final K key) {
            return function.apply(key);
        }

        @Override
        public final void put2(final K key, final V value) {
            // The listener is accepted as nullable by the constructor; with none, puts are
            // dropped.
            if (null != listener) {
                listener.accept(key, value);
            }
        }
    }

    @Deprecated
    @ApiMarker
    public static <TKey, TValue> Cache<TKey, TValue> memoize(@Nonnull final Cache<TKey, TValue> cache) {
        // don't memoize constant value cache
        if (cache instanceof ConstantCache || cache instanceof DefaultValueMap) {
            return cache;
        }

        return new MemoizingCache<>(cache);
    }

    /**
     * For a key k, the first get2(k) asks the delegate and stores the answer; later get2(k) calls
     * return the stored value without calling the delegate again.
     */
    static final class MemoizingCache<K, V> implements Cache<K, V> {
        private final HashMap<K, V> memo = new HashMap<>();
        private final Cache<K, V> delegate;

        public MemoizingCache(@Nonnull final Cache<K, V> delegate) {
            this.delegate = delegate;
        }

        @Override
        public final V get2(final K key) {
            ValueHolder2<V> h = new ValueHolder2<>();
            if (!MapLookup.tryGet(memo, key, h)) {
                // The delegate's answer is stored even when it is null.
                h.value = delegate.get2(key);
                memo.put(key, h.value);
            }

            return h.value;
        }

        @Override
        public final void put2(final K key, final V value) {
            // The memo is written first, so later gets on this wrapper return the new value
            // whatever the delegate does with it.
            memo.put(key, value);
            // put values in base cache
            delegate.put2(key, value);
        }
    }
}
