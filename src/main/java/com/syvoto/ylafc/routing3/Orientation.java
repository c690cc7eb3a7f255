/*
 * Two flow orientations with fixed integer codes; fromCode maps 0 to HORIZONTAL and 1 to VERTICAL,
 * and throws IllegalArgumentException for any other code.
 */
package com.syvoto.ylafc.routing3;

/**
 * Flow orientation: horizontal or vertical
 */
enum Orientation {
    HORIZONTAL(0),
    VERTICAL(1);

    private final int code;

    Orientation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static final Orientation fromCode(final int codeid) {
        for (Orientation e : values()) {
            if (codeid == e.code) {
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + codeid);
    }
}
