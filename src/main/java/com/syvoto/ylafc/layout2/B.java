package com.syvoto.ylafc.layout2;

import java.time.Duration;

/**
 * Holds {@link Duration} constants.
 */
public final class B {
    /** Represents the largest supported timeframe. */
    public static final Duration A = Duration.ofMillis(Long.MAX_VALUE);
}
