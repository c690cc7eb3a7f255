package com.syvoto.ylafc.util;

import javax.annotation.Nullable;

/**
 * Holds one value, which may be null both when read and when written.
 */
public interface ValueHolder {

    /**
     * Returns the value of this object.
     */
    @Nullable
    Object getValue();

    /**
     * Sets the value of this object to v.
     */
    void setValue(@Nullable Object v);
}
