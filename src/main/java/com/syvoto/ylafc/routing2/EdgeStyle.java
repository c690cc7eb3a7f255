package com.syvoto.ylafc.routing2;

/**
 * Enumeration of all edge styles.
 */
public enum EdgeStyle {

    /**
     * Draws a connection line that consists of horizontal and vertical line
     * segments.
     */
    ORTHOGONAL(0),

    /**
     * Draws a straight line between edge endpoints.
     */
    STRAIGHT_LINE(1),

    /**
     * Dynamically determines whether to draw straight lines or trees.
     */
    AUTOMATIC(2),

    /**
     * Draws a connection line that looks like a free-hand drawing.
     */
    ORGANIC(3),

    /**
     * Draws a line where all segments are either horizontal, vertical, or
     * diagonal with an angle of 45 degrees.
     */
    OCTILINEAR(4);

    private final int value;

    EdgeStyle(int value) {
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
     * @return an EdgeStyle.
     */
    public static final EdgeStyle fromValue(int v) {
        boolean debug = Flags.debug;
        EdgeStyle[] styles = values();
        for (int i = 0, len = styles.length; i < len; i++) {
            EdgeStyle el = styles[i];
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
