/*
 * Enumerates three separation policies with fixed integer codes, and fromValue maps a code back to
 * its constant.
 */
package com.syvoto.ylafc.graph2;

public enum SeparationPolicy {
    IGNORE(0),
    SEPARATE_AT_ROOT(1),
    SEPARATE_AT_LEAVES(2),
    ;

    private final int value;

    SeparationPolicy(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() linearly. Any code other than 0, 1 or 2 throws IllegalArgumentException.
     */
    public static final SeparationPolicy fromValue(int value) {
        for (SeparationPolicy enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
