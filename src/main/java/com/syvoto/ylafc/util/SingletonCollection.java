/*
 * Holds one value fixed at construction and exposes it as an indexable, iterable collection: size
 * is always 1, get3 forwards to getAt, which accepts only index 0, and iteration walks a
 * one-element iterator.
 */
package com.syvoto.ylafc.util;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A collection with only one element.
 */
@Deprecated
@ApiMarker
public class SingletonCollection<T> implements Indexable<T>, ElementIterable<T> {
  protected final T value;

  public SingletonCollection(T value) {
    this.value = value;
  }

  @Override
  public final int size() {
    return 1;
  }

  @Override
  public T get3(int index) {
    return getAt(index);
  }

  @Override
  public T getAt(int index) {
    // Only index 0 is valid. Other indices throw IndexOutOfBoundsException.
    if (index != 0) {
      throw new IndexOutOfBoundsException();
    }
    return value;
  }

  @Nonnull
  @Override
  public Iterator<T> iterator() {
    // Collections.singleton gives a read-only iterator, so remove through it throws
    // UnsupportedOperationException.
    return Collections.singleton(value).iterator();
  }
}
