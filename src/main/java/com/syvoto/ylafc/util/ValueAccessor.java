/*
 * Read-write access to a single value of type T, as implemented by IntHolder.
 */
package com.syvoto.ylafc.util;

@ApiMarker
@Deprecated
public interface ValueAccessor<T> {
    T get();

    void set(T value);
}
