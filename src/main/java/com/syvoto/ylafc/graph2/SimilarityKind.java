/*
 * Enumerates two similarity kinds with fixed integer codes, and fromValue maps a code back to its
 * constant.
 */
package com.syvoto.ylafc.graph2;

public enum SimilarityKind {
    STRUCTURAL(0),
    GEOMETRIC(1),
    ;

    private final int value;

    SimilarityKind(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() linearly. A code other than 0 or 1 throws IllegalArgumentException.
     */
    public static final SimilarityKind fromValue(int value) {
        for (SimilarityKind enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
