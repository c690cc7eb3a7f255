/*
 * Implements a List and Indexable that never holds an element, reached through the one instance
 * from empty(), since the private constructor allows no other. Reads answer as any empty list
 * would. Adding or replacing elements throws UnsupportedOperationException, while removals, clear
 * and retainAll report no change.
 */
package com.syvoto.ylafc.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 Provides the {@link #empty()} factory method that returns the empty list singleton instance.
 */
@Deprecated
@ApiMarker
public final class EmptyList<T> implements List<T>, Indexable<T> {

  @Nonnull
  @SuppressWarnings("unchecked")
  public static final <T> EmptyList<T> empty(){
    return EMPTY;
  }

  private EmptyList(){
  }

  /**
   * Returned by empty() under an unchecked cast, which holds because this list never stores or
   * returns a T.
   */
  private final static EmptyList EMPTY=new EmptyList();

  public final void copyTo(T[] buffer, int element) {

  }

  @Override
  public final boolean add(T elem) {
    throw new UnsupportedOperationException("This is an empty collection.");
  }

  @Override
  public final void clear() {
  }

  @Override
  public final boolean contains(Object elem) {
    return false;
  }

  @Override
  public final boolean remove(Object elem) {
    return false;
  }

  @Override
  public final int size() {
    return 0;
  }

  @Override
  public T get3(int i) {
    return get(i);
  }

  @Override
  public T elementAt(int i) {
    throw new UnsupportedOperationException();
  }

  @Override
  public T first() {
    throw new UnsupportedOperationException();
  }

  @Override
  public T last() {
    throw new UnsupportedOperationException();
  }

  public final boolean isImmutable() {
    return true;
  }

  @Override
  public final int indexOf(Object o) {
    return -1;
  }

  @Override
  public int lastIndexOf(Object o) {
    return -1;
  }

  @Override
  public ListIterator<T> listIterator() {
    return Collections.emptyListIterator();
  }

  @Override
  public ListIterator<T> listIterator(int index) {
    // Index 0 is the only valid start position for a list of size 0. Any other index, such as 1 or
    // -1, throws.
    if(index!=0){
      throw new IndexOutOfBoundsException("Index: "+index);
    }
    return Collections.emptyListIterator();
  }

  @Override
  public List<T> subList(int fromIndex, int toIndex) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void add(int index, T element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final T remove(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final T get(final int index) {
    throw ArgumentExceptions.invalidArgumentWithValue("index", index, "This list is always empty.");
  }

  @Override
  public final T set(int index, T element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean containsAll(final Collection<?> c) {
    // Every element of c would have to be present, so only an empty c is contained. For example,
    // containsAll of a one-element list returns false.
    return c.isEmpty();
  }

  @Override
  public final boolean removeAll(final Collection<?> c) {
    return false;
  }

  @Override
  public final boolean retainAll(final Collection<?> c) {
    return false;
  }

  @Override
  public final boolean addAll(final Collection<? extends T> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(int index, Collection<? extends T> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean isEmpty() {
    return true;
  }

  @Override
  public final boolean equals(Object o) {
    return (o instanceof List) && ((List<?>) o).isEmpty();
  }

  @Override
  public final int hashCode() {
    // The List hash starts at 1 and folds in each element, so with no elements it stays 1 and
    // agrees with equals for any empty list.
    return 1;
  }

  @Override
  public final Object[] toArray() {
    return new Object[0];
  }

  @Override
  public final <E> E[] toArray(final E[] a) {
    try{
      if(a.length>0){
        // The slot after the last copied element is set to null, as the toArray contract asks.
        // With zero elements that slot is index 0, so an array of length 3 comes back with a[0]
        // null.
        a[0]=null;
      }
      return a;
    } catch (UnsupportedOperationException uoe) {
      throw uoe;
    }
  }

  @Nonnull
  @Override
  public Iterator<T> iterator() {
    return Collections.emptyIterator();
  }

  @Override
  public Stream<T> stream() {
    return Stream.empty();
  }

  @Override
  public Stream<T> parallelStream() {
    return Stream.empty();
  }
}
