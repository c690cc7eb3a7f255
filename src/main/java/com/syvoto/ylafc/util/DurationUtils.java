/*
 * Static helpers that wrap java.time Duration and Instant operations under explicit names. The
 * equality helpers compare at millisecond precision, while the ordering helpers use
 * Duration.compareTo at full nanosecond precision. So two durations can be equal by durationEquals
 * and still be ordered by isGreater.
 */
package com.syvoto.ylafc.util;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.Temporal;

@Deprecated
@ApiMarker
public final class DurationUtils {
    private DurationUtils() {
    }

    public static boolean durationEquals(Duration a, Duration b) {
        // Both sides are first cut to whole milliseconds, so 1.0004 s and 1.0009 s both become
        // 1000 ms and count as equal.
        return a.toMillis() == b.toMillis();
    }

    public static boolean durationNotEquals(Duration a, Duration b) {
        return a.toMillis() != b.toMillis();
    }

    public static boolean isGreater(Duration a, Duration b) {
        return a.compareTo(b) > 0;
    }

    public static boolean isGreaterOrEqual(Duration a, Duration b) {
        return a.compareTo(b) >= 0;
    }
    public static boolean isLess(Duration a, Duration b) {
        return a.compareTo(b) < 0;
    }
    public static boolean isLessOrEqual(Duration a, Duration b) {
        return a.compareTo(b) <= 0;
    }

    /** Same as {@link #durationEquals(Duration, Duration)}. */
    public static boolean isEqual(Duration a, Duration b) {
        return durationEquals(a, b);
    }

    /** The time from {@code then} until now (see {@link TimeUtil#durationSince(Instant)}). */
    public static Duration durationSince(Instant then) {
        return TimeUtil.durationSince(then);
    }

    /** A duration of the given number of milliseconds. */
    public static Duration ofMillis(long millis) {
        return Duration.ofMillis(millis);
    }

    public static Duration subtract(Duration a, Duration b) {
        return a.minus(b);
    }

    public static Duration subtractMillis(Duration d, long b) {
        return d.minusMillis(b);
    }

    public static Duration between(Temporal a, Temporal b) {
        // The arguments are passed in swapped order, so the result is positive when a is later
        // than b; for example, a at 10:05 and b at 10:00 give five minutes.
        return Duration.between(b, a);
    }

    public static Instant plusDuration(Instant date, Duration d) {
        return date.plus(d);
    }

    public static Duration add(Duration a, Duration b) {
        return a.plus(b);
    }

    public static double toSeconds(Duration duration) {
        // Only millisecond precision is kept: 1500 ms gives 1.5, and any sub-millisecond
        // nanoseconds are dropped.
        return (double) duration.toMillis() / 1000;
    }

    public static Duration fromMillis(double milliSeconds) {
        // The cast truncates toward zero, so 2.9 becomes 2 ms.
        return Duration.ofMillis((long) milliSeconds);
    }

    public static Duration fromSeconds(double seconds) {
        // Whole values go straight to ofSeconds. Fractional values pass through milliseconds, so
        // 1.5 gives 1500 ms and 0.0004 gives zero.
        if (seconds != Math.floor(seconds)) {
            return fromMillis(seconds * 1_000.0d);
        }
        return Duration.ofSeconds((long) seconds);
    }

    public static Duration zero() {
        return Duration.ZERO;
    }

    public static long toEpochMillis(Instant instant) {
        return instant.toEpochMilli();
    }


}
