package com.syvoto.ylafc.routing;

/**
 * Mode for circular routing of edges.
 */
public enum CircularMode {

    /**
     * Doesn't route edges circular.
     */
    NONE(0),

    /**
     * Try to route edges at corners of edge path circular, with nodes at the
     * corners.
     */
    CIRCULAR_WITH_NODES_AT_CORNERS(1),

    /**
     * Try to route edges at corners of edge path circular, with bends at the
     * corners.
     */
    CIRCULAR_WITH_BENDS_AT_CORNERS(2);

    /**
     * Kept apart from ordinal(), so reordering constants keeps fromValue's mapping intact.
     */
    private final int value;

    private CircularMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over the three constants; an unmatched value throws IllegalArgumentException.
     */
    public final static CircularMode fromValue(int value) {
        for (CircularMode circularMode : CircularMode.values()) {
            if (value == circularMode.value) {
                return circularMode;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }



}
