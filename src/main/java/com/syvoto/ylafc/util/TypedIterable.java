package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides typesafe indexed access to a collection.
 *
 * @param <T> The type of the values in the collection.
 */
public interface TypedIterable<T> extends Indexable<T> {
    /**
     * Returns an inspectable iterator for this iterable.
     *
     * @return an iterator which can be inspected and possibly modified concerning the underlying iterable.
     */
    @Nonnull
    Buffer<T> cursor();

    /**
     * Returns the first element or {@code null}.
     */
    @Nullable
    T first2();

    /**
     * Returns the last element or {@code null}.
     */
    @Nullable
    T last2();

    /** Same as {@link #first2()}. */
    @Nullable
    default T getFirst() {
        return first2();
    }

    /**
     * clazz supplies the runtime component type of the array, which T alone cannot provide because
     * of erasure.
     */
    default T[] toArray(Class<T> clazz) {
        return CollectionUtils2.toArray(clazz, this);
    }
}
