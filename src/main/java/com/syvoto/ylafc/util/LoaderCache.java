package com.syvoto.ylafc.util;

import java.util.HashMap;

/**
 * A {@link KeyedCache} that uses an internal map. Items are added to the map only by using
 * {@link #put(Object, Object)}; other values come from the loader.
 */
@SuppressWarnings("rawtypes")
@Deprecated
@ApiMarker
public final class LoaderCache<K, T> extends KeyedCache<K, T> {
    private final Cache<K, T> loader;
    /**
     * Holds only explicitly put entries. Loader results are never stored here, so the loader runs
     * again on every miss.
     */
    private final HashMap<K, T> map = new HashMap<>();
    private final T defaultValue;
    private final Runnable onClear;

    /**
     * Creates a new instance with the given loader and cache clear action.
     * <p/>
     * If the {@code loader} is not provided, the cache serves only as a placeholder for items put into the cache.
     *
     * @param loader       A function transforming keys to values. Can be {@code null}.
     * @param onClear      An optional Runnable which is invoked by {@link #run()}.
     * @param defaultValue A default value returned by the method {@code get} in case a value cannot be retrieved from
     *                     the {@code loader} function.
     */
    @Deprecated
    @ApiMarker
    public LoaderCache(final Cache<K, T> loader, final Runnable onClear, final T defaultValue) {
        this.loader = loader;
        this.onClear = onClear;
        this.defaultValue = defaultValue;
    }


    @Override
    public void run() {
        // Only runs onClear; the explicit map is not emptied here.
        if (null != onClear) {
            onClear.run();
        }
    }

    /**
     * Gets the cached value for the key, uses the loader otherwise.
     *
     * @param key key
     * @return value for the key
     */
    @Override
    public T get2(final K key) {
        ValueHolder2<T> h = new ValueHolder2<>();
        // An explicit entry wins over the loader.
        if (MapLookup.tryGet(map, key, h)) {
            return h.value;
        }

        T t = loader != null ? loader.get2(key) : null;
        // With no loader, or when the loader yields null, defaultValue is returned.
        return null != t ? t :  defaultValue;
    }

    /**
     * Explicitly puts the given value for the key.
     *
     * @param key   key
     * @param value value
     */
    @Override
    public void put2(final K key, final T value) {
        map.put(key, value);
    }

    /**
     * Remove the key's value from the cache, if present.
     *
     * @param key key
     */

    final void evict(final K key) {
        // Afterwards get2 falls back to the loader for this key.
        map.remove(key);
    }

    /**
     * Returns the cached value for the key, or the default value if it isn't currently cached. Does not use the loader.
     *
     * @param key key
     * @return value for the key
     */
    final T peek(final K key) {
        ValueHolder2<T> h = new ValueHolder2<>();
        if (MapLookup.tryGet(map, key, h)) {
            return h.value;
        }

        return defaultValue;
    }

    /**
     * Returns {@code true} if, and only if, the explicit map contains the key. The loader isn't used.
     *
     * @param key key for which presence is checked
     */
    final boolean containsKey(final K key) {
        return map.containsKey(key);
    }

    /**
     * Directly calls the loader without adding the result to the map.
     */
    @Deprecated
    @ApiMarker
    public final T load(final K key) {
        // Same fallback as get2, but the map is skipped, so an explicit entry for the key is
        // ignored.
        T t = loader != null ? loader.get2(key) : null;
        return null != t ? t :  defaultValue;
    }
}
