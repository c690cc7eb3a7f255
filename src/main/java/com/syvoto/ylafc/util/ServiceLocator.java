package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to global services available to various components.
 *
 * @see ImplFactory#createStore()
 */
public interface ServiceLocator {
    /**
     * Gets the default instance providing global services.
     */
    ServiceLocator DEFAULT = ImplFactory.createStore();

    /**
     * Returns null when no instance for forType is available. DEFAULT is created once, when this
     * interface is initialized.
     */
    @Nullable
    <TLookup> TLookup lookup(@Nonnull Class<TLookup> forType);


    default <T> T resolve(Class<T> forType) {
        return Lookups.require(forType, this);
    }
}
