/*
 * Five label positions, each with a fixed int code from 0 to 4; getValue gives the code and
 * fromValue turns it back.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

@ApiMarker
@Deprecated
public enum LabelPosition {
    ABOVE(0),
    BELOW(1),
    RIGHT(2),
    LEFT(3),
    ON_EDGE(4);

    private final int value;

    LabelPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes outside 0 to 4, such as 5 or -1, throw IllegalArgumentException.
     */
    public static final LabelPosition fromValue(int value) {
        for (LabelPosition e : values()) {
            if (value == e.value) {
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
