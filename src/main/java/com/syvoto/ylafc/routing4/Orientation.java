/*
 * Two orientations mapped to 0 and 1; fromValue finds the constant for an int by scanning values()
 * and throws IllegalArgumentException for anything else, such as 2.
 */
package com.syvoto.ylafc.routing4;

/**
 * Symbolic values for an orientation.
 */
public enum Orientation {
    VERTICAL(0),
    HORIZONTAL(1);

    private final int value;

    private Orientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final Orientation fromValue(int aValue) {
        for (Orientation value : Orientation.values()) {
            if (aValue == value.value) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + aValue);
    }
}
