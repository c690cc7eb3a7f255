package com.syvoto.ylafc.util;

/**
 * Sequential access to buffered items of type T.
 */
public interface Buffer<T>
{
    boolean hasNext ();

    void next ();

    void prev ();

    void toFirst ();

    void toLast ();

    T current ();

    int count ();

    /** Same as {@link #hasNext()}: whether the cursor stands on an item. */
    default boolean ok () {
        return hasNext();
    }

    /** Same as {@link #count()}. */
    default int size () {
        return count();
    }
}
