/*
 * Generic interface declaring an element count plus four accessors that may return null, two of
 * them taking a non-null element.
 */
package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@GA
public interface BA<T> {

    /** Gets the number of elements. */
    int size();

    @Nullable T G();

    @Nullable T I();

    @Nullable T B(@Nonnull T value);

    @Nullable T A(@Nonnull T value);
}
