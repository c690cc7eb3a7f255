/*
 * Pairs five compaction modes with integer codes 0 to 4; getValue gives a mode's code, and
 * fromValue scans the constants for a matching code and throws IllegalArgumentException when none
 * matches.
 */
package com.syvoto.ylafc.routing2;

public enum CompactionMode {
    LOCAL(0),
    LOCAL_UNIFORM(1),
    PRESERVE_SHAPES(2),
    PRESERVE_SHAPES_UNIFORM(3),
    GLOBAL(4);

    private final int value;

    private CompactionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final CompactionMode fromValue(int value) {
        CompactionMode[] modes = values();
        int length = modes.length;

        for(int i = 0; i < length; ++i) {
            CompactionMode mode = modes[i];
            if (value == mode.value) {
                return mode;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
