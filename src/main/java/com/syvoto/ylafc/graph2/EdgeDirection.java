/*
 * Enumerates four edge-direction modes, each with a fixed integer code, and fromValue maps a code
 * back to its constant.
 */
package com.syvoto.ylafc.graph2;

public enum EdgeDirection {
    PREDECESSOR(0),
    SUCCESSOR(1),
    BOTH(2),
    UNDIRECTED(3),
    ;

    private final int value;

    EdgeDirection(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() linearly. Any code outside 0 to 3 throws IllegalArgumentException.
     */
    public static final EdgeDirection fromValue(int value) {
        for (EdgeDirection enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
