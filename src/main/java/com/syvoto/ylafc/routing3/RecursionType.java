/*
 * Lists seven kinds of recursion, each paired with a fixed integer code from 0 to 6; getValue
 * returns the code and fromValue maps it back to the constant.
 */
package com.syvoto.ylafc.routing3;

enum RecursionType {
    DIRECTED_RECURSIVE( 0 ),
    REVERSED_DIRECTED_RECURSIVE( 1 ),
    UPPER_RECURSIVE( 2 ),
    LOWER_RECURSIVE( 3 ),
    HIERARCHICAL( 4 ),
    REVERSED_HIERARCHICAL( 5 ),
    SELF_LOOP( 6 );

    private final int value;

    private RecursionType( int value ) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. A code outside 0 to 6, such as 7, ends in an IllegalArgumentException that names
     * it.
     */
    public static final RecursionType fromValue( int value ) {
        RecursionType[] types = values();
        int count = types.length;
        int index = 0;

        while ( true ) {
            if ( index < count ) {
                RecursionType type = types[index];

                try {
                    if ( value == type.value ) {
                        return type;
                    }
                }
                catch ( IllegalArgumentException e ) {
                    throw e;
                }

                ++index;
                continue;
            }

            throw new IllegalArgumentException( "Enum has no value " + value );
        }
    }
}
