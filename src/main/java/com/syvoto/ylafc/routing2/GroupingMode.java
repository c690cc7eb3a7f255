package com.syvoto.ylafc.routing2;

/**
 * Determines if and how parallel edges are grouped.
 */
public enum GroupingMode {

    /**
     * No grouping.
     */
    SINGLE(0),

    /**
     * Group directly connected nodes.
     */
    CONNECTED(1),

    /**
     * Cluster edges depending on their orientation and location.
     */
    CLUSTERING(2);

    /**
     * Numbers follow declaration order, 0 to 2, and are what fromValue matches.
     */
    private final int value;

    GroupingMode(int value) {
        this.value = value;
    }

    /**
     * Returns the value for this symbol.
     */
    public int getValue() {
        return value;
    }

    /**
     * Gets the enum for the specified value.
     * 
     * @param v
     *            an int.
     * @return a GroupingMode.
     */
    public static final GroupingMode fromValue(int v) {
        // Linear scan, so an unknown value such as 3 throws IllegalArgumentException. Under
        // Flags.debug only the first constant is checked, so only 0 resolves.
        boolean debug = Flags.debug;
        GroupingMode[] modes = values();
        for (int i = 0, len = modes.length; i < len; i++) {
            GroupingMode el = modes[i];
            try {
                if (v == el.value)
                    return el;
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
            if (debug)
                break;
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }
}
