/*
 * Immutable holder of four values of independent types, compared and hashed by all four.
 */
package com.syvoto.ylafc.util;

/**
 * Named set of four elements.
 */
@Deprecated
@ApiMarker
public class Quad<T1, T2, T3, T4> {
  private final T1 first;
  private final T2 second;
  private final T3 third;
  private final T4 fourth;

  public Quad(T1 first, T2 second, T3 third, T4 fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  public static <T1, T2, T3, T4> Quad<T1, T2, T3, T4> of(T1 first, T2 second, T3 third, T4 fourth) {
    return new Quad<>(first, second, third, fourth);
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

  public T4 getFourth() {
    return fourth;
  }

  @Override
  @SuppressWarnings("Duplicates")
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes exactly rather than using instanceof means a subclass instance never
    // equals a plain Quad, even with equal elements.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Quad<?, ?, ?, ?> a = (Quad<?, ?, ?, ?>) o;
    // Objects.equals treats two nulls as equal, so null elements are allowed; hashCode covers the
    // same four fields, so equal quads hash alike.
    return java.util.Objects.equals(first, a.first)
            && java.util.Objects.equals(second, a.second)
            && java.util.Objects.equals(third, a.third)
            && java.util.Objects.equals(fourth, a.fourth);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(first, second, third, fourth);
  }
}
