package com.syvoto.ylafc.graph;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Hands out the slot indices of the data arrays of one kind of {@link GraphElement} of a graph
 * (nodes or edges) and grows element arrays on demand. Released indices are reused.
 */
final class IndexPool<K extends GraphElement> {
  /** Number of slots handed out so far, the length new element arrays get. */
  private int capacity;
  private final ArrayDeque<Integer> free = new ArrayDeque<>();

  /** The array length a new element gets. */
  int capacity() {
    return capacity;
  }

  /** Takes an unused slot index. */
  int acquire() {
    Integer reused = free.pollFirst();
    return reused != null ? reused : capacity++;
  }

  /**
   * Gives a slot index back after its values were cleared from the given elements, so that a map
   * that gets the index later starts with default values.
   */
  void release(int index, Iterable<? extends K> elements) {
    for (K elem : elements) {
      if (elem.data.length > index) {
        elem.data[index] = null;
      }
    }
    free.addLast(index);
  }

  /** Grows the data array of the given element so that it has room for every slot. */
  void allocateIndex(K elem) {
    if (elem.data.length < capacity) {
      elem.data = Arrays.copyOf(elem.data, capacity);
    }
  }
}
