/*
 * Maps three activation policies to the int codes 0, 1 and 2 and back again.
 */
package com.syvoto.ylafc.property;

/**
 * Package-private, so only code in com.syvoto.ylafc.property can use it.
 */
enum ActivationPolicy {
    AUTO(0),
    NEVER(1),
    ALWAYS(2);

    private final int value;

    ActivationPolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans every constant for a matching code; a code outside 0 to 2 throws
     * IllegalArgumentException instead of returning null.
     */
    public static final ActivationPolicy fromValue(int value) {
        ActivationPolicy[] policies = values();
        int length = policies.length;

        ActivationPolicy x;
        for(int index = 0; index < length; ++index) {
            x = policies[index];
            if (value == x.value) {
                return x;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
