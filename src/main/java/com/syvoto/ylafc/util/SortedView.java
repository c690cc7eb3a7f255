package com.syvoto.ylafc.util;

/**
 * An ordered view whose elements can be stepped through by value: {@link #higher} gives the next
 * element after a given one and {@link #lower} the one before it (null past either end).
 *
 * @param <T> the type of the elements
 */
public interface SortedView<T> {
  int size();

  /** Returns the first element or null if the view is empty. */
  T first2();

  /** Returns the last element or null if the view is empty. */
  T last2();

  /** Returns the element before the given one, or null. */
  T lower(T element);

  /** Returns the element after the given one, or null. */
  T higher(T element);
}
