/*
 * Lists four placement modes, each tied to an int code from 0 to 3 for conversion to and from
 * numbers.
 */
package com.syvoto.ylafc.layout.placement;

public enum PlacementMode {
    PLAIN(0), SAME_CENTER(1), COMPACT(2), SMART(3);

    private final int value;

    PlacementMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the constants in order; an unknown code throws IllegalArgumentException.
     */
    public static final PlacementMode fromValue(int value) {
        PlacementMode[] modes = values();
        for (PlacementMode x : modes) {
            if (value == x.value) {
                return x;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
