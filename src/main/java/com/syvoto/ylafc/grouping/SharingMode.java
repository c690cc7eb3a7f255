/*
 * Three sharing modes with integer codes 1 to 3, which fromValue turns back into constants.
 */
package com.syvoto.ylafc.grouping;

public enum SharingMode {
    SEPARATE(1),
    SHARE_FOR_SAME_DIRECTION(2),
    SHARE(3);

    private final int value;
    
    private SharingMode(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Codes start at 1, so fromValue(0) throws IllegalArgumentException like any other code
     * outside 1 to 3, while fromValue(2) returns SHARE_FOR_SAME_DIRECTION.
     */
    public static final SharingMode fromValue(final int n) {
        final boolean bool = GraphKeys.FLAG;
        final SharingMode[] values = values();
        final int length = values.length;
        int i = 0;
        while (i < length) {
            final SharingMode sharingMode = values[i];
            try {
                if (n == sharingMode.value) {
                    return sharingMode;
                }
            }
            catch (IllegalArgumentException ex) {
                throw ex;
            }
            ++i;
            if (bool) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + n);
    }
}
