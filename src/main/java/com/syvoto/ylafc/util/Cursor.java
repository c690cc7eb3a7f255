package com.syvoto.ylafc.util;

import java.util.Iterator;

/**
 * A {@link Cursor3} that is also an {@link Iterator}: {@link #advance()} and {@link #next()} move
 * over the same sequence.
 *
 * @param <T> the type of the values
 */
public interface Cursor<T> extends Cursor3<T>, Iterator<T> {
  /** Drops any state held by this cursor; by default the same as {@link #reset()}. */
  default void clear() {
    reset();
  }

  @Override
  default void dispose() {
    clear();
  }
}
