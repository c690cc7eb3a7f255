/*
 * Names three bend modes with fixed int codes 0, 1 and 2. fromValue converts a code back to its
 * constant and throws IllegalArgumentException for any other code.
 */
package com.syvoto.ylafc.edgerouting2;

public enum BendMode {
    DIRECTED(0),

    CENTRALITY(1),

    WEIGHTED_CENTRALITY(2);

    BendMode(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }

    private final int value;

    public static final BendMode fromValue(int v) {
        for (BendMode e : BendMode.values()) {
            if (v == e.value) {
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }
}
