/*
 * Keys that carry a default value and compare by name when named and by instance when unnamed. The
 * hash is fixed at construction from the name or from a fresh object, so two named keys of the
 * same class with the same name are equal and hash alike.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.SpringEdge;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class TypedKey<TValue> {
    private final Object identity;
    private final int hash;
    private String key;

    @Nullable
    public final String getKey() {
        return key;
    }

    private void setKey(@Nullable final String value) {
        key = value;
    }

    private final TValue value;

    @Deprecated
    @ApiMarker
    @Nullable
    public final TValue getValue() {
        return value;
    }

    /** The default value of the key; same as {@link #getValue()}. */
    @Nullable
    public final TValue getDefaultValue() {
        return value;
    }

    TypedKey(@Nullable final String key, @Nullable final TValue value) {
        setKey(key);
        String key2 = getKey();
        // Unnamed keys are only equal to themselves
        identity = key2 != null ? key2 : new Object();
        this.value = value;
        // The hash is computed once; for a named key it equals the String's hash, which keeps it
        // consistent with equality by name.
        hash = identity.hashCode();
    }

    protected final boolean sameAs(@Nonnull TypedKey<TValue> other) {
        return getKey() != null ? Objects.equals(getKey(), other.getKey()) : Objects.equals(identity, other.identity);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (SpringEdge.referenceEquals(null, other)) {
            return false;
        }

        if (SpringEdge.referenceEquals(this, other)) {
            return true;
        }

        // Requiring the exact same class keeps keys of different subclasses apart, even when their
        // names match.
        if (other.getClass() != this.getClass()) {
            return false;
        }

        return sameAs((TypedKey<TValue>) other);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
