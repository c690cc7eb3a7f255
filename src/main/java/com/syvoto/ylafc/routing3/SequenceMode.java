package com.syvoto.ylafc.routing3;

public enum SequenceMode {
    /**
     * Items are not sequenced.
     */
    NONE(0),
    /**
     * Items are sequenced incrementally.
     */
    SEQUENCE_INCREMENTALLY(1);

    private final int value;

    SequenceMode(int value) {
        this.value = value;
    }

    /**
     * @return the numeric value of this mode.
     */
    public int getValue() {
        return value;
    }

    /**
     * Matches on the stored code rather than the ordinal; any other int, such as 2, throws
     * IllegalArgumentException.
     */
    public static final SequenceMode fromValue(int value) {
        for (SequenceMode o : SequenceMode.values()) {
            if (value == o.value) {
                return o;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
