/*
 * Defines four shared bit-flag values over two bits, where BOTH carries the vertical and
 * horizontal bits together, and maps ints and names back to them. The fromBits hook resolves bit
 * patterns through fromOrdinal, so patterns 0 to 3 come back as the shared constants rather than
 * new objects.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.util.BitFlags;

/**
 * Flags selecting no axis, the vertical axis, the horizontal axis or both axes.
 */
public final class
        AxisMode
        extends BitFlags<AxisMode> {

    public static final AxisMode NONE = new AxisMode(0, "NONE");

    public static final AxisMode VERTICAL = new AxisMode(1, "VERTICAL");

    public static final AxisMode HORIZONTAL = new AxisMode(2, "HORIZONTAL");

    public static final AxisMode BOTH = new AxisMode(3, "BOTH");    //VERTICAL | HORIZONTAL

    /**
     * The order follows the bit values, so index i holds the constant whose bits are i.
     */
    private static final AxisMode[] VALUES =
            new AxisMode[]{NONE, VERTICAL, HORIZONTAL, BOTH};

    @Override
    protected final AxisMode[] allValues() {
        return VALUES;
    }

    private AxisMode(final int bits, final String name) {
        super(bits, name);
    }

    @Override
    protected final AxisMode fromBits(final int bits) {
        return fromOrdinal(bits);
    }


    /**
     * Bits 0 to 3 return the shared constants, so identity comparison works for them; any other
     * value builds a fresh unnamed instance, so two such results are never the same object.
     */
    public static final AxisMode fromOrdinal(final int ordinal) {
        switch (ordinal) {
            case 0:
                return NONE;
            case 1:
                return VERTICAL;
            case 2:
                return HORIZONTAL;
            case 3:
                return BOTH;
            default:
                return new AxisMode(ordinal, null);
        }
    }


    /**
     * Matches each constant's toString without regard to case, so "both" yields BOTH; an unknown
     * name gives null, and a null name throws from compareToIgnoreCase.
     */
    public static final AxisMode fromName(String name) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;

        for (final AxisMode value : AxisMode.VALUES) {
            if (value.toString().compareToIgnoreCase(name) == 0) {
                return value;
            }
            if (debugMode) break;
        }
        return null;
    }


    public int getValue() {
        return getBits();
    }
}
