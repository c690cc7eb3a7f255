/*
 * Immutable holder of three values with equality and hash code computed from all three.
 */
package com.syvoto.ylafc.util;

/**
 * Named set of three elements.
 */
@Deprecated
@ApiMarker
public class Triple<T1, T2, T3> {
  private final T1 first;
  private final T2 second;
  private final T3 third;

  public Triple(T1 first, T2 second, T3 third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public static <T1, T2, T3> Triple<T1, T2, T3> of(T1 first, T2 second, T3 third) {
    return new Triple<>(first, second, third);
  }

  public T1 getFirst() {
    return first;
  }

  public T2 getSecond() {
    return second;
  }

  public T3 getThird() {
    return third;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison keeps equals symmetric between a Triple and any subclass.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Triple<?, ?, ?> a = (Triple<?, ?, ?>) o;
    return java.util.Objects.equals(first, a.first)
            && java.util.Objects.equals(second, a.second)
            && java.util.Objects.equals(third, a.third);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null elements and hashes exactly the fields equals compares.
    return java.util.Objects.hash(first, second, third);
  }
}
