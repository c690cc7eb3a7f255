/*
 * Typed key whose name and default value go straight to TypedKey; the shorter constructors supply
 * DefaultValues.defaultValue() as the default and, with no arguments, a null name.
 */
package com.syvoto.ylafc.graph;

import javax.annotation.Nullable;

import com.syvoto.ylafc.util.DefaultValues;

public final class DefaultValueProperty<TValue> extends TypedKey<TValue> {
    public DefaultValueProperty(@Nullable String name) {
        this(name, DefaultValues.defaultValue());
    }

    public DefaultValueProperty() {
        this((String)null, DefaultValues.defaultValue());
    }

    public DefaultValueProperty(@Nullable String name, @Nullable TValue defValue) {
        super(name, defValue);
    }
}
