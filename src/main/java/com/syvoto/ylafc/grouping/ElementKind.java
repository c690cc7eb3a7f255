/*
 * Edge kinds stored in GroupData, each with a fixed integer code from 0 to 3; fromValue turns a
 * code back into its constant by scanning values().
 */
package com.syvoto.ylafc.grouping;

public enum ElementKind {
    REGULAR(0),
    CONNECTOR(1),
    PROXY_REFERENCE(2),
    PROXY(3);

    private final int value;
    
    private ElementKind(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * fromValue searches the constants linearly: fromValue(2) returns PROXY_REFERENCE, and a code
     * such as 4 or -1 throws IllegalArgumentException. PROXY and PROXY_REFERENCE have swapped
     * codes compared with NodeKind, so codes can't be passed between the two enums.
     */
    public static final ElementKind fromValue(final int n) {
        final boolean bool = GraphKeys.FLAG;
        final ElementKind[] values = values();
        final int length = values.length;
        int i = 0;
        while (i < length) {
            final ElementKind elementKind = values[i];
            try {
                if (n == elementKind.value) {
                    return elementKind;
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
