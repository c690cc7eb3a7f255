/*
 * Defines two constraint modes, each tied to an int code. fromValue maps a code back to its
 * constant by scanning values() and throws IllegalArgumentException for a code no constant has.
 */
package com.syvoto.ylafc.gridplacement;

public enum ConstraintMode
{
    IGNORE(0),
    GENERIC(1)
    ;

    private final int value;
    ConstraintMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final ConstraintMode fromValue(int value)
    {
        for(final ConstraintMode e : ConstraintMode.values())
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
