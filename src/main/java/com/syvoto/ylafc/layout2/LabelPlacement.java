/*
 * Seven label placements, each with a fixed int code from 0 to 6 that getValue returns.
 */
package com.syvoto.ylafc.layout2;

public enum LabelPlacement { NONE(0),
    CENTER(1),
    UPPER_LEFT(2),
    UPPER_RIGHT(3),
    LOWER_RIGHT(4),
    LOWER_LEFT(5),
    BOUNDS(6);

    private final int value;
    LabelPlacement(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Scans values() in order; any code outside 0 to 6 throws IllegalArgumentException.
     */
    public static final LabelPlacement fromValue(int value) {
        for (LabelPlacement type :values()) {
            if (value == type.value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
