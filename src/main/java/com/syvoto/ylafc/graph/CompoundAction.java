/*
 * Gathers runnables into one list that run and execute both drain; addAll merges in another
 * action's pending work, either by copying a CompoundAction's list or by wrapping a plain
 * RunnableAction's execute.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;

import java.util.ArrayList;

/**
 * An action that runs its collected {@link Runnable}s in reverse order of addition and then forgets them.
 */
@Deprecated
@ApiMarker
public class CompoundAction extends RunnableAction {
    private final ArrayList<Runnable> actions = new ArrayList<>();

    @Deprecated
    @ApiMarker
    public CompoundAction() { super(); }

    CompoundAction(final Runnable runnable) {
        super();
        add(runnable);
    }

    @Deprecated
    @ApiMarker
    public CompoundAction(final RunnableAction action) {
        super();
        addAll(action);
    }

    final void clear() {
        actions.clear();
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    public void execute() {
        // Walking from the end runs the latest addition first, so adding a, b and c runs c, b, a.
        for (int i = actions.size() - 1; i >= 0; i--) {
            actions.get(i).run();
        }
        // Clearing after the loop makes a second execute do nothing until new runnables are added;
        // if a runnable throws, this line is not reached and the list is kept.
        clear();
    }

    @Deprecated
    @ApiMarker
    public final void add(final Runnable runnable) {
        actions.add(runnable);
    }

    @Deprecated
    @ApiMarker
    public final void addAll(final RunnableAction action) {
        if (action == null) {
            return;
        }
        if (action instanceof CompoundAction) {
            CompoundAction compAction = (CompoundAction) action;
            // Copies the other action's current entries in their order; the other action keeps its
            // own list, and later additions to either one don't reach the other.
            actions.addAll(compAction.actions);
        } else {
            // The method reference binds this action now, so its execute is called whenever this
            // compound runs.
            actions.add(action::execute);
        }
    }
}
