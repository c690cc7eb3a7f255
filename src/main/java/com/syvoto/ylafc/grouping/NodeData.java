/*
 * Per-node record kept by ElementRegistry: the node, its key object, an optional label, a
 * NodeKind, source, parent and aux keys, and index and distance fields. The constructors differ in
 * which keys they set and which kind they fix. Each one first resets index to -1, distance to
 * Integer.MAX_VALUE and the key fields to null. getParentNode and getSourceNode resolve their keys
 * through different registry tables, nodeForKey and findNode.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

final class NodeData {
    Node node;
    Object object;
    Object label;
    private final NodeKind type;
    Object sourceKey;
    /**
     * Stays -1 until assigned elsewhere; ElementRegistry.getNodeIndex returns it unchanged.
     */
    int index;
    int distance;
    Object parentKey;
    Object auxKey;
    /**
     * Registry used to resolve parentKey and sourceKey.
     */
    private final ElementRegistry graph;
    
    /**
     * Copies every field of nodeData for another node, including index, distance and the registry.
     */
    NodeData(final Node graphNode, final NodeData nodeData) {
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = graphNode;
        this.object = nodeData.object;
        this.label = nodeData.label;
        this.type = nodeData.getType();
        this.auxKey = nodeData.auxKey;
        this.sourceKey = nodeData.sourceKey;
        this.index = nodeData.index;
        this.distance = nodeData.distance;
        this.parentKey = nodeData.parentKey;
        this.graph = nodeData.graph;
        if (GraphElement.enabled) {
            GraphKeys.FLAG = !GraphKeys.FLAG;
        }
    }

    /**
     * The object doubles as the parent key. The kind is GROUP when isGroup is true and REGULAR
     * otherwise.
     */
    NodeData(final Node node, final Object object, final boolean isGroup, final Object label, final ElementRegistry graph) {
        // A primitive boolean third argument binds to this constructor. An Object, including a
        // boxed Boolean, binds to the auxKey constructor instead and produces CONNECTOR.
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = node;
        this.object = object;
        this.parentKey = object;
        this.label = label;
        this.graph = graph;
        this.type = (isGroup ? NodeKind.GROUP : NodeKind.REGULAR);
    }
    
    /**
     * Fixes the kind to GROUP and leaves sourceKey, auxKey and label null.
     */
    NodeData(final Node node, final Object object, final Object parentKey, final ElementRegistry graph) {
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = node;
        this.object = object;
        this.parentKey = parentKey;
        this.type = NodeKind.GROUP;
        this.graph = graph;
    }
    
    /**
     * Fixes the kind to CONNECTOR and sets both the aux and parent keys.
     */
    NodeData(final Node node, final Object object, final Object auxKey, final Object parentKey, final ElementRegistry graph) {
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = node;
        this.object = object;
        this.auxKey = auxKey;
        this.parentKey = parentKey;
        this.type = NodeKind.CONNECTOR;
        this.graph = graph;
    }
    
    /**
     * Sets kind, label, source and parent keys explicitly and leaves auxKey null.
     */
    NodeData(final Node node, final Object object, final Object sourceKey, final Object parentKey, @Nonnull final NodeKind type, final Object label, final ElementRegistry graph) {
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = node;
        this.object = object;
        this.label = label;
        this.sourceKey = sourceKey;
        this.parentKey = parentKey;
        this.type = type;
        this.graph = graph;
    }
    
    /**
     * Leaves parentKey and label null, so getParentNode looks up a null key and returns null.
     */
    NodeData(final Node node, final Object object, final Object sourceKey, @Nonnull final NodeKind type, final ElementRegistry graph) {
        super();
        this.index = -1;
        this.distance = Integer.MAX_VALUE;
        this.sourceKey = null;
        this.parentKey = null;
        this.auxKey = null;
        this.label = null;
        this.node = node;
        this.object = object;
        this.sourceKey = sourceKey;
        this.type = type;
        this.graph = graph;
    }
    
    public final Object getLabel() {
        return this.label;
    }
    
    /**
     * With the isGroup constructor the parent key is the node's own object, so this resolves to
     * whichever node nodeKeys holds for that object.
     */
    public final Node getParentNode() {
        return this.graph.nodeForKey(this.parentKey);
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    @Nonnull
    public final NodeKind getType() {
        return this.type;
    }
    
    public final Object getObject() {
        return this.object;
    }
    
    /**
     * Finds a node only after registerNodeKey has stored one for this key.
     */
    public final Node getSourceNode() {
        return this.graph.findNode(this.sourceKey);
    }
}
