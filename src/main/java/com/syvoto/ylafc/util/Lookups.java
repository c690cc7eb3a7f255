/*
 * Type-keyed lookup helpers. find and require query a ServiceLocator; lookupAs asks a Converter
 * for a type and keeps the answer only if it is an instance of that type; register installs a
 * fixed-value binding in an EventRegistry. A binding answers requests for its own result type and
 * forwards any other request to the Converter last passed to its accept, returning null when there
 * is none.
 */
package com.syvoto.ylafc.util;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Facility to perform lookups based on types
 */
@Deprecated
@ApiMarker
public final class Lookups
{
    private Lookups ()
    {
        //hidden c'tor
    }

    @Nullable
    public static <T> T find (final Class<T> type, @Nonnull ServiceLocator locator)
    {
        return locator.lookup(type);
    }

    /**
     * Try a type based lookup. Will return a valid instance if and only if there is a binding for the given type.
     */
    @Nonnull
    public static <T> T require (final Class<T> type, @Nonnull ServiceLocator locator)
    {
        final T entry = locator.lookup(type);
        // A null from the locator means there is no binding, and it is turned into a
        // NoSuchElementException here.
        if (entry == null)
        {
            throw new NoSuchElementException("Lookup did not yield an entry for " + type);
        }
        return entry;
    }

    @Nullable
    @SuppressWarnings ("unchecked")
    public static <T> T lookupAs (Class<T> type, @Nonnull Converter converter, @Nonnull Object settings)
    {
        final Object item = converter.convert(settings, type);
        // A null or wrongly typed answer yields null instead of a ClassCastException.
        return type.isInstance(item) ? (T)item : null;
    }

    @Nullable
    @ApiMarker
    @Deprecated
    public static <TContext, TResult> ItemSink register (Class<TContext> contextType,
                                                         Class<TResult> resultType,
                                                         @Nullable EventRegistry eventRegistry,
                                                         @Nullable TResult result)
    {
        // Without a registry nothing is registered and null is returned.
        if (eventRegistry != null)
        {
            final ItemSink binding = new Binding(resultType, result);
            eventRegistry.register(contextType, binding);
            return binding;
        }
        return null;
    }

    private static final class Binding implements ItemSink
    {
        private final Class type;
        private final Object value;
        private Converter delegate;

        public Binding (Class resultType, Object result)
        {
            type = resultType;
            value = result;
        }

        @Override
        public final Object convert (Object context, Class requestType)
        {
            // Types are matched by identity, so a request for a subtype or supertype of the bound
            // type goes to the delegate.
            return type == requestType ? value : delegate != null ? delegate.convert(context, requestType) : null;
        }

        @Override
        public final void accept (Converter converter)
        {
            delegate = converter;
        }
    }
}
