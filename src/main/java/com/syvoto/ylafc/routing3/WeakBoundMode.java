/*
 * Enumerates three modes with the fixed integer codes 0, 1 and 3, which getValue exposes and
 * fromValue maps back to a constant.
 */
package com.syvoto.ylafc.routing3;

enum WeakBoundMode {
    WEAK_IS_SMALLER(0),
    WEAK_IS_GREATER(1),
    WEAK_IS_ANY(3);

    private final int value;

    private WeakBoundMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * A linear search over values(); any code without a constant, such as 2 or a negative number,
     * throws IllegalArgumentException.
     */
    public static final WeakBoundMode fromValue(int n) {
        int debugFlags = GraphItemContext.debugFlags;
        WeakBoundMode[] modes = WeakBoundMode.values();
        for (WeakBoundMode instance : modes) {
            try {
                if (n == instance.value) {
                    return instance;
                }
            }
            catch (IllegalArgumentException illegalArgumentException) {
                throw illegalArgumentException;
            }
            if (debugFlags != 0) continue;
        }
        throw new IllegalArgumentException("Enum has no value " + n);
    }
}
