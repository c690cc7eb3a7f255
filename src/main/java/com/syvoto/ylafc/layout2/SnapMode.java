/*
 * Defines three snap modes with integer codes 0 to 2 (SNAP_Y, SNAP_X, SNAP_X_Y); fromValue returns
 * the constant whose code matches, scanning values() in order.
 */
package com.syvoto.ylafc.layout2;

public enum SnapMode {

    SNAP_Y(0),

    SNAP_X(1),

    SNAP_X_Y(2);

    private final int value;

    SnapMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final SnapMode fromValue(int value) {
        boolean debug = AbstractLayouter.debug;
        for (SnapMode e : values()) {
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

        // Reached only when no constant matches, for example fromValue(-1).
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
