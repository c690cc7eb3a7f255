package com.syvoto.ylafc.routing2;

/**
 * Enumerates various consideration modes.
 */
public enum ConsiderationMode {

    /**
     * Nothing is considered.
     */
    IGNORE(0),

    /**
     * Port constraints should be respected.
     */
    CONSIDER(1),

    /**
     * Generic information should be used to infer port constraints.
     */
    GENERIC(2);

    /**
     * Numbers follow declaration order, 0 to 2, and are what fromValue matches.
     */
    private final int value;

    ConsiderationMode(int value) {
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
     * @return a ConsiderationMode.
     */
    public static final ConsiderationMode fromValue(int v) {
        // Linear scan, so an unknown value such as 5 throws IllegalArgumentException. Under
        // Flags.debug only the first constant is checked, so only 0 resolves.
        boolean debug = Flags.debug;
        ConsiderationMode[] modes = values();
        for (int i = 0, len = modes.length; i < len; i++) {
            ConsiderationMode el = modes[i];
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
