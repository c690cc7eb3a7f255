package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.BitFlags;

/**
 * Flags that specify possible positions of an edge label.
 */
public final class EdgeLabelPosition extends BitFlags<EdgeLabelPosition> {
    /** Specifies that the edge label may be positioned anywhere. */
    public static final EdgeLabelPosition ANYWHERE = new EdgeLabelPosition(0, "ANYWHERE");
    /** Specifies that the edge label is positioned at the source of the edge. */
    public static final EdgeLabelPosition AT_SOURCE = new EdgeLabelPosition(1, "AT_SOURCE");
    /** Specifies that the edge label is positioned at the target of the edge. */
    public static final EdgeLabelPosition AT_TARGET = new EdgeLabelPosition(2, "AT_TARGET");
    /** Specifies that the edge label is positioned at the center of the edge. */
    public static final EdgeLabelPosition AT_CENTER = new EdgeLabelPosition(4, "AT_CENTER");
    /** Specifies that the edge label is positioned at the source port of the edge. */
    public static final EdgeLabelPosition AT_SOURCE_PORT = new EdgeLabelPosition(8, "AT_SOURCE_PORT");
    /** Specifies that the edge label is positioned at the target port of the edge. */
    public static final EdgeLabelPosition AT_TARGET_PORT = new EdgeLabelPosition(16, "AT_TARGET_PORT");
    /**
     * allValues and fromName search this array. A new constant must be listed here and also get a
     * case in fromValue.
     */
    private static final EdgeLabelPosition[] CONSTANTS = new EdgeLabelPosition[] {
            ANYWHERE, AT_SOURCE, AT_TARGET, AT_CENTER, AT_SOURCE_PORT, AT_TARGET_PORT
    };

    @Override
    protected final EdgeLabelPosition[] allValues() {
        return CONSTANTS;
    }

    private EdgeLabelPosition(int bits, String label) {
        super(bits, label);
    }

    /**
     * Lets the base class turn raw bits into an instance. A value equal to a single named constant
     * comes back as that shared constant.
     */
    @Override
    protected final EdgeLabelPosition fromBits(int bits) {
        return fromValue(bits);
    }

    /**
     * Returns the named constant for the given numerical value.
     * @param value the numeric value
     * @return the named constant for the value or a new instance with the value and no name
     */
    public static final EdgeLabelPosition fromValue(final int value) {
        // Only 0 and the single-bit values map to the shared constants. A combination such as 5
        // (AT_SOURCE with AT_CENTER) yields a new unnamed instance, so an identity comparison with
        // a constant fails for it.
        switch (value) {
            case 0:
                return ANYWHERE;
            case 1:
                return AT_SOURCE;
            case 2:
                return AT_TARGET;
            case 4:
                return AT_CENTER;
            case 8:
                return AT_SOURCE_PORT;
            case 16:
                return AT_TARGET_PORT;
            default:
                return new EdgeLabelPosition(value, (String) null);
        }
    }

    /**
     * Returns the named constant for the given name. It uses a case-insensitive comparison.
     * @param name the name string
     * @return the named constant for the given name or <code>null</code> if no such constant exists
     */
    public static final EdgeLabelPosition fromName(final String name) {
        // Compares each constant's toString text, ignoring case. It returns null when nothing
        // matches, unlike LabelMode.fromValue, which throws. A null name makes compareToIgnoreCase
        // throw NullPointerException.
        EdgeLabelPosition[] flags;
        int count = (flags = CONSTANTS).length;
        for (int i = 0; i < count; ++i) {
            EdgeLabelPosition flag = flags[i];

            if (flag.toString().compareToIgnoreCase(name) == 0)
                return flag;

            if (AbstractLayouter.debug)
                continue ;
        }

        return null;
    }

    /**
     * The same bits that were passed to the constructor.
     */
    public int getValue() {
        return this.getBits();
    }
}
