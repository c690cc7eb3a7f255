/*
 * Immutable holder for the key object ElementRegistry records per node label; copies reuse that
 * key.
 */
package com.syvoto.ylafc.grouping;

final class EdgeData {
    private final Object key;
    
    EdgeData(final Object key) {
        this.key = key;
    }
    
    EdgeData(final EdgeData edgeData) {
        this(edgeData.getKey());
    }
    
    final Object getKey() {
        return this.key;
    }
}
