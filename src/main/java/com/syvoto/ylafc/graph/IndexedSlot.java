package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Cache;

/**
 * A slot in the associated data array of {@link GraphElement}s.
 *
 * <p>A slot always has a const reference to an {@link IndexPool} of the appropriate owner type.
 *
 * @param <V> the stored value type
 */
class IndexedSlot<K extends GraphElement, V> implements Cache<K, V> {
  /** The index into the data object of the GraphElement. */
  final int index;
  /** The registry this slot belongs to. */
  final IndexPool<K> registry;
  /** Default value for elements that have no explicit assignment. */
  private final V defaultValue;

  private boolean dirty;

  public final boolean isDirty() {
    return dirty;
  }

  public final void setDirty(boolean value) {
    this.dirty = value;
  }

  IndexedSlot(int index, IndexPool<K> registry, V defaultValue) {
    this.index = index;
    this.registry = registry;
    this.defaultValue = defaultValue;
  }

  /**
   * Gets the value of this slot at the given element.
   *
   * @param elem The graph element to take the data from.
   * @return Whatever value is stored at index of {@link #index} in the {@link GraphElement}, or
   *     {@link #defaultValue} if no explicit value has been stored.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final V get2(K elem) {
    // Element data arrays may be shorter than this slot's index. A short array and a null entry
    // both read as the default, so storing null cannot be told apart from no assignment.
    if (elem.data.length > index) {
      V value = (V) elem.data[index];
      if (value != null) {
        return value;
      }
    }
    return defaultValue;
  }

  /**
   * Assigns a value to the slot of the given element.
   *
   * <p>If the data array of the element is too short for this slot, the registry is asked to
   * provide room for it first.
   *
   * @param value The value to store
   * @param elem The element the data is stored in
   */
  @Override
  public final void put2(K elem, V value) {
    // Grows the element's array through the registry before writing. If data is still not longer
    // than index afterwards, the write throws ArrayIndexOutOfBoundsException.
    if (elem.data.length <= index) {
      registry.allocateIndex(elem);
    }
    elem.data[index] = value;
  }

  /** The formatted index of this slot. */
  @Override
  public String toString() {
    return this.getClass() + " : " + index;
  }
}
