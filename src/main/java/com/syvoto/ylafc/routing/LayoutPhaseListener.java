package com.syvoto.ylafc.routing;

/**
 * A path stage of the orthogonal layout (planarization and the like): it is handed the embedding
 * (prepare, setPlanarInfo or setRenderer) and the edge states (setSequencer or accept), runs under
 * its time budget (see {@link LabelMetrics}) and puts back what it changed (finish, dispose or
 * reset). An implementation overrides one name of each group; the others lead to it.
 */
interface LayoutPhaseListener extends LabelMetrics {
    default void prepare(LayoutContext context) {
        setPlanarInfo(context);
    }

    default void setPlanarInfo(LayoutContext context) {
        setRenderer(context);
    }

    default void setRenderer(LayoutContext context) {
        prepare(context);
    }

    default void setSequencer(EdgeSequencer sequencer) {
        accept(sequencer);
    }

    /** A stage that reads no edge states ignores them. */
    default void accept(EdgeSequencer sequencer) {
    }

    default void finish() {
        dispose();
    }

    default void dispose() {
        reset();
    }

    default void reset() {
        onEnd();
    }

    /** A stage that changes nothing outside its own state has nothing to put back. */
    default void onEnd() {
    }

}
