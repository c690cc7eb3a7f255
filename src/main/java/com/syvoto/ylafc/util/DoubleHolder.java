package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public final class DoubleHolder implements ValueAccessor<Double>
{
    public double value;

    public DoubleHolder ()
    {
    }

    public DoubleHolder (double value)
    {
        this.value = value;
    }

    /**
     * @see com.syvoto.ylafc.util.ValueAccessor#get()
     */
    @Override
    public Double get ()
    {
        return value;
    }

    /**
     * @see com.syvoto.ylafc.util.ValueAccessor#set(java.lang.Object)
     */
    @Override
    public void set (Double value)
    {
        // Unboxing throws NullPointerException for a null argument; get boxes the current
        // primitive field value.
        this.value = value;
    }

    /**
     * Same as {@link #set(Double)}: takes the given coordinate as the held value.
     */
    public void applyCoordinate (double coordinate)
    {
        this.value = coordinate;
    }

}
