/*
 * Immutable holder for the key object ElementRegistry records per edge label; the copy constructor
 * reuses the same key.
 */
package com.syvoto.ylafc.grouping;

final class EdgeLabelData {
    private final Object key;
    
    EdgeLabelData(final Object key) {
        this.key = key;
    }
    
    EdgeLabelData(final EdgeLabelData edgeLabelData) {
        this(edgeLabelData.getKey());
    }
    
    final Object getKey() {
        return this.key;
    }
}
