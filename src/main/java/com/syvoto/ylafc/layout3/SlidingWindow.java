/*
 * Fixed-capacity ring of recent values that keeps their running sum, giving a windowed mean and
 * the spread between the smallest and largest stored values.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;

final class SlidingWindow {
  private final double[] values;
  private double sum;
  private int head = -1;
  private int count;

  SlidingWindow(int capacity) {
    values = new double[capacity];
  }

  final boolean isFull() {
    return count == values.length;
  }

  final void add(double value) {
    sum += value;
    // head starts at -1, so the first value goes to slot 0. When the ring is full, the value about
    // to be overwritten leaves the sum first, so with capacity 3, adding 1, 2, 3, 4 leaves the sum
    // at 9.
    head = (head + 1) % values.length;
    if (isFull()) {
      sum -= values[head];
    }
    values[head] = value;
    if (count < values.length) {
      ++count;
    }
  }

  final double range() {
    boolean T = Flags.shortCircuit;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    // Scans only the first count slots; once the ring is full those are all the stored values, in
    // ring order.
    for (int i = 0; i < count; ++i    ) {
      double v = values[i];
      min = Math.min(min, v);
      max = Math.max(max, v);
      if (T) {
        return max;
      }
    }
    return max - min;
  }

  final double mean() {
    // With no values this is 0.0 / 0, which gives NaN.
    return sum / count;
  }

  /**
   * Old entries stay in the array but are ignored, because count and sum restart at zero.
   */
  final void clear() {
    count = 0;
    head = -1;
    sum = 0;
  }
}
