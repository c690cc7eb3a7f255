/*
 * Node kinds held by NodeData, each with a fixed integer code from 0 to 4; fromValue reverses
 * getValue.
 */
package com.syvoto.ylafc.grouping;

public enum NodeKind {
    REGULAR(0),
    GROUP(1),
    PROXY(2),
    PROXY_REFERENCE(3),
    CONNECTOR(4);

    private final int value;
    
    private NodeKind(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * fromValue scans all five constants, so fromValue(4) gives CONNECTOR and any code outside 0
     * to 4 throws IllegalArgumentException. Here PROXY is 2 and PROXY_REFERENCE is 3, the reverse
     * of ElementKind.
     */
    public static final NodeKind fromValue(final int n) {
        final boolean bool = GraphKeys.FLAG;
        final NodeKind[] values = values();
        final int length = values.length;
        int i = 0;
        while (i < length) {
            final NodeKind nodeKind = values[i];
            try {
                if (n == nodeKind.value) {
                    return nodeKind;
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
