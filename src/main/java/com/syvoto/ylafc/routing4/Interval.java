/*
 * Immutable closed range of doubles, normalized so min <= max whatever order the ends are given
 * in. It offers tests for containment, overlap, nesting and ordering, plus distances and clamping,
 * and static builders for intersection, union, extension and a Rectangle spanning two intervals.
 * equals and hashCode compare both ends exactly, while isNearlyEqual and the one-argument
 * liesWithin allow a tolerance of 1e-6.
 */
package com.syvoto.ylafc.routing4;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Rectangle;

public final class Interval {

  private final double min;
  private final double max;

  /**
   * Arguments may come in either order; new Interval(5, 2) stores min 2 and max 5.
   */
  public Interval(double a, double b) {
    min = Math.min(a, b);
    max = Math.max(a, b);
  }

  public final double getMax() {
    return max;
  }

  public final double getMin() {
    return min;
  }

  public final double getCenter() {
    return 0.5 * (getMin() + getMax());
  }

  /**
   * Closed at both ends, so for [2, 5] both contains(2) and contains(5) are true.
   */
  public final boolean contains(double p) {
    return p >= getMin() && p <= getMax();
  }

  public final double getLength() {
    return getMax() - getMin();
  }

  public final boolean intersects(@Nonnull Interval r) {
    return intersectsWithin(r, 0);
  }

  /**
   * Same as intersectsWithin.
   */
  public final boolean intersects(@Nonnull Interval r, double eps) {
    return intersectsWithin(r, eps);
  }

  /**
   * A positive eps shrinks this interval by eps on each side before testing, so touching or barely
   * overlapping intervals no longer count, and a negative eps widens it. With eps 0, [0, 2] and
   * [2, 4] intersect because their ends meet.
   */
  public final boolean intersectsWithin(@Nonnull Interval r, double eps) {
    return getMin() + eps <= r.getMax() && getMax() - eps >= r.getMin();
  }

  /**
   * Returns 0 inside the closed interval, otherwise the gap to the nearer end; for [2, 5], both
   * distanceTo(7) and distanceTo(0) are 2.
   */
  public final double distanceTo(double p) {
    if (p < getMin()) {
      return getMin() - p;
    }
    if (p > getMax()) {
      return p - getMax();
    }
    return 0;
  }

  /**
   * Gap between two disjoint intervals, or 0 when they overlap or touch; [0, 1] and [3, 4] give 2.
   */
  public final double distanceToInterval(@Nonnull Interval r) {
    if (getMax() < r.getMin()) {
      return r.getMin() - getMax();
    }
    if (getMin() > r.getMax()) {
      return getMin() - r.getMax();
    }
    return 0;
  }

  public final boolean liesWithin(@Nonnull Interval r) {
    return liesWithin(r, 1e-6);
  }

  /**
   * Returns whether this interval lies within {@code r}, widened by {@code eps} on both sides.
   */
  public final boolean liesWithin(@Nonnull Interval r, double eps) {
    return r.getMin() - eps <= getMin() && r.getMax() + eps >= getMax();
  }

  public final double clamp(double p) {
    if (p < getMin()) {
      return getMin();
    }
    if (p > getMax()) {
      return getMax();
    }
    return p;
  }

  public final boolean isBefore(@Nonnull Interval r) {
    return getMax() < r.getMin();
  }

  public final boolean isAfter(@Nonnull Interval r) {
    return getMin() > r.getMax();
  }

  @Override
  public String toString() {
    return "[" + getMin() + ", " + getMax() + "]";
  }

  public final boolean isNearlyEqual(@Nonnull Interval o) {
    return isNearlyEqualWithin(o, 1e-6);
  }

  /**
   * Both ends must differ by strictly less than eps, so an eps of 0 never matches.
   */
  public final boolean isNearlyEqualWithin(@Nonnull Interval o, double eps) {
    return Math.abs(getMin() - o.getMin()) < eps && Math.abs(getMax() - o.getMax()) < eps;
  }

  @Nullable
  public static Interval intersection(@Nonnull Interval r1, @Nonnull Interval r2) {
    if (r1.intersects(r2)) {
      return new Interval(Math.max(r1.getMin(), r2.getMin()), Math.min(r1.getMax(), r2.getMax()));
    }
    return null;
  }

  @Nonnull
  public static Interval union(@Nonnull Interval r1, @Nonnull Interval r2) {
    // The result also covers any gap between the inputs: [0, 1] and [3, 4] give [0, 4].
    return new Interval(Math.min(r1.getMin(), r2.getMin()), Math.max(r1.getMax(), r2.getMax()));
  }

  @Nonnull
  public static Interval extend(@Nonnull Interval r, double p) {
    return new Interval(Math.min(r.getMin(), p), Math.max(r.getMax(), p));
  }

  @Nullable
  public static Interval intersectionChecked(@Nonnull Interval r1, @Nonnull Interval r2) {
    double maxStart = Math.min(r1.getMax(), r2.getMax());
    double minStart = Math.max(r1.getMin(), r2.getMin());
    if (maxStart > minStart) {
      return null;
    }
    return new Interval(maxStart, minStart);
  }

  @Nonnull
  public static Rectangle toRectangle(@Nonnull Interval r1, @Nonnull Interval r2) {
    // Passes both minimums followed by both lengths, with r1 before r2 in each pair.
    return new Rectangle(r1.getMin(), r2.getMin(), r1.getLength(), r2.getLength());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Interval other = (Interval) o;

    // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN, which matches
    // hashCode, since that hashes the same two values boxed as Double.
    if (compareDoubles(other.getMax(), getMax()) != 0) return false;
    if (compareDoubles(other.getMin(), getMin()) != 0) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getMin(), getMax());
  }

  private static int compareDoubles(double a, double b) {
    return Double.compare(a, b);
  }

}
