package com.syvoto.ylafc.util;

@ValueConfig(first = false, second = true, third = true)
public interface Indexable<T> extends ElementIterable<T> {
  static <T> Indexable<T> of(Iterable<T> iterable) {
    return new IterableWrapper<>(iterable);
  }

  int size();

  T get3(int index);

  default T get(int index) {
    return get3(index);
  }

  default T getAt(int index) {
    return get3(index);
  }

  default T elementAt(int index) {
    return get3(index);
  }

  /**
   * Gets the first element in this collection.
   *
   * @return the first element of the collection
   */
  default T first() {
    return ListUtil.first(this);
  }

  /**
   * Gets the first element in this collection, or {@code null} if the collection {@link #size()} is zero.
   *
   * @return the first element of the collection or {@code null}.
   */
  default T firstOrNull() {
    // Checks size first, so an empty collection yields null without calling ListUtil.first.
    return size() > 0 ? ListUtil.first(this) : null;
  }

  /**
   * Gets the last element in this collection.
   *
   * @return the last element of the collection
   */
  default T last() {
    return ListUtil.last(this);
  }

  /**
   * Gets the last element in this collection, or {@code null} if the collection {@link #size()} is zero.
   *
   * @return the last element of the collection or {@code null}.
   */
  default T lastOrNull() {
    // Checks size first, so an empty collection yields null without calling ListUtil.last.
    return size() > 0 ? ListUtil.last(this) : null;
  }
}
