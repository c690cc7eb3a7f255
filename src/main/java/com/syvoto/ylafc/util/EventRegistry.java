/*
 * A contract for adding and removing handlers keyed by a class, with both arguments marked
 * non-null.
 */
package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;

public interface EventRegistry {
    void register(@Nonnull final Class key, @Nonnull final ItemSink handler);

    void unregister(@Nonnull final Class key, @Nonnull final ItemSink handler);
}
