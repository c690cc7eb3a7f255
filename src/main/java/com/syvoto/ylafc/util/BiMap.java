package com.syvoto.ylafc.util;

import java.util.function.Function;

/**
 * A hashmap that allows for lookup of keys by values.
 * <p>
 * A one-to-one hashmap with a {@linkplain #getForward(Object) forward} and
 * {@linkplain #getInverse(Object) reverse} lookup.
 */
@ApiMarker
@Deprecated
@SuppressWarnings("all")
public final class BiMap<TA, TB> implements ValueMap2<TA,TB> {
    private final DefaultHashMap<TA, TB> forward;
    private final DefaultHashMap<TB, TA> reverse;
    private final Class<TA> classA;
    private final Class<TB> classB;

    /**
     * Constructor using specified classes for default values.
     * @param valueClassA the class for key type TA
     * @param valueClassB the class for value type TB
     */
    public BiMap(Class<TA> valueClassA, Class<TB> valueClassB) {
        this.classA = valueClassA;
        this.classB = valueClassB;
        // Each map receives the class of its own value type, so reverse holds TA values.
        this.reverse = new DefaultHashMap<>(this.classA, null);
        this.forward = new DefaultHashMap<>(this.classB, null);
    }

    /**
     * Returns the reverse map itself. Writes made through it are not reflected in forward.
     */
    public final ValueMap2<TB, TA> inverse() {
        return this.reverse;
    }

    public final boolean isEmpty() {
        return this.forward.isEmpty();
    }

    public final TB getForward(final TA key) {
        return this.forward.get(key);
    }

    public final TA getInverse(final TB value) {
        return this.reverse.get(value);
    }

    /**
     * Replaces all values and keys in this map.
     *
     * @param keys the objects to serve as keys
     * @param mapperA a function mapping a key object to a "forward" object
     */
    public final void replaceAll(final Iterable<TA> keys, final Function<TA, TB> mapperA) {
        // Both maps are emptied first, so afterwards only the given keys remain.
        this.reverse.clear();
        this.forward.clear();
        this.putAll(keys, mapperA);
    }

    /**
     * Associates the given key with the value given as the output of the mapper.
     * Keys mapped to null are skipped.
     *
     * @param keys the keys to map
     * @param mapper the mapper to associate the keys with their values
     *
     * @param <TLocalA> type of key mapped
     */
    public final <TLocalA extends TA> void putAll(final Iterable<TLocalA> keys, final Function<TLocalA, TB> mapper) {
        for (final TLocalA key : keys) {
            final TB value = mapper.apply(key);

            // Null values are skipped so reverse never gets a null key. A value produced for two
            // keys ends up in reverse pointing to the later key.
            if (value != null) {
                reverse.put(value, key);
                forward.put(key, value);
            }
        }
    }

    @Override
    public final TB get2(TA key) {
        return this.forward.get(key);
    }

    @Override
    public final void put2(final TA key, final TB value) {
        // A null value is stored only in forward. A previous value's reverse entry is left in
        // place.
        forward.put(key, value);
        if (value != null)
            reverse.put(value, key);
    }

    public final void removeKey(final TA key) {
        // The value is read before removal so its reverse entry can be dropped too.
        final TB value = forward.get(key);
        forward.remove(key);
        if (value != null)
            reverse.remove(value);
    }

    public final void putBoth(final TA key, final TB value) {
        forward.put(key, value);
        // Unlike put2, a null value is also put into reverse.
        reverse.put(value, key);
    }

    /**
     * Returns the forward map itself. Changes made through it are not mirrored in reverse.
     */
    public final ValueMap2<TA,TB> forwardView() {
        return forward;
    }
}
