package com.syvoto.ylafc.layout2;

/**
 * Specifies horizontal, vertical or both directions.
 */
public enum Direction2 {
    /**
     * Horizontal direction.
     */
    HORIZONTAL(0), /**
     * Vertical direction.
     */
VERTICAL(1),/**
     * Both, vertical and horizontal direction.
     */
BOTH(2);
    /**
     * Integer code per constant; fromValue relies on each code being unique.
     */
    private final int value;
    Direction2(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Maps 0, 1 and 2 back to a constant; any other value throws IllegalArgumentException.
     */
    public static final Direction2 fromValue(int value) {
        for (Direction2 type :values()) {
            if (value == type.value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
