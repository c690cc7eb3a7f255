/*
 * Defines label placement positions as bit flags built on BitFlags: seventeen single-bit positions
 * from 0x01 to 0x10000, plus four composite masks that OR groups of them together. fromValue turns
 * an int back into the matching predefined constant, and fromBits routes the base class hook
 * through it, so bits equal to a named mask resolve to that constant. fromName looks up a
 * predefined position by name in ALL_VALUES, and getMask exposes the raw bits.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.util.BitFlags;

public final class LabelPosition extends BitFlags<LabelPosition> {

    public static final LabelPosition TOP = new LabelPosition(0x01,"TOP");
    public static final LabelPosition TOP_LEFT = new LabelPosition(0x02,"TOP_LEFT");
    public static final LabelPosition TOP_RIGHT = new LabelPosition(0x04,"TOP_RIGHT");
    public static final LabelPosition RIGHT = new LabelPosition(0x08,"RIGHT");
    public static final LabelPosition LEFT = new LabelPosition(0x10,"LEFT");
    public static final LabelPosition BOTTOM = new LabelPosition(0x20,"BOTTOM");
    public static final LabelPosition BOTTOM_LEFT = new LabelPosition(0x40,"BOTTOM_LEFT");
    public static final LabelPosition BOTTOM_RIGHT = new LabelPosition(0x80,"BOTTOM_RIGHT");
    public static final LabelPosition CENTER = new LabelPosition(0x100,"CENTER");
    public static final LabelPosition BOTTOM_INSIDE = new LabelPosition(0x200,"BOTTOM_INSIDE");
    public static final LabelPosition TOP_INSIDE = new LabelPosition(0x400,"TOP_INSIDE");
    public static final LabelPosition LEFT_INSIDE = new LabelPosition(0x800,"LEFT_INSIDE");
    public static final LabelPosition RIGHT_INSIDE = new LabelPosition(0x1000,"RIGHT_INSIDE");
    public static final LabelPosition TOP_LEFT_INSIDE = new LabelPosition(0x2000,"TOP_LEFT_INSIDE");
    public static final LabelPosition TOP_RIGHT_INSIDE = new LabelPosition(0x4000,"TOP_RIGHT_INSIDE");
    public static final LabelPosition BOTTOM_LEFT_INSIDE = new LabelPosition(0x8000,"BOTTOM_LEFT_INSIDE");
    public static final LabelPosition BOTTOM_RIGHT_INSIDE = new LabelPosition(0x10000,"BOTTOM_RIGHT_INSIDE");

    /**
     * Union of CENTER and the eight *_INSIDE bits, 0x100 | 0x200 | … | 0x10000 = 0x1FF00, the
     * literal that fromValue matches for INSIDE.
     */
    public static final LabelPosition INSIDE =
            new LabelPosition(
                CENTER.getMask()
                | BOTTOM_INSIDE.getMask()
                | TOP_INSIDE.getMask()
                | LEFT_INSIDE.getMask()
                | RIGHT_INSIDE.getMask()
                | TOP_LEFT_INSIDE.getMask()
                | TOP_RIGHT_INSIDE.getMask()
                | BOTTOM_LEFT_INSIDE.getMask()
                | BOTTOM_RIGHT_INSIDE.getMask(), "INSIDE");

    /**
     * TOP 0x01 | RIGHT 0x08 | LEFT 0x10 | BOTTOM 0x20 = 0x39.
     */
    public static final LabelPosition SIDES =
            new LabelPosition(TOP.getMask()
                              | BOTTOM.getMask()
                              | RIGHT.getMask()
                              | LEFT.getMask(), "SIDES");
    /**
     * TOP_LEFT 0x02 | TOP_RIGHT 0x04 | BOTTOM_LEFT 0x40 | BOTTOM_RIGHT 0x80 = 0xC6.
     */
    public static final LabelPosition CORNERS =
            new LabelPosition(TOP_RIGHT.getMask()
                              | TOP_LEFT.getMask()
                              | BOTTOM_RIGHT.getMask()
                              | BOTTOM_LEFT.getMask(), "CORNERS");
    /**
     * All eight outer bits, SIDES 0x39 | CORNERS 0xC6 = 0xFF.
     */
    public static final LabelPosition OUTSIDE =
            new LabelPosition(TOP_RIGHT.getMask()
                              | TOP_LEFT.getMask()
                              | BOTTOM_RIGHT.getMask()
                              | BOTTOM_LEFT.getMask()
                              | TOP.getMask()
                              | BOTTOM.getMask()
                              | RIGHT.getMask()
                              | LEFT.getMask(),
                              "OUTSIDE");

    @Override
    protected LabelPosition[] allValues() {
        return ALL_VALUES;
    }

    /**
     * Declared after every constant on purpose: static fields initialise in textual order, so
     * placing this array above them would fill it with nulls and break fromName and allValues.
     */
    private static final LabelPosition[] ALL_VALUES = new LabelPosition[]{
            TOP,
            TOP_LEFT,
            TOP_RIGHT,
            RIGHT,
            LEFT,
            BOTTOM,
            BOTTOM_LEFT,
            BOTTOM_RIGHT,
            CENTER,
            BOTTOM_INSIDE,
            TOP_INSIDE,
            LEFT_INSIDE,
            RIGHT_INSIDE,
            TOP_LEFT_INSIDE,
            TOP_RIGHT_INSIDE,
            BOTTOM_LEFT_INSIDE,
            BOTTOM_RIGHT_INSIDE,
            INSIDE,
            SIDES,
            CORNERS,
            OUTSIDE
    };

    private LabelPosition(int value, String name) {
        super(value, name);
    }

    /**
     * Resolving through fromValue means bits that match a predefined mask come back as the shared
     * constant, not as a new nameless instance.
     */
    @Override
    protected LabelPosition fromBits(int bits) {
        return fromValue(bits);
    }

    /**
     * The hex case labels duplicate the constants' masks and must be kept in step with them.
     */
    public static LabelPosition fromValue(int value) {
        switch (value) {
            case 0x01:
                return TOP;
            case 0x02:
                return TOP_LEFT;
            case 0x04:
                return TOP_RIGHT;
            case 0x08:
                return RIGHT;
            case 0x10:
                return LEFT;
            case 0x20:
                return BOTTOM;
            case 0x40:
                return BOTTOM_LEFT;
            case 0x80:
                return BOTTOM_RIGHT;
            case 0x100:
                return CENTER;
            case 0x200:
                return BOTTOM_INSIDE;
            case 0x400:
                return TOP_INSIDE;
            case 0x800:
                return LEFT_INSIDE;
            case 0x1000:
                return RIGHT_INSIDE;
            case 0x2000:
                return TOP_LEFT_INSIDE;
            case 0x4000:
                return TOP_RIGHT_INSIDE;
            case 0x8000:
                return BOTTOM_LEFT_INSIDE;
            case 0x10000:
                return BOTTOM_RIGHT_INSIDE;
            case 0x1FF00:
                return INSIDE;
            case 0x39:
                return SIDES;
            case 0xC6:
                return CORNERS;
            case 0xFF:
                return OUTSIDE;
            default:
                // Any other combination, such as TOP | CENTER = 0x101, gets a fresh nameless
                // instance on each call, so two such results are never the same object.
                return new LabelPosition(value, null);
        }
    }

    /*
     * Returns the predefined position whose name matches the given one, ignoring case,
     * or null if there is none.
     */
    public static LabelPosition fromName(String name) {
        // Calling this with a null name throws NullPointerException from compareToIgnoreCase
        // instead of returning null.
        for (LabelPosition position : ALL_VALUES) {
            if  (position.toString().compareToIgnoreCase(name) == 0)
                return position;
        }
        return null;
    }

    public int getMask() {
        return getBits();
    }
}
