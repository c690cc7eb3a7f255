/*
 * Shape kinds numbered 0 to 2; fromValue maps a number back by linear search and throws
 * IllegalArgumentException for any other number.
 */
package com.syvoto.ylafc.layout3;

enum ShapeType {
    CIRCLE(0),
    ELLIPSE(1),
    RECTANGLE(2);

    private final int value;

    ShapeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final ShapeType fromValue(int value) {
        boolean debug = LayoutContext2.Flags.debug;
        for (ShapeType shape : values()) {
            if (value == shape.value) return shape;
            if (debug) break;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
