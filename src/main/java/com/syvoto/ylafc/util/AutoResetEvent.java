/*
 * Blocks callers until a signal is set, then consumes that signal; set and awaitAndReset both
 * synchronize on this object, and several sets before a wait count as one.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public final class AutoResetEvent implements AutoCloseable {
    private boolean signaled;

    public AutoResetEvent(final boolean initial) {
        signaled = initial;
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    public synchronized void set() {
        signaled = true;
        notify();
    }

    public synchronized void awaitAndReset() throws InterruptedException {
        // The loop re-checks the flag after each wake-up, since wait can return without a set.
        while (!signaled) {
            wait();
        }
        signaled = false;
    }
}
