package com.syvoto.ylafc.util;

/**
 * A <code>DelegatingRunnable</code> is a wrapper around another {@link Runnable} that is itself
 * declared to be a <code>Runnable</code> and delegates {@link #run()} to it.
 */
@Deprecated
@ApiMarker
public final class DelegatingRunnable implements Runnable {
  private final Runnable delegate;

  private DelegatingRunnable(Runnable delegate) {
    this.delegate = delegate;
  }

  /**
   * Wraps a given <code>Runnable</code> inside a <code>DelegatingRunnable</code>.
   */
  public static Runnable wrap(Runnable delegate) {
    // Every call creates a new wrapper. A null delegate is accepted here and only fails with a
    // NullPointerException when run() is called.
    return new DelegatingRunnable(delegate);
  }

  @Override
  public final void run() {
    delegate.run();
  }
}
