package com.syvoto.ylafc.util;

import java.time.Duration;

/**
 * Helper methods for interfacing with monitors.
 */
@Deprecated
@ApiMarker
public class ObjectMonitors {
  /**
   * Wakes a single thread that is waiting on this object's monitor.
   */
  @ApiMarker
  public static void signal(Object lock) {
    // The caller must hold the monitor of lock, i.e. be synchronized on it, or
    // IllegalMonitorStateException is thrown; the same applies to the wait methods.
    lock.notify();
  }

  /**
   * Wakes all threads that are waiting on this object's monitor.
   */
  @ApiMarker
  public static void signalAll(Object lock) {
    lock.notifyAll();
  }

  /**
   * Causes the current thread to wait until another thread calls the {@link #signal(Object)} or
   * {@link #signalAll(Object)} method for this monitor.
   * <p>
   * In other words, causes the current thread to wait until it is signaled.
   * </p>
   */
  @ApiMarker
  public static void waitOn(Object lock) throws InterruptedException {
    // wait can return spuriously, so callers should recheck their condition in a loop.
    lock.wait();
  }

  @ApiMarker
  public static void waitFor(Object lock, Duration timeout) throws InterruptedException {
    // toMillis truncates, so a timeout under 1 ms becomes 0, which waits without limit; a negative
    // timeout throws IllegalArgumentException.
    lock.wait(timeout.toMillis());
  }

  @ApiMarker
  public static void waitFor(Object lock, int timeout) throws InterruptedException {
    // Timeout is in milliseconds; 0 waits without limit.
    lock.wait(timeout);
  }
}
