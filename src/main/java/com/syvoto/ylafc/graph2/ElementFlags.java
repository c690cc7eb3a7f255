/*
 * Defines named bit flags for graph element kinds on top of BitFlags, and builds the composite
 * flags by OR-ing the single bits. fromValue returns the shared constant for a known bit pattern
 * and otherwise wraps the bits in a new unnamed instance. The fromBits override delegates to
 * fromValue.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.util.BitFlags;

public final class ElementFlags extends BitFlags<ElementFlags> {

    public static final ElementFlags NODE       = new ElementFlags(0x01, "NODE");
    public static final ElementFlags EDGE       = new ElementFlags(0x02, "EDGE");
    public static final ElementFlags NODE_LABEL = new ElementFlags(0x04, "NODE_LABEL");
    public static final ElementFlags EDGE_LABEL = new ElementFlags(0x08, "EDGE_LABEL");

    /**
     * LABEL is 0x04 | 0x08 = 0x0C, and ALL is 0x01 | 0x02 | 0x0C = 0x0F, which match the cases in
     * fromValue.
     */
    public static final ElementFlags LABEL      = new ElementFlags(NODE_LABEL.getValue() | EDGE_LABEL.getValue(), "LABEL");

    public static final ElementFlags ALL        = new ElementFlags(NODE.getValue() | EDGE.getValue() | LABEL.getValue(), "ALL");

    /**
     * fromName searches only these six constants, so an unnamed combination such as 0x03 is never
     * found by name.
     */
    private static final ElementFlags[] VALUES = new ElementFlags[] { NODE, EDGE, NODE_LABEL, EDGE_LABEL, LABEL, ALL };

    @Override
    protected final ElementFlags[] allValues() {
        return VALUES;
    }

    private ElementFlags(final int value, final String name) {
        super(value, name);
    }

    @Override
    protected final ElementFlags fromBits(int bits) {
        return fromValue(bits);
    }

    public static final ElementFlags fromValue(final int value) {
        switch (value) {
            case 0x01: return NODE;
            case 0x02: return EDGE;
            case 0x04: return NODE_LABEL;
            case 0x08: return EDGE_LABEL;
            case 0x0C: return LABEL;
            case 0x0F: return ALL;
            // For any other pattern, such as 0x03 (NODE | EDGE), each call creates a fresh
            // instance with a null name, so two calls with 0x03 return distinct objects.
            default: return new ElementFlags(value, null);
        }
    }

    public static final ElementFlags fromName(final String name) {
        for (ElementFlags value : VALUES) {
            // Compares the name case-insensitively against each constant's toString(). If none
            // matches, the method returns null.
            if (value.toString().compareToIgnoreCase(name) == 0) {
                return value;
            }
        }
        return null;
    }

    public int getValue() {
        return getBits();
    }
}
