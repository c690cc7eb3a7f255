/*
 * Defines three node copy modes, each tied to a fixed integer code that getValue returns and
 * fromValue maps back.
 */
package com.syvoto.ylafc.grouping;

public enum NodeCopyMode {
    IGNORE(0),
    ORIGINAL_NODES_ONLY(1),
    ALL_NODES(2);
    private final int value;
    NodeCopyMode(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Linear search over the codes 0 to 2; any other code, such as 3, throws
     * IllegalArgumentException.
     */
    public static final NodeCopyMode fromValue(int value) {
        for (NodeCopyMode e : values()) {
            if (value == e.value)
                return e;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
