/*
 * Three port compaction modes with integer codes 0 to 2. fromValue scans the constants for a
 * matching code and throws IllegalArgumentException for any other code, such as 3.
 */
package com.syvoto.ylafc.routing3;

public enum PortCompaction {
    NONE(0),
    DOWN_SHIFT(1),
    TIGHT_TREE(2);

    private final int value;

    PortCompaction(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final PortCompaction fromValue(int value) {
        int debugFlags = GraphItemContext.debugFlags;

        for (PortCompaction next : values()) {
            if (value == next.value) {
                return next;
            }

            if (debugFlags != 0) {
                continue;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
