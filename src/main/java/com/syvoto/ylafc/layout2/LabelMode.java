package com.syvoto.ylafc.layout2;

/**
 * Specifies how labels are handled.
 */
public enum LabelMode {
    /**
     * fromValue matches against these numbers, so changing one changes how stored values are read
     * back.
     */
    IGNORE(0),
    INTEGRATED(1),
    GENERIC(2);

    private final int value;

    LabelMode(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric value associated with the flag
     * @return the value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Returns the named constant for the given numerical value.
     * @param intValue the numeric value
     * @return the named constant
     * @throws IllegalArgumentException when no named constant for the value could be found
     */
    public static final LabelMode fromValue(final int intValue) {
        // This is a linear search over all constants. A value with no constant, such as 3, throws
        // IllegalArgumentException instead of returning null.
        LabelMode[] modes;
        int count = (modes = values()).length;
        for (int i = 0; i < count; ++i) {
            LabelMode enumEntry = modes[i];

            try {
                if (intValue == enumEntry.value) {
                    return enumEntry;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            if (AbstractLayouter.debug)
                continue ;
        }

        throw new IllegalArgumentException("Enum has no value " + intValue);
    }
}
