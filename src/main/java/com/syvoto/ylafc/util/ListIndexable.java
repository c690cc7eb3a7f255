/*
 * Adapts a list to Indexable by forwarding size, get3 and iterator straight to it, so the view
 * holds no copy and shows later changes to the list.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An {@link Indexable} view of a list.
 */
final class ListIndexable<T> implements Indexable<T> {
  private final List<T> list;

  ListIndexable(@Nonnull List<T> list) {
    this.list = list;
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public T get3(int index) {
    return list.get(index);
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }
}
