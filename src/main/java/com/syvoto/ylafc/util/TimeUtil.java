package com.syvoto.ylafc.util;

import java.time.Duration;
import java.time.Instant;

/**
 * Helper methods for time measurement.
 */
@Deprecated
@ApiMarker
public class TimeUtil {

  /**
   * Set once at class initialization; elapsedSeconds measures from this instant.
   */
  private static Instant startTime = Instant.now();

  /**
   * Gets the time in seconds since this class was loaded.
   */
  public static double elapsedSeconds() {
    // toMillis truncates to whole milliseconds before the division, e.g. 1500 ms gives 1.5
    // seconds.
    return Duration.between(startTime, Instant.now()).toMillis() / 1e3;
  }

  /**
   * Gets the milliseconds between {@code then} and <code>Instant.now()</code>.
   */
  public static long millisSince(Instant then) {
    return durationSince(then).toMillis();
  }

  /**
   * Gets the duration between {@code then} and <code>Instant.now()</code>.
   */
  public static Duration durationSince(Instant then) {
    // The result is negative when then lies in the future.
    return Duration.between(then, Instant.now());
  }

  /** Gets the current system time as returned by System.currentTimeMillis(). */
  public static long nowMillis() {
    return System.currentTimeMillis();
  }
}
