/*
 * Lists the layout shapes, each tied to an int code; fromValue maps a code back and throws
 * IllegalArgumentException for unknown codes.
 */
package com.syvoto.ylafc.layout3;

/**
 * Specifies which shape the layout should try to assume.
 */
public enum LayoutShape {
    NONE(0),
    RECTANGULAR(1),
    /**
     * Codes do not follow declaration order: RADIAL is 3 and STRAIGHT_LINE is 2, so ordinal()
     * differs from getValue().
     */
    RADIAL(3),
    STRAIGHT_LINE(2);

    LayoutShape(int v)
    {
        value= v;
    }

    private final int value;

    public int getValue()
    {
        return value;
    }

    public static final LayoutShape fromValue(int value)
    {
        for (LayoutShape ident: LayoutShape.values())
        {
            if (value == ident.value)
            {
                return ident;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
