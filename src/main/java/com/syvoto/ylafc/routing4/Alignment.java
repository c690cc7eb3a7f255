/*
 * Maps the three alignments to the fixed ints 0, 1 and 2 and back; fromValue scans values() and
 * throws IllegalArgumentException for any other int, such as 3.
 */
package com.syvoto.ylafc.routing4;

/**
 * Symbolic alignment values.
 */
enum Alignment {
    CENTER(0),
    MINIMUM(1),
    MAXIMUM(2);

    private final int value;

    private Alignment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final Alignment fromValue(int aValue) {
        for (Alignment value : Alignment.values()) {
            if (aValue == value.value) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + aValue);
    }
}
