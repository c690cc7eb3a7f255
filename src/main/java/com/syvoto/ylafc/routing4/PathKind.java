/*
 * Names the kinds of path with integer codes 0 to 4 and maps a code back to its constant.
 */
package com.syvoto.ylafc.routing4;

public enum PathKind {
    STRAIGHT(0),
    STRAIGHT_BENDING(1),
    BENDING(2),
    U_TURN(3),
    END(4);

    private final int code;

    private PathKind(int n2) {
        this.code = n2;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Scans the constants in order and returns the one with a matching code; any other value, such
     * as 5 or -1, throws IllegalArgumentException.
     */
    public static final PathKind fromCode(int code) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        PathKind[] pathKindArray = PathKind.values();
        for (int i = 0; i < pathKindArray.length; ++i) {
            PathKind res = pathKindArray[i];
            try {
                if (code == res.code) {
                    return res;
                }
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
            if (debug) {
                continue;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
