package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;

/**
 * An object that iterates over a sequence.
 * Use {@link #current() current} for accessing the current value in this cursor.
 */
@Deprecated
@ApiMarker
public interface Cursor3<T> extends Disposable {

  /** Returns an empty cursor. */
  @Nonnull
  static <T> Cursor3<T> empty() {
    // Returns the shared empty cursor from EmptyIterator; the type parameter only adapts the
    // static type.
    return EmptyIterator.empty();
  }

  /** Gets the value in the current position of this cursor. */
  T current();

  /**
   * Advances to the next position of this iterator.
   *
   * @return {@code true} if this {@link #current()} is setup to a valid value, {@code false} if the iteration is done.
   */
  boolean advance();

  /**
   * Reverts this iterator to its initial state.
   */
  void reset();

  /**
   * Adds all values of the given cursor to the given array and returns the array.
   */
  default <E> E[] toArray( Cursor3<T> cursor, int size, E[] result ) {
    // The receiver is never read; only the cursor argument supplies the values.
    return AddAllHelper.toArray( cursor, size, result );
  }

  /**
   * Adds all values of the given cursor to a new array and returns the array.
   */
  default Object[] toArray( Cursor3<T> cursor, int size ) {
    return AddAllHelper.toArray( cursor, size );
  }

  /**
   * Returns a Cursor3 that combines the two given cursors.
   */
  static <T> Cursor3<T> concat( Cursor3<? extends T> cursor1, Cursor3<? extends T> cursor2 ) {
    // Both cursors are handed over as given, without copying or advancing them.
    return new ChainedIterator<>( cursor1, cursor2 );
  }
}
