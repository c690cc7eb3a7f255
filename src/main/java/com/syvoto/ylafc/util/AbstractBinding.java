/*
 * Forwards convert to the Converter last passed to accept, and returns null until one has been
 * set.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public abstract class AbstractBinding implements ItemSink
{
    private Converter delegate;

    @Override
    public final void accept (Converter delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Object convert (Object context, Class type)
    {
        return delegate != null ? delegate.convert(context, type) : null;
    }
}
