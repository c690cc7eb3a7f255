/*
 * Enumerates three distance metrics, each tied to a fixed integer code, and fromValue maps a code
 * back to its constant.
 */
package com.syvoto.ylafc.graph2;

public enum DistanceMetric {
    EUCLIDEAN(0),
    MANHATTAN(1),
    CHEBYCHEV(2),
    ;

    private final int value;

    DistanceMetric(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() in order. An unknown code such as 5 throws IllegalArgumentException instead
     * of returning null.
     */
    public static final DistanceMetric fromValue(int value) {
        for (DistanceMetric enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
