package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Durations;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * Watches the time a layout may take. {@link #startTimeout(Duration)} sets a deadline; once it has
 * passed the helper counts as stopped: the is...-queries return true, and
 * {@link #checkCancelled()} throws a {@link LayoutException}. The step calls (step, check,
 * update, ...) mark progress points and latch the stop state when the deadline has passed.
 */
public final class GraphHelper {
  /** Deadline in System.nanoTime() units; Long.MAX_VALUE when no timeout runs. */
  private volatile long deadline = Long.MAX_VALUE;
  private volatile boolean stopped;

  /**
   * Starts a timeout of the given length. The returned action ends it again and restores the
   * previous deadline.
   */
  @Nonnull
  public Runnable startTimeout(@Nonnull Duration timeout) {
    final long previous = deadline;
    final boolean wasStopped = stopped;
    long nanos;
    try {
      nanos = timeout.toNanos();
    } catch (ArithmeticException tooLong) {
      nanos = Long.MAX_VALUE;
    }
    long now = System.nanoTime();
    deadline = nanos >= Long.MAX_VALUE - now ? previous : Math.min(previous, now + nanos);
    return () -> {
      deadline = previous;
      stopped = wasStopped;
    };
  }

  /** The time left until the deadline; {@link Durations#MAX_DURATION} when no timeout runs. */
  @Nonnull
  public Duration getTimeLimit() {
    long current = deadline;
    if (current == Long.MAX_VALUE) {
      return Durations.MAX_DURATION;
    }
    long left = current - System.nanoTime();
    return left <= 0 ? Duration.ZERO : Duration.ofNanos(left);
  }

  /** Whether the deadline has passed. */
  public boolean isCancelled() {
    if (!stopped && deadline != Long.MAX_VALUE && System.nanoTime() - deadline >= 0) {
      stopped = true;
    }
    return stopped;
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isCanceled() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isAborted() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isStopRequested() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isStopped() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isExpired() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isDone() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isFinished() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}. */
  public boolean isFlagged() {
    return isCancelled();
  }

  /** Same as {@link #isCancelled()}: no further work is to be started. */
  public boolean isDisabled() {
    return isCancelled();
  }

  /** Throws a {@link LayoutException} when the deadline has passed. */
  public void checkCancelled() {
    step();
    if (stopped) {
      throw new LayoutException("The layout was stopped because its time limit has passed.");
    }
  }

  /** Marks a progress point and latches the stop state when the deadline has passed. */
  public void step() {
    isCancelled();
  }

  /** Same as {@link #step()}. */
  public void checkpoint() {
    step();
  }

  /** Same as {@link #step()}. */
  public void check() {
    step();
  }

  /** Same as {@link #step()}. */
  public void update() {
    step();
  }

  /** Same as {@link #step()}. */
  public void refresh() {
    step();
  }

  /** Same as {@link #step()}. */
  public void poll() {
    step();
  }

  /** Same as {@link #step()}. */
  public void invalidate() {
    step();
  }

  /** Same as {@link #step()}. */
  public void reset() {
    step();
  }
}
