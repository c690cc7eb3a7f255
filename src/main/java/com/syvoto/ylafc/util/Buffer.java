package com.syvoto.ylafc.util;

/**
 * Sequential access to buffered items of type T.
 */
public interface Buffer<T>
{
    boolean hasNext ();

    void reset ();

    void flush ();

    void removeFirst ();

    void advance ();

    T head ();

    int count ();
}
