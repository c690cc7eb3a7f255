/*
 * Enumerates six pairings of element kinds, each with a fixed integer code, and fromValue maps a
 * code back to its constant.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public enum EndpointPairType  {
    NODE_NODE(0),
    EDGE_EDGE(1),
    LABEL_LABEL(2),
    NODE_EDGE(3),
    NODE_LABEL(4),
    EDGE_LABEL(5),
    ;

    private final int value;

    EndpointPairType(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * Scans values() linearly. A code outside 0 to 5 throws IllegalArgumentException instead of
     * returning null.
     */
    public static final EndpointPairType fromValue(int value) {
        for (EndpointPairType enumObj : values()) {
            if (value == enumObj.value) {
                return enumObj;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
