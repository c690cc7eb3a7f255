/*
 * Modes numbered 0, 2, 3 and 4; fromValue maps a number back by linear search and throws
 * IllegalArgumentException for any other number, including 1.
 */
package com.syvoto.ylafc.layout3;

public enum AffectionMode {
    FIXED(0),
    AFFECTED(2),
    INCLUDE_EXTENDED_NEIGHBORHOOD(3),
    INCLUDE_CLOSE_NODES(4);

    private final int value;

    AffectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final AffectionMode fromValue(int value) {
        for (AffectionMode mode : values()) {
            if (value == mode.value) return mode;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
