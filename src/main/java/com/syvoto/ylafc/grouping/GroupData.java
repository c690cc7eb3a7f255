/*
 * Per-edge record kept by ElementRegistry that holds the edge's key object, its ElementKind and a
 * parent key, which getParent resolves through the registry on each call.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.graph.Edge;

import javax.annotation.Nonnull;

final class GroupData {
    private final ElementRegistry registry;
    private final Object key;
    Object parent;
    Edge group;
    ElementKind kind;
    
    /**
     * Sets kind to CONNECTOR. Passing an ElementKind instead binds to the more specific kind
     * constructor, which leaves parent null.
     */
    GroupData(final Edge g, final Object o, final Object parent, final ElementRegistry registry) {
        super();
        this.group = g;
        this.key = o;
        this.parent = parent;
        this.registry = registry;
        this.kind = ElementKind.CONNECTOR;
    }
    
    /**
     * Builds a record for another edge that shares key, kind, parent key and registry.
     */
    GroupData(final Edge group, final GroupData groupData) {
        super();
        this.group = group;
        this.key = groupData.getKey();
        this.kind = groupData.kind;
        this.registry = groupData.registry;
        this.parent = groupData.parent;
    }
    
    GroupData(final Edge g, final Object o, @Nonnull final ElementKind kind, final ElementRegistry registry) {
        super();
        this.parent = null;
        this.group = g;
        this.key = o;
        this.kind = kind;
        this.registry = registry;
    }
    
    public final Object getKey() {
        return this.key;
    }
    
    public final Edge getParent() {
        return this.registry.groupForKey(this.parent);
    }
    
    @Nonnull
    public final ElementKind getKind() {
        return this.kind;
    }
}
