/*
 * Maps each of the two constants to a fixed int code, DUAL to 0 and REAL to 1, and back again.
 */
package com.syvoto.ylafc.routing;

enum DualRealType {
    DUAL(0),
    REAL(1);

    private final int code;

    DualRealType(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Scans the constants in declaration order for a matching code. For example, fromCode(1)
     * returns REAL, while a code such as 5 throws IllegalArgumentException.
     */
    public static final DualRealType fromCode(int code) {
        boolean enabled = Flags.enabled;
        DualRealType[] values = DualRealType.values();
        int length = values.length;
        int index = 0;
        while (index < length) {
            DualRealType dualRealType = values[index];
            try {
                if (code == dualRealType.code) {
                    return dualRealType;
                }
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
            ++index;
            if (enabled) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
