/*
 * Mutable int holder exposed as ValueAccessor<Integer>; get boxes the field and set unboxes its
 * argument, so set(null) throws NullPointerException.
 */
package com.syvoto.ylafc.util;

/**
 * Mutable int container.
 */
@ApiMarker
@Deprecated
@SuppressWarnings("all") 
public final class IntHolder implements ValueAccessor<Integer> {
    public int value;
    public IntHolder() { }
    public IntHolder(int newValue) {value = newValue;}

    @Override
    public Integer get() {
        return value;
    }

    @Override
    public void set(Integer newValue) {
        value = newValue;
    }
}
