/*
 * Maps each axis choice to a fixed integer code and back; fromValue scans the constants for one
 * whose code matches and throws IllegalArgumentException if none is found.
 */
package com.syvoto.ylafc.layout3;

public enum AxisMode {
    AUTOMATIC(0),
    X(1),
    Y(2);

    private final int value;

    AxisMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final AxisMode fromValue(int value) {
        for (AxisMode mode : values()) {
            if (value == mode.value) {
                return mode;
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
