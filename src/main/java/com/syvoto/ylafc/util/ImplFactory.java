/*
 * Both factories return a new NullLookup, which serves as both ServiceLocator and Converter.
 */
package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;

final class ImplFactory {
    private ImplFactory() { }

    @Nonnull
    static ServiceLocator createStore() {
        return new NullLookup();
    }

    @Nonnull
    static Converter createCache() {
        return new NullLookup();
    }
}
