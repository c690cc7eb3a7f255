/*
 * Yields every element of the first iterator, then every element of the second.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that iterates over two other iterators, one after the other.
 */
class ConcatIterator<T, R extends T, S extends T> implements Iterator<T> {
  private final Iterator<R> first;
  private final Iterator<S> second;
  private boolean firstActive = true;

  @Override
  public boolean hasNext() {
    try {
      if (firstActive) {
        try {
          if (first.hasNext()) {
            return true;
          }

          // While the first is still active but drained, hasNext already looks at the second, so
          // it turns true before next has switched over.
          return second.hasNext();
        } catch (NoSuchElementException ex) {
          throw ex;
        }
      }

      return second.hasNext();
    } catch (NoSuchElementException ex) {
      throw ex;
    }
  }

  public ConcatIterator(Iterator<R> first, Iterator<S> second) {
    this.first = first;
    this.second = second;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T next() {
    if (firstActive) {
      try {
        if (first.hasNext()) {
          return first.next();
        }
      } catch (NoSuchElementException ex) {
        throw ex;
      }

      // The switch happens only here, after the first reports no more elements, so later calls go
      // straight to the second.
      firstActive = false;
    }

    if (second.hasNext()) {
      return second.next();
    }

    throw new NoSuchElementException();
  }
}
