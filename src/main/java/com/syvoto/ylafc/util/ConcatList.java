/*
 * Presents two Indexable lists as one, reading through to them on every call, so size and elements
 * follow later changes in either.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Provides a virtual list implementation with source lists delegation.
 */
@Deprecated
@ApiMarker
public final class ConcatList<T, R extends T, S extends T> implements Indexable<T>, ElementIterable<T> {
  private final Indexable<R> first;
  private final Indexable<S> second;

  @Nonnull
  @Override
  public final Iterator<T> iterator() {
    return new ConcatIterator<>(first.iterator(), second.iterator());
  }

  @Override
  public final int size() {
    return first.size() + second.size();
  }

  @Override
  public final T get3(int index) {
    return get(index);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final T get(int index) {
    // Indexes below the first list's size go to it; the rest are shifted, e.g. with a first size
    // of 3, index 4 reads second.get(1).
    if (index < first.size()) {
      return first.get(index);
    }

    return second.get(index - first.size());
  }

  public ConcatList(Indexable<R> first, Indexable<S> second) {
    this.first = first;
    this.second = second;
  }
}
