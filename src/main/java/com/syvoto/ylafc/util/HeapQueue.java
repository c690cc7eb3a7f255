package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * A binary min-heap of distinct elements that knows the position of each element, so that
 * {@link #contains} is constant and {@link #remove} logarithmic. The comparator must not change
 * its verdict for elements while they are in the heap.
 *
 * @param <E> the element type
 */
public final class HeapQueue<E> {
  private final Class<E> type;
  private final Comparator<? super E> comparator;
  private final HashMap<E, Integer> positions = new HashMap<>();
  private E[] heap;
  private int size;

  @SuppressWarnings("unchecked")
  public HeapQueue(@Nonnull Class<E> type, @Nonnull Comparator<? super E> comparator) {
    this.type = type;
    this.comparator = comparator;
    this.heap = (E[]) Array.newInstance(type, 16);
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  public boolean contains(E element) {
    return positions.containsKey(element);
  }

  /** Adds the element; an element that is already in the heap is not added again. */
  @SuppressWarnings("unchecked")
  public void add(E element) {
    if (positions.containsKey(element)) {
      return;
    }
    if (size == heap.length) {
      final E[] bigger = (E[]) Array.newInstance(type, size * 2);
      System.arraycopy(heap, 0, bigger, 0, size);
      heap = bigger;
    }
    heap[size] = element;
    positions.put(element, size);
    siftUp(size++);
  }

  /** Removes and returns the smallest element, or null if the heap is empty. */
  public E poll() {
    if (size == 0) {
      return null;
    }
    final E top = heap[0];
    removeAt(0);
    return top;
  }

  /** Returns the smallest element without removing it, or null if the heap is empty. */
  public E peek() {
    return size == 0 ? null : heap[0];
  }

  /** Removes the element if it is in the heap; returns whether it was. */
  public boolean remove(E element) {
    final Integer index = positions.get(element);
    if (index == null) {
      return false;
    }
    removeAt(index);
    return true;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      heap[i] = null;
    }
    size = 0;
    positions.clear();
  }

  private void removeAt(int index) {
    positions.remove(heap[index]);
    final int last = --size;
    if (index != last) {
      heap[index] = heap[last];
      positions.put(heap[index], index);
      heap[last] = null;
      siftDown(index);
      siftUp(index);
    } else {
      heap[last] = null;
    }
  }

  private void siftUp(int index) {
    final E e = heap[index];
    while (index > 0) {
      final int parent = (index - 1) >>> 1;
      if (comparator.compare(e, heap[parent]) >= 0) {
        break;
      }
      heap[index] = heap[parent];
      positions.put(heap[index], index);
      index = parent;
    }
    heap[index] = e;
    positions.put(e, index);
  }

  private void siftDown(int index) {
    final E e = heap[index];
    while (true) {
      int child = 2 * index + 1;
      if (child >= size) {
        break;
      }
      if (child + 1 < size && comparator.compare(heap[child + 1], heap[child]) < 0) {
        child++;
      }
      if (comparator.compare(heap[child], e) >= 0) {
        break;
      }
      heap[index] = heap[child];
      positions.put(heap[index], index);
      index = child;
    }
    heap[index] = e;
    positions.put(e, index);
  }
}
