package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A linear segment of a piecewise linear function that starts at {@code start}
 * with {@code value} and rises by {@code slope}.
 */
public final class Segment
{
  com.syvoto.ylafc.util.Node2<Segment> next;

  double value;

  double start;
  double slope;

  Segment(double start, double value, double slope) {
    this.start = start;
    this.value = value;
    this.slope = slope;
  }

  /**
   * x becomes start, y becomes value and the tangent becomes slope.
   */
  static @Nonnull Segment create(double x, double tangent, double y) {
    return new Segment(x, y, tangent);
  }

  public double valueAt(double x) {
    // The stored value is returned as is at the start point and on a flat segment. Otherwise, for
    // example, start 2, value 5, slope 3 at x 4 gives 5 + 2*3 = 11.
    if (x == start || slope == 0.0)
      return value;

    final double dx = x - start;
    return value + dx*slope;
  }

  public double nextStart() {
    Node2<Segment> wa = next != null ? next.getNextLink() : null;
    // Without a linked node the segment is treated as reaching up to Double.MAX_VALUE.
    return wa == null ? Double.MAX_VALUE : wa.getValue().start;
  }

  public
          @Nullable
  Segment next() {
    if (next != null) {
      Node2<Segment> wa = next.getNextLink();
      return wa == null ? null : wa.getValue();
    }
    return null;
  }

  public
          @Nullable
  Segment nextIfNotLast() {
    Node2<Segment> wa = next != null ? next.getNextLink() : null;
    wa = wa != null ? wa.getNextLink() : null;
    if (wa != null) {
      wa = next.getNextLink();
      return wa == null ? null : wa.getValue();
    }
    return null;
  }

  @Override
  public @Nonnull String toString() {
    return "Segment [" + start + " - " + nextStart() + "], value=" + value +
            ", slope=" + slope;
  }
}
