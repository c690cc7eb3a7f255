/*
 * Edge categories, each with a fixed integer code. fromValue maps a code back to its constant by
 * scanning all values and throws IllegalArgumentException for a code with no constant, such as 5.
 */
package com.syvoto.ylafc.layout3;

enum EdgeType {
    EDGE_TYPE_NORMAL(0),

    EDGE_TYPE_PARENT(1),

    EDGE_TYPE_ANCESTOR(2),

    EDGE_TYPE_INTER_EDGE(3),
    
    EDGE_TYPE_INTER_LAYOUT_GRID_CELL(4);
    

    private final int value;

    EdgeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final EdgeType fromValue(int value) {
        
    	for (EdgeType v : values()) {
            if (value == v.value) {
                return v;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);

    }

}
