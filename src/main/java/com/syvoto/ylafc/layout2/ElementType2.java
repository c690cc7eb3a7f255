/*
 * Maps three element kinds to fixed integer codes and back: getValue gives a constant's code, and
 * fromValue scans the constants in declaration order to find the one with a given code.
 */
package com.syvoto.ylafc.layout2;

enum ElementType2
{
    NODES(0),

    GROUPS(1),

    LAYOUT_GRID(2);

    private final int value;

    ElementType2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    public static final ElementType2 fromValue(int value) {
        boolean debug = AbstractLayouter.debug;
        for (ElementType2 aEnum : ElementType2.values()) {
            try {
                if (value == aEnum.value) {
                    return aEnum;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            if(debug)continue;
        }
        // Reached for any code other than 0, 1 or 2, such as 3 or -1.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
