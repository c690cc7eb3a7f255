/*
 * Routing style with an int code per constant: 0, 1, 2 and 4. fromValue maps a code back to its
 * constant by a linear scan over values() and throws IllegalArgumentException for any other code,
 * such as 3.
 */
package com.syvoto.ylafc.routing4;

public enum RoutingStyle {
    IGNORE(0),
    PATH(1),
    PATH_AS_NEEDED(2),
    SEGMENTS_AS_NEEDED(4);

    private final int value;

    private RoutingStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final RoutingStyle fromValue(int value) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        RoutingStyle[] styles = values();
        int count = styles.length;

        for(int i = 0; i < count; ++i) {
            RoutingStyle style = styles[i];
            if (value == style.value) {
                return style;
            }

            if (debug) {
                continue;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
