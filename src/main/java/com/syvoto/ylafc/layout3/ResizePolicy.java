/*
 * Resize policies with int codes 0 to 2; getValue and fromValue convert between a constant and its
 * code.
 */
package com.syvoto.ylafc.layout3;

public enum ResizePolicy {

    FREE(0),

    FIX_BOUNDS(1),

    FIX_CONTENTS(2);

    private final int value;

    private ResizePolicy(int value) {
        this.value = value;
    }

    /**
     * Returns the value associated.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the associated enum value for the given integer value.
     */
    public static final ResizePolicy fromValue(int value) {
        boolean singlePass = LayoutContext2.Flags.SINGLE_PASS;
        for(ResizePolicy policy : values()) {
            try {
                if(value == policy.value) return policy;
            } catch(IllegalArgumentException e) {
                throw e;
            }
            // When SINGLE_PASS is set, the loop ends after FREE, so only code 0 resolves and
            // fromValue(2) throws.
            if(singlePass) break;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
