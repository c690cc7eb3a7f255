package com.syvoto.ylafc.layout3;

/**
 * How to initialize the first iteration.
 *
 */
enum InitialPlacement {
    /** Random initial coordinates. */
    RANDOM(0),
    /** All nodes at the origin. */
    ZERO(1),
    /** Initial coordinates taken from a sketch. */
    FROM_SKETCH(2);

    public int getCode() { return code; }

    /**
     * Inverse of getCode. A value that matches no constant throws IllegalArgumentException.
     */
    public static final InitialPlacement fromCode(int v) {
        for (InitialPlacement x : InitialPlacement.values()) {
            if (v == x.code) {
                return x;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }

    /**
     * Each constant has a fixed code that does not depend on its declaration order.
     */
    private final int code;

    private InitialPlacement(int code) {
        this.code = code;
    }
}
