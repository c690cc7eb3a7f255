package com.syvoto.ylafc.util;

/**
 * An iterable over elements of type T; the common base of the library's own collections and views.
 *
 * @param <T> the type of the elements
 */
public interface ElementIterable<T> extends Iterable<T> {
}
