package com.syvoto.ylafc.util;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Provides access to adapters for maps.
 */
@Deprecated
@ApiMarker
public final class MapAdapters {
    private MapAdapters() {
    }

    /**
     * Wraps an existing map and translates keys prior to accessing the underlying map.
     *
     * @param cache the underlying map
     * @param keyFunction the key mapping. If null is returned for a key, {@code defaultValue} is returned instead of querying the cache, and nothing is put into the cache.
     * @param defaultValue the value to return if the key mapping returns null.
     * @param <KSource> the source key type
     * @param <KTarget> the map key type, which is what the keys will be translated to
     * @param <V> the value type
     * @return a {@link ValueMap2} implementation
     */
    @Deprecated
    @ApiMarker
    public static <KSource, KTarget, V> ValueMap2<KSource, V> withKeyMapping(@Nonnull ValueMap2<KTarget, V> cache, Function<KSource, KTarget> keyFunction, V defaultValue) {
        // Reads and writes go through get2 and put2 of cache. keyFunction is applied on every
        // access.
        return new KeyMappedMap<>(key -> cache.get2(key), (key, value) -> cache.put2(key, value), keyFunction, defaultValue);
    }

    /**
     * Translates each source key before delegating. A null mapped key means the underlying map is
     * never touched.
     */
    private static final class KeyMappedMap<KSource, KTarget, V> implements ValueMap2<KSource, V> {
        private final Function<KSource, KTarget> keyFunction;
        private final V defaultValue;
        private final Function<KTarget, V> valueFunction;
        private final KeyValueSink<KTarget, V> sink;

        KeyMappedMap(Function<KTarget, V> valueFunction, KeyValueSink<KTarget, V> sink, Function<KSource, KTarget> keyFunction, V defaultValue) {
            this.valueFunction = valueFunction;
            this.sink = sink;
            this.keyFunction = keyFunction;
            this.defaultValue = defaultValue;
        }

        @Override
        public final V get2(KSource key) {
            KTarget mappedKey = keyFunction.apply(key);
            // A null mapped key returns defaultValue without querying the map.
            return mappedKey != null ? this.valueFunction.apply(mappedKey) : this.defaultValue;
        }

        @Override
        public final void put2(KSource key, V value) {
            KTarget mappedKey = keyFunction.apply(key);
            // For a null mapped key the write is dropped without notice.
            if (mappedKey != null) {
                this.sink.accept(mappedKey, value);
            }
        }
    }
}
