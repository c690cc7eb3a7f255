/*
 * Lists three size modes with the int codes 0 to 2; fromValue turns a code back into its constant.
 */
package com.syvoto.ylafc.property;

import com.syvoto.ylafc.util.ElementFlags;

@ElementFlags(exclude = false)
public enum SizeMode {

    AUTO(0),

    CONTENT(1),

    HIDDEN(2);

    private final int value;

    SizeMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Throws IllegalArgumentException for any code that matches no constant.
     */
    public static final SizeMode fromValue(int value) {
        for (SizeMode x : SizeMode.values()) {
            if (value == x.value) {
                return x;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
