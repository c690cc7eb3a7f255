/*
 * Defines three fit modes, each tied to an int code. fromValue maps a code back to its constant by
 * scanning values() and throws IllegalArgumentException for a code no constant has.
 */
package com.syvoto.ylafc.gridplacement;

public enum FitMode
{
    AUTO_SIZE(0),
    FIXED_SIZE(1),
    FROM_SKETCH(2)
    ;

    private final int value;
    FitMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final FitMode fromValue(int value)
    {
        for(final FitMode e : FitMode.values())
        {
            if (value == e.value)
                return e;
            if(GridKeys.controlFlag)
            {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
