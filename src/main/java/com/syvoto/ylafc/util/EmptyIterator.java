/*
 * Supplies one shared empty cursor that is also a plain Iterator: advance and hasNext always
 * report no element, reset and dispose do nothing, and current and next throw instead of returning
 * one, while remove is unsupported.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Provides the {@link #empty()} factory method that returns an empty singleton cursor instance.
 */
@Deprecated
@ApiMarker
public final class EmptyIterator<T> implements Cursor3<T>,Iterator<T> {
  @Nonnull
  public final static <T> Cursor3<T> empty(){
    return EMPTY;
  }

  /**
   * A raw type lets this single instance serve every element type T through the unchecked return
   * in empty().
   */
  private final static Cursor3 EMPTY=new EmptyIterator();

  @Override
  public  final T current(){
    throw new IllegalStateException();
  }

  @Override
  public final void dispose() {
  }

  @Override
  public final boolean advance(){
    return false;
  }

  @Override
  public final void reset(){
  }

  @Override
  public T next() {
    throw new NoSuchElementException();
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
