/*
 * Maps four alignment constants to fixed integer codes and back; fromValue scans the constants one
 * by one and throws IllegalArgumentException for any code other than 0 to 3.
 */
package com.syvoto.ylafc.routing2;

enum Alignment {
    NONE(0),
    HORIZONTAL(1),
    VERTICAL(2),
    AUTO(3);

    private final int value;

    private Alignment(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final Alignment fromValue(int value) {
        Alignment[] modes = values();
        int length = modes.length;

        for(int i = 0; i < length; ++i) {
            Alignment mode = modes[i];
            if (value == mode.value) {
                return mode;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
