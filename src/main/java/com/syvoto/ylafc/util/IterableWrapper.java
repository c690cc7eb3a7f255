/*
 * Adapts an iterable to Indexable: a Collection answers size and a List answers get3 directly,
 * while any other iterable is walked from a new iterator on each call, costing linear time.
 */
package com.syvoto.ylafc.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An {@link Indexable} view of an iterable. Lists and collections answer size and index
 * directly; other iterables are walked.
 */
final class IterableWrapper<T> implements Indexable<T> {
  private final Iterable<T> iterable;

  IterableWrapper(@Nonnull Iterable<T> iterable) {
    this.iterable = iterable;
  }

  @Override
  public int size() {
    if (iterable instanceof Collection) {
      return ((Collection<T>) iterable).size();
    }
    int n = 0;
    for (Iterator<T> it = iterable.iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  @Override
  public T get3(int index) {
    if (iterable instanceof List) {
      return ((List<T>) iterable).get(index);
    }
    // Negative indexes skip the walk, and an index at or past the end finishes the loop unmatched
    // (for example, index 3 over three items), so both reach the exception.
    if (index >= 0) {
      int i = 0;
      for (T item : iterable) {
        if (i++ == index) {
          return item;
        }
      }
    }
    throw new IndexOutOfBoundsException("index " + index);
  }

  @Override
  public Iterator<T> iterator() {
    return iterable.iterator();
  }
}
