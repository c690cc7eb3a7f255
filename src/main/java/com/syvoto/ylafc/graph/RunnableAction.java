package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Disposable;

public abstract class RunnableAction implements Disposable {

    @Override
    public final void dispose() {
        // Disposing runs the action, so a RunnableAction can stand wherever a Disposable is
        // released.
        run();
    }

    abstract public void run();

    /** Same as {@link #run()}. */
    public void execute() {
        run();
    }

    /** Same as {@link #run()}: undoes what the action stands for. */
    public final void restore() {
        run();
    }

    /** Same as {@link #run()}: releases what the action holds. */
    public final void release() {
        run();
    }

    @Deprecated
    @ApiMarker
    public static RunnableAction of(final Runnable r) {
        return new RunnableAdapter(r);
    }

    private static final class RunnableAdapter extends RunnableAction {

        private final Runnable runnable;

        RunnableAdapter(final Runnable r) {
            // A null runnable becomes a no-op, so run never dereferences null.
            runnable = r != null ? r : () -> {
            };
        }

        @Override
        public void run() {
            runnable.run();
        }
    }
}
