/*
 * A stateless empty CollectionView. Lookups and removals report nothing found, clear and copyTo do
 * nothing, and add throws UnsupportedOperationException.
 */
package com.syvoto.ylafc.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

final class EmptyCollection<T> implements CollectionView<T> {
    /**
     * One raw instance serves every element type because it holds no elements; empty() returns it
     * through an unchecked conversion.
     */
    private static final CollectionView EMPTY = new EmptyCollection();

    @Nonnull
    public final static <T> CollectionView<T> empty() {
        return EMPTY;
    }

    @Override
    public final boolean add(T item) {
        throw new UnsupportedOperationException("This is an empty collection.");
    }

    @Override
    public final void clear() {
    }

    @Override
    public final boolean contains(Object item) {
        return false;
    }

    public final void copyTo(T[] array, int arrayIndex) {

    }

    @Override
    public final boolean remove(Object item) {
        return false;
    }

    @Override
    public final int size() {
        return 0;
    }

    public final boolean alwaysEmpty() {
        return true;
    }

    @Nonnull
    @Override
    public final Iterator<T> iterator() {
        // The iterator and the streams come from the JDK's empty factories, so iterating or
        // streaming yields no items.
        return Collections.emptyIterator();
    }

    @Override
    public Stream<T> stream() {
        return Stream.empty();
    }

    @Override
    public Stream<T> parallelStream() {
        return Stream.empty();
    }
}
