/*
 * Mutable generic box whose public value field is also reachable through the ValueAccessor get and
 * set methods; it holds null when built without an argument.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public final class ValueHolder2<T> implements ValueAccessor<T>
{
    public T value;

    public ValueHolder2 ()
    {
    }

    public ValueHolder2 (T value)
    {
        this.value = value;
    }
    
    @SuppressWarnings ("javadoc")
    @Override
    public T get ()
    {
        return value;
    }

    @SuppressWarnings ("javadoc")
    @Override
    public void set (T value)
    {
        this.value = value;
    }
}
