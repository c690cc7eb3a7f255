package com.syvoto.ylafc.util;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Provides a singleton of an empty read-only collection.
 */
@SuppressWarnings("unchecked")
final class EmptyIndexedIterable<T> implements Indexable<T>, ElementIterable<T> {
    /**
     * One raw instance is shared for every T. This works because it never holds an element.
     */
    private static final Indexable INSTANCE = new EmptyIndexedIterable();

    private EmptyIndexedIterable() {
    }

    /**
     * Gets the singleton instance for the given type.
     *
     * @return The empty collection singleton instance.
     */
    @Nonnull
    public static <T> Indexable<T> getInstance() {
        return INSTANCE;
    }

    @Override
    public final int size() {
        return 0;
    }

    @Override
    public final T get3(int i) {
        // Every index is out of range, so this always throws.
        throw ArgumentExceptions.invalidArgumentWithValue("i", i, "This IIndexedIterable is empty.");
    }

    @Nonnull
    @Override
    public final Iterator<T> iterator() {
        return Collections.emptyIterator();
    }
}
