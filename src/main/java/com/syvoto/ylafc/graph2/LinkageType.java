/*
 * Enumerates three linkage types with fixed integer codes, and fromValue maps a code back to its
 * constant.
 */
package com.syvoto.ylafc.graph2;

public enum LinkageType {
    SINGLE(0),
    COMPLETE(1),
    AVERAGE(2),
    ;

    private final int value;

    LinkageType(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() linearly. An unmatched code throws IllegalArgumentException.
     */
    public static final LinkageType fromValue(int value) {
        for (LinkageType enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
