/*
 * Turns the single-value collection into a read-only List: every mutating method throws
 * UnsupportedOperationException, and size stays the inherited constant 1. Lookups compare the one
 * value with Objects.equals, so a null value is found by a null argument. Iterators and sublists
 * come from a Collections.singletonList view built over the same value in the constructor.
 */
package com.syvoto.ylafc.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Readonly singleton list.
 */
@Deprecated
@ApiMarker
public final class SingletonList<T> extends SingletonCollection<T> implements List<T>, Indexable<T>, ElementIterable<T> {

  private final List<T> singletonView;

  /**
   * Creates a new instance.
   */
  public SingletonList(T value) {
    super(value);
    // The view is built once so listIterator and subList get their bounds checks and read-only
    // behaviour from the JDK list rather than reimplementing them here.
    singletonView = Collections.singletonList(value);
  }

  @Override
  public final boolean add(T o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean contains(Object o) {
    // contains, indexOf and lastIndexOf compare with equals, so an equal but distinct object is
    // found.
    return Objects.equals(value, o);
  }

  /**
   * Writes the value at array[offset] with no size check; an offset outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void storeInto(T[] array, int offset) {
    array[offset] = value;
  }

  @Override
  public final boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int indexOf(Object o) {
    // With only one element, indexOf and lastIndexOf always agree; for example a null value gives
    // 0 for null and -1 for any non-null argument.
    return Objects.equals(value, o) ? 0 : -1;
  }

  @Override
  public int lastIndexOf(Object o) {
    return Objects.equals(value, o) ? 0 : -1;
  }

  @Override
  public ListIterator<T> listIterator() {
    return singletonView.listIterator();
  }

  @Override
  public ListIterator<T> listIterator(int index) {
    return singletonView.listIterator(index);
  }

  @Override
  public List<T> subList(int fromIndex, int toIndex) {
    // Only bounds within 0..1 are accepted: subList(0, 1) holds the value, subList(1, 1) is empty,
    // and anything else throws IndexOutOfBoundsException.
    return singletonView.subList(fromIndex, toIndex);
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
  public T get(int index) {
    if (index == 0) {
      return value;
    }
    // Any index other than 0 throws IndexOutOfBoundsException, as getAt does.
    throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
  }

  @Override
  public T set(int index, T element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean containsAll(Collection<?> c) {
    return AddAllHelper.containsAll(this, (Iterable<?>) c);
  }

  @Override
  public final boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(Collection<? extends T> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(int index, Collection<? extends T> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean isEmpty() {
    return false;
  }

  @Override
  public final Object[] toArray() {
    // A new array is made on each call, so callers can change it without touching the list.
    return new Object[]{value};
  }

  @Override
  public final <E> E[] toArray(E[] a) {
    return CollectionUtils.toArray(this, 1, a);
  }

  @Override
  public Stream<T> stream() {
    return Stream.of(value);
  }

  @Override
  public Stream<T> parallelStream() {
    // Stream.of gives a sequential one-element stream, which is also returned here.
    return Stream.of(value);
  }
}
