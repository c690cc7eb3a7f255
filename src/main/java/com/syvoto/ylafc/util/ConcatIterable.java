package com.syvoto.ylafc.util;

import java.util.Iterator;

/**
 * Concatenates two iterables into one.
 *
 * @see ConcatIterator
 */
@Deprecated
@ApiMarker
public final class ConcatIterable<T, R extends T, S extends T> implements ElementIterable<T> {
  private final Iterable<R> first;
  private final Iterable<S> second;

  @Override
  public Iterator<T> iterator() {
    // Fresh iterators are created on each call, so this can be iterated repeatedly if both sources
    // allow it.
    return new ConcatIterator<>(first.iterator(), second.iterator());
  }

  /**
   * Creates an instance that concatenates <code>first</code> and <code>second</code>, basically.
   *
   * @param first  any iterable
   * @param second any iterable
   */
  public ConcatIterable(Iterable<R> first, Iterable<S> second) {
    this.first = first;
    this.second = second;
  }
}
