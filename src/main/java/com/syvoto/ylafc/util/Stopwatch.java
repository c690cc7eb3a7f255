package com.syvoto.ylafc.util;

/**
 * Measures the wall-clock time since it was created or last reset.
 */
public final class Stopwatch {
  private long start;

  public Stopwatch() {
    reset();
  }

  /** Restarts the measurement at the current time. */
  public void reset() {
    start = System.nanoTime();
  }

  /** Returns the milliseconds since creation or the last {@link #reset()}. */
  public long elapsed() {
    return (System.nanoTime() - start) / 1_000_000L;
  }
}
