/*
 * Seven incremental modes with fixed integer codes 0 to 6; fromValue turns a code back into its
 * constant.
 */
package com.syvoto.ylafc.routing3;

public enum IncrementalMode {
    NONE(0),
    LAYER_INCREMENTALLY(1),
    INCREMENTAL_GROUP(2),
    SEQUENCE_INCREMENTALLY(3),
    USE_EXACT_COORDINATES(4),
    USE_EXACT_LAYER_COORDINATES(5),
    USE_EXACT_SEQUENCE_COORDINATES(6);

    private final int value;

    IncrementalMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear scan over the constants: fromValue(4) gives USE_EXACT_COORDINATES, while an unmatched
     * code such as 7 throws IllegalArgumentException.
     */
    public static final IncrementalMode fromValue(int value) {
        int debugFlags = GraphItemContext.debugFlags;

        for (IncrementalMode next : values()) {
            if (value == next.value) {
                return next;
            }

            if (debugFlags != 0) {
                continue;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
