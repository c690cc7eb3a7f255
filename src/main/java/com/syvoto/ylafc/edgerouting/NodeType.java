/*
 * Maps three node kinds to the fixed int codes 0, 1 and 2, and converts a code back to its
 * constant.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public enum NodeType {
    LEAF(0),
    SERIES(1),
    PARALLEL(2);

    private final int value;

    NodeType(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order. Any code without a matching constant, for example
     * 3, throws IllegalArgumentException.
     */
    public static final NodeType fromValue(int v) {
        for (NodeType e : NodeType.values()) {
            if (v == e.value) {
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }
}
