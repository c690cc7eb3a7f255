/*
 * Cursor-style interface with step and jump methods and a count, which size mirrors.
 */
package com.syvoto.ylafc.util;

public interface Buffer<T>
{
    boolean ok ();

    void next ();

    void prev ();

    void toFirst ();

    void toLast ();

    T current ();

    int count ();

    /** Same as {@link #count()}. */
    default int size () {
        return count();
    }
}
