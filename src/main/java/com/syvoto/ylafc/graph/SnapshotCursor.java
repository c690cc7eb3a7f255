package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Buffer;

import java.util.ArrayList;

/**
 * A cursor over the items an iterable held when the cursor was created. It starts at the first
 * item; {@link #next()} steps forward and {@link #prev()} steps back, as the other cursors of
 * this package do.
 */
final class SnapshotCursor<T> implements Buffer<T> {
  private final ArrayList<T> items = new ArrayList<>();
  private int position;

  SnapshotCursor(Iterable<T> source) {
    for (T item : source) {
      items.add(item);
    }
  }

  @Override
  public boolean ok() {
    return position >= 0 && position < items.size();
  }

  /** Steps to the next item. */
  @Override
  public void next() {
    if (position < items.size()) {
      position++;
    }
  }

  /** Steps to the previous item. */
  @Override
  public void prev() {
    if (position >= 0) {
      position--;
    }
  }

  /** Goes to the first item. */
  @Override
  public void toFirst() {
    position = 0;
  }

  /** Goes to the last item. */
  @Override
  public void toLast() {
    position = items.size() - 1;
  }

  @Override
  public T current() {
    return ok() ? items.get(position) : null;
  }

  @Override
  public int count() {
    return items.size();
  }
}
