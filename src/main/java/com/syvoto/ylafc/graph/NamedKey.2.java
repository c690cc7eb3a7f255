package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.DefaultValues;

import javax.annotation.Nullable;

/**
 * A typed key with an optional name and a value.
 */
public final class NamedKey<TValue> extends TypedKey<TValue> {
    /**
     * Creates a new named key object with the given name and the default data value.
     *
     * @param name the name of the key.
     */
    public NamedKey(@Nullable final String name) {
        // A null name makes an unnamed key, which is equal only to itself.
        this(name, DefaultValues.defaultValue());
    }

    /**
     * Creates a new unnamed key object with the default data value.
     */
    public NamedKey() { this(null, DefaultValues.defaultValue()); }

    /**
     * Creates a new named key with an optional name and a given default value.
     *
     * @param name         The optional name of the key.
     * @param defaultValue The default value.
     */
    public NamedKey(@Nullable final String name, @Nullable final TValue defaultValue) {
        // The default value is not part of equality, so two keys with the same name but different
        // defaults are equal.
        super(name, defaultValue);
    }
}
