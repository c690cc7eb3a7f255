/*
 * Resolves a value for a key from one of four sources: a ValueMap2 mapping, a Map dictionary, a
 * function, or a single fixed value, with a default value as the fallback. Every source setter
 * calls reset first, so setting one source discards the others. get and toMapping check the
 * sources in the order mapping, dictionary, function, fixed value. The default value survives
 * reset and changes only through its own setter.
 */
package com.syvoto.ylafc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A lookup implementation allowing for defining a more complex mapping of a domain key to a value.
 *
 * @param <TItem> the domain key
 * @param <TValue> the domain codomain
 */
public final class Lookup<TItem, TValue> {

    /**
     * The fixed value returned for every key, which counts only while valueSet is true.
     */
    private TValue value;
    private ValueMap2<TItem, TValue> mapping;
    private Map<TItem, TValue> dictionary;
    private @Nullable Function<TItem, TValue> function;

    private TValue defaultValue;
    /**
     * Tells a fixed value that was set to null apart from having no fixed value at all.
     */
    private boolean valueSet;

    public @Deprecated @ApiMarker Lookup(TValue defaultValue) {
        setDefaultValue(defaultValue);
    }

    public @Deprecated @ApiMarker TValue getDefaultValue() {
        return defaultValue;
    }

    public @Deprecated @ApiMarker void setDefaultValue(TValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public @Deprecated @ApiMarker boolean isValueSet() {
        return valueSet;
    }

    private void setValueSet(boolean valueSet) {
        this.valueSet = valueSet;
    }


    public @Deprecated @ApiMarker boolean hasMapping() {
        return mapping != null;
    }

    /**
     * Clears every source but leaves defaultValue untouched; each source setter calls this before
     * storing its own source.
     */
    void reset() {
        value = DefaultValues.nullValue();
        setValueSet(false);
        mapping = null;
        dictionary = null;
        function = null;
    }

    /**
     * The function to invoke to provide a value for a particular data domain key.
     * @return the data domain function
     */
    public @Nullable Function<TItem, TValue> getFunction() {
        return function;
    }

    /**
     * Sets the function to invoke to provide a value for a particular data domain key.
     *
     * @param function the data domain function
     */
    public void setFunction(@Nullable Function<TItem, TValue> function) {
        reset();
        this.function = function;
    }

    /**
     * Lazily creates and keeps a DefaultValueMap built on the current default, so after this
     * getter runs, hasMapping is true and the mapping wins in get.
     */
    public @Nonnull ValueMap2<TItem, TValue> getMapping() {
        return mapping = mapping != null ? mapping : new DefaultValueMap<TItem, TValue>(getDefaultValue());
    }

    public void setMapping(@Nonnull ValueMap2<TItem, TValue> mapping) {
        reset();
        this.mapping = mapping;
    }

    public @Nullable Map<TItem, TValue> getDictionary() {
        // Lazily creates and keeps an empty HashMap without resetting the other sources, so an
        // existing mapping still takes precedence in get.
        return dictionary != null ? dictionary : (dictionary = new HashMap<TItem, TValue>());
    }

    public void setDictionary(@Nullable Map<TItem, TValue> dictionary) {
        reset();
        this.dictionary = dictionary;
    }

    public @Nullable TValue getValue() {
        return value;
    }

    public void setValue(@Nullable TValue value) {
        reset();
        this.value = value;
        setValueSet(true);
    }

    public @Deprecated @ApiMarker @Nullable ValueMap2<TItem, TValue> toMapping() {
        if (hasMapping()) {
            return mapping;
        } else if (dictionary != null) {
            // Wraps the dictionary together with the current default value.
            return new DefaultValueMap<TItem, TValue>(dictionary, getDefaultValue());
        } else if (getFunction() != null) {
            return ValueMap2.fromFunction(getFunction(), null);
        } else if (isValueSet()) {
            return ValueMap2.constant(getValue());
        }
        // Null means no source is defined, which matches isDefined returning false.
        return null;
    }

    /** Same as {@link #toMapping()}. */
    public @Nullable ValueMap2<TItem, TValue> buildMapping() {
        return toMapping();
    }


    public @Deprecated @ApiMarker TValue get(TItem domain) {
        if (hasMapping()) {
            // A null from the mapping is treated as missing and replaced by the default value.
            TValue mapped = mapping.get2(domain);
            if (mapped != null) {
                return mapped;
            }
            return getDefaultValue();
        } else if (dictionary != null) {
            ValueHolder2<TValue> result = new ValueHolder2<TValue>();
            // tryGet reports whether it found the key and delivers the value through result.
            if (MapLookup.tryGet(dictionary, domain, result)) {
                return result.value;
            }
            return getDefaultValue();
        } else if (getFunction() != null) {
            // The function result is returned as is, even when it is null; the default is not
            // applied here.
            return getFunction().apply(domain);
        } else if(isValueSet()) {
            return value;
        }
        // Example: new Lookup<>(7) with no source returns 7 for any key, but after setValue(null)
        // it returns null, because valueSet is true.
        return getDefaultValue();
    }

    public @Deprecated @ApiMarker boolean isDefined() {
        return isValueSet() || mapping != null || dictionary != null || function != null;
    }

}
