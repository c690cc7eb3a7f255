/*
 * Enumerates four routing styles, each tied to a distinct bit value with IGNORE as zero; fromValue
 * maps an int back to its constant.
 */
package com.syvoto.ylafc.routing4;

enum RoutingStyle3 {
    IGNORE(0x00),
    PATH(0x01),
    PATH_AS_NEEDED(0x02),
    SEGMENTS_AS_NEEDED(0x04);

    private final int value;

    private RoutingStyle3(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear scan for an exact match, so a combination of bits such as 0x03 matches no constant
     * and throws IllegalArgumentException.
     */
    public static final RoutingStyle3 fromValue(int value) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        final RoutingStyle3[] arrayOfStyle = RoutingStyle3.values();
        final int count = arrayOfStyle.length;

        for (int i = 0; i < count; i++) {
            final RoutingStyle3 routingStyle = arrayOfStyle[i];
            if (value == routingStyle.value) {
                return routingStyle;
            }

            if (debug)
                continue;
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
