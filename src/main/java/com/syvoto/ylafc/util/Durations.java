package com.syvoto.ylafc.util;

import java.time.Duration;

/**
 * Duration constants.
 */
public final class Durations {
  /**
   * The longest duration, used as "no time limit". It is the largest duration that still converts
   * to milliseconds with {@link Duration#toMillis()}.
   */
  public static final Duration MAX_DURATION = Duration.ofMillis(Long.MAX_VALUE);

  private Durations() {
  }
}
