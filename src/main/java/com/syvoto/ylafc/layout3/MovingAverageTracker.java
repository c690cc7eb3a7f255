/*
 * Holds the state for tracking an average over a short history: a five-slot ring buffer of
 * samples, grid-cell statistics, a sliding window and counters. Only the constructor and the ring
 * buffer's add logic have code here. lastIndex and count start at -1, and the other fields start
 * at their defaults.
 */
package com.syvoto.ylafc.layout3;

final class MovingAverageTracker {
  private static final int HISTORY_SIZE = 5;
  HistoryBuffer history;
  int lastIndex = -1;
  int count = -1;
  boolean converged;
  double lastValue;
  GridCell.Statistics stats;
  double total;
  SlidingWindow window;
  int iterations;

  public MovingAverageTracker() {
    history = new HistoryBuffer(HISTORY_SIZE);
    stats = new GridCell.Statistics();
  }

  /**
   * Fixed-size ring of samples that keeps a sum of the sample times it currently stores.
   */
  final static class HistoryBuffer {
    double[] values;
    double[] weights;
    double[] timestamps;
    final int capacity;
    int size;
    double sum;
    int head = -1;

    HistoryBuffer(int capacity) {
      this.capacity = capacity;
      this.values = new double[capacity];
      this.weights = new double[capacity];
      this.timestamps = new double[capacity];
    }

    final boolean isFull() {
      return size == capacity;
    }

    final void add(GridCell.Sample entry) {
      sum += entry.time;
      // head starts at -1, so the first sample goes to slot 0; with capacity 5, the sixth sample
      // overwrites slot 0.
      head = (head + 1) % capacity;
      // Once the ring is full, the time about to be overwritten is taken out of the sum, so the
      // sum covers at most capacity entries.
      if (isFull()) {
        sum -= timestamps[head];
      }

      values[head] = entry.value;
      weights[head] = entry.weight;
      timestamps[head] = entry.time;

      if (size < values.length) {
        ++size;
      }
    }
  }

}
