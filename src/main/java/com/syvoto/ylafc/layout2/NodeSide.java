/*
 * Bit-flag values built on BitFlags for where a node may lie relative to an edge, with four named
 * constants valued 0, 32, 64 and -128. fromValue maps exactly those values back to the shared
 * constants and builds a new unnamed instance for anything else. fromBits delegates to fromValue,
 * and fromName searches the same CONSTANTS array that allValues returns.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.BitFlags;

public final class NodeSide extends BitFlags<NodeSide> {
    public static final NodeSide ANYWHERE = new NodeSide(0, "ANYWHERE");
    public static final NodeSide ON_EDGE = new NodeSide(32, "ON_EDGE");
    public static final NodeSide LEFT_OF_EDGE = new NodeSide(64, "LEFT_OF_EDGE");
    public static final NodeSide RIGHT_OF_EDGE = new NodeSide(-128, "RIGHT_OF_EDGE");
    private static final NodeSide[] CONSTANTS = new NodeSide[] {
            ANYWHERE, ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE
    };

    @Override
    protected final NodeSide[] allValues() {
        return CONSTANTS;
    }

    private NodeSide(int bits, String label) {
        super(bits, label);
    }

    @Override
    protected final NodeSide fromBits(int bits) {
        return fromValue(bits);
    }

    public static final NodeSide fromValue(final int value) {
        switch (value) {
            // Only exact matches return a constant; a combination such as 96 (32 and 64 together)
            // yields a fresh unnamed instance, so comparing it with == against a constant is
            // false.
            case -128:
                return RIGHT_OF_EDGE;
            case 0:
                return ANYWHERE;
            case 32:
                return ON_EDGE;
            case 64:
                return LEFT_OF_EDGE;
            default:
                return new NodeSide(value, (String) null);
        }
    }

    /**
     * Matches each constant's toString() case-insensitively and returns null when none matches; a
     * null name makes compareToIgnoreCase throw.
     */
    public static final NodeSide fromName(final String name) {
        NodeSide[] flags;
        int count = (flags = CONSTANTS).length;
        for (int i = 0; i < count; ++i) {
            NodeSide flag = flags[i];

            if (flag.toString().compareToIgnoreCase(name) == 0)
                return flag;

            if (AbstractLayouter.debug)
                continue ;
        }

        return null;
    }

    public int getValue() {
        return this.getBits();
    }
}
