/*
 * Defines three label offset modes, each carrying a fixed integer code from 0 to 2; fromValue maps
 * a code back to its constant by scanning values() in declaration order.
 */
package com.syvoto.ylafc.layout2;

public enum LabelOffsetMode {
    FREE(0),

    FIXED_OFFSET(1),

    FIXED_FROM_SKETCH(2);

    private final int value;

    LabelOffsetMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final LabelOffsetMode fromValue(int value) {
        boolean debug = AbstractLayouter.debug;
        for (LabelOffsetMode e : values()) {
            try {
                if (value == e.value) {
                    return e;
                }

                if (debug) {
                    continue;
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }

        // Any code outside 0 to 2, such as 3, ends here.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
