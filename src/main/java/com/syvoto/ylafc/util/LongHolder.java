/*
 * Mutable box for a long whose public value field is also reachable through the ValueAccessor get
 * and set methods.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public final class LongHolder implements ValueAccessor<Long>
{
    public long value;

    public LongHolder ()
    {
    }
    public LongHolder (long value)
    {
        this.value = value;
    }
    /**
     * @see com.syvoto.ylafc.util.ValueAccessor#get()
     */
    @Override
    public Long get ()
    {
        return value;
    }

    /**
     * @see com.syvoto.ylafc.util.ValueAccessor#set(java.lang.Object)
     */
    @Override
    public void set (Long value)
    {
        // Unboxing a null Long here throws NullPointerException.
        this.value = value;
    }
}
