/*
 * Links layout graph elements to caller objects for nodes, node labels, edges and edge labels. The
 * constructor reads the object maps from the graph's data holder and fills two kinds of table: per
 * element a NodeData, EdgeData, GroupData or EdgeLabelData holding its key, and per key the
 * element itself. The public getters go from an element to its record and then to its key, kind,
 * parent or index. findNode and findGroup use separate tables that are filled only by
 * registerNodeKey and registerGroupKey. createNode and createEdge use the graph given to setGraph,
 * because the constructor doesn't store its argument.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ElementRegistry {
    /**
     * Per-edge records holding key, kind and parent key; they back getGroupObject, getGroupKind
     * and getGroupParent.
     */
    private final ValueMap2<Edge, GroupData> groupData;
    private final ValueMap2<Node, NodeData> nodeData;
    /**
     * Keyed by NodeLabel, this holds each node label's key object.
     */
    private final DefaultHashMap<NodeLabel, EdgeData> edgeData;
    private final DefaultHashMap<Label, EdgeLabelData> edgeLabelData;
    /**
     * Maps each NODE_OBJECT value to its node and is filled at construction. nodeForKey reads it,
     * and so do putNodeObject and NodeData.getParentNode.
     */
    private final DefaultHashMap<Object, Node> nodeKeys;
    private final DefaultHashMap<Object, NodeLabel> edgeKeys;
    /**
     * Filled only by registerNodeKey and read by findNode, so NodeData.getSourceNode resolves its
     * source key here rather than in nodeKeys.
     */
    private final DefaultHashMap<Object, Node> nodeLookup;
    private final DefaultHashMap<Object, Edge> groupKinds;
    /**
     * Maps each EDGE_OBJECT value to its edge and is filled at construction; groupForKey reads it,
     * and through it GroupData.getParent.
     */
    private final DefaultHashMap<Object, Edge> groupLookup;
    private final DefaultHashMap<Object, Label> edgeLabelKeys;
    /**
     * Maps nodes and edges made by createNode and createEdge to their objects; lookupObject reads
     * it while putNodeObject and putGroupObject follow chains.
     */
    private final DefaultHashMap<Object, Object> objectMap;
    /**
     * Set only by setGraph and null until then.
     */
    private Graph graph;
    
    ElementRegistry(final Graph graph) {
        super();
        final boolean bool = GraphKeys.FLAG;
        this.objectMap = new DefaultHashMap<Object, Object>(Object.class, null);
        this.nodeData = ValueMaps.withDefault(NodeData.class, (NodeData) null);
        this.edgeData = new DefaultHashMap<NodeLabel, EdgeData>(EdgeData.class, null);
        this.nodeKeys = new DefaultHashMap<Object, Node>(Node.class, null);
        this.edgeKeys = new DefaultHashMap<Object, NodeLabel>(NodeLabel.class, null);
        this.nodeLookup = new DefaultHashMap<Object, Node>(Node.class, null);
        this.groupKinds = new DefaultHashMap<Object, Edge>(Edge.class, null);
        // The NODE_OBJECT and NODE_LABEL maps are used without a null check, while a missing
        // NODE_PARENT_KEY map just gives every node a null parent key.
        final ValueMap2 nodeObjects = graph.getDataHolder().getValueMap(GraphKeys.NODE_OBJECT);
        final ValueMap2 nodeLabelObjects = graph.getDataHolder().getValueMap(GraphKeys.NODE_LABEL);
        final ValueMap2 parentKeys = graph.getDataHolder().getValueMap(GraphKeys.NODE_PARENT_KEY);
        nodes:
        for (final Node graphNode : graph.getNodes()) {
            final Object nodeObject = nodeObjects.get2(graphNode);
            // If two nodes carry the same object, the later node wins in nodeKeys, though each
            // still gets its own NodeData.
            this.nodeKeys.put(nodeObject, graphNode);
            if (bool) {
                break;
            }
            final Object parentKey = (parentKeys == null) ? null : parentKeys.get2(graphNode);
            // Which NodeData constructor binds here depends on the static type of getAuxKey's
            // result. A primitive boolean selects the isGroup constructor, and any reference type
            // selects the auxKey one.
            this.setNodeData(graphNode, new NodeData(graphNode, nodeObject, graph.getAuxKey(graphNode), parentKey, this));
            for (final NodeLabel nodeLabel : graphNode.getLabels()) {
                final Object nodeLabelObject = nodeLabelObjects.get2(nodeLabel);
                this.edgeKeys.put(nodeLabelObject, nodeLabel);
                this.setEdgeData(nodeLabel, new EdgeData(nodeLabelObject));
                if (bool) {
                    continue nodes;
                }
                if (bool) {
                    GraphElement.enabled = !GraphElement.enabled;
                    break;
                }
            }
            if (bool) {
                break;
            }
        }
        // The edge-side tables are built only after the node loop; each edge receives a GroupData
        // of kind REGULAR with a null parent key.
        this.groupData = ValueMaps.withDefault(GroupData.class, (GroupData) null);
        this.edgeLabelData = new DefaultHashMap<Label, EdgeLabelData>(EdgeLabelData.class, null);
        this.groupLookup = new DefaultHashMap<Object, Edge>(Edge.class, null);
        this.edgeLabelKeys = new DefaultHashMap<Object, Label>(Label.class, null);
        final ValueMap2 edgeObjects = graph.getDataHolder().getValueMap(GraphKeys.EDGE_OBJECT);
        final ValueMap2 edgeLabelObjects = graph.getDataHolder().getValueMap(GraphKeys.EDGE_LABEL);
        for (final Edge edge : graph.getEdges()) {
            final Object edgeObject = edgeObjects.get2(edge);
            this.groupLookup.put(edgeObject, edge);
            this.setGroupData(edge, new GroupData(edge, edgeObject, ElementKind.REGULAR, this));
            for (final Label label : edge.getLabels()) {
                final Object edgeLabelObject = edgeLabelObjects.get2(label);
                this.edgeLabelKeys.put(edgeLabelObject, label);
                this.setEdgeLabelData(label, new EdgeLabelData(edgeLabelObject));
                if (bool) {
                    break;
                }
            }
            if (bool) {
                return;
            }
        }
    }
    
    /**
     * Adds an edge between the two nodes of the graph set through setGraph. For a non-null o it
     * records the object through putGroupObject, and with a null o the edge gets no objectMap
     * entry.
     */
    final Edge createEdge(final Node graphNode, final Node graphNode2, final Object o) {
        final Edge edge = this.getGraph().createEdge(graphNode, graphNode2, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        if (o != null) {
            this.putGroupObject(edge, o);
        }
        return edge;
    }
    
    final Node createNode(final Object o) {
        final Node node = this.getGraph().createNode((Node)null, (Rectangle)null);
        if (o != null) {
            this.putNodeObject(node, o);
        }
        return node;
    }
    
    /**
     * Stores o for the node, then follows objectMap while the object isn't a NODE_OBJECT key.
     * Example: if createNode(A) made n1 with A known, createNode(n1) first stores n1, finds no
     * nodeKeys entry for it, then looks up n1 and maps the new node to A.
     */
    final void putNodeObject(final Node graphNode, final Object o) {
        this.objectMap.put(graphNode, o);
        if (this.nodeForKey(o) == null) {
            final Object lookupObject = this.lookupObject(o);
            if (lookupObject != null) {
                this.putNodeObject(graphNode, lookupObject);
            }
        }
    }
    
    /**
     * The edge counterpart of putNodeObject, which stops once the object is an EDGE_OBJECT key.
     */
    final void putGroupObject(final Edge edge, final Object o) {
        this.objectMap.put(edge, o);
        if (this.groupForKey(o) == null) {
            final Object lookupObject = this.lookupObject(o);
            if (lookupObject != null) {
                this.putGroupObject(edge, lookupObject);
            }
        }
    }
    
    final Object lookupObject(final Object o) {
        return (o == null) ? null : this.objectMap.get(o);
    }
    
    final Graph getGraph() {
        return this.graph;
    }
    
    final void setGraph(final Graph graph) {
        this.graph = graph;
    }
    
    final void registerNodeKey(final Node graphNode, final Object o) {
        this.nodeLookup.put(o, graphNode);
    }
    
    final void registerGroupKey(final Edge edge, final Object o) {
        this.groupKinds.put(o, edge);
    }
    
    /**
     * findNode and findGroup answer from the registered tables, while the ForKey methods answer
     * from the tables built at construction. Each of them returns null for a null key without
     * consulting a map.
     */
    public final Node findNode(final Object o) {
        return (o == null) ? null : this.nodeLookup.get(o);
    }
    
    public final Edge findGroup(final Object o) {
        return (o == null) ? null : this.groupKinds.get(o);
    }
    
    final Node nodeForKey(final Object o) {
        return (o == null) ? null : this.nodeKeys.get(o);
    }
    
    final Edge groupForKey(final Object o) {
        return (o == null) ? null : this.groupLookup.get(o);
    }
    
    final NodeLabel edgeForKey(final Object o) {
        return (o == null) ? null : this.edgeKeys.get(o);
    }
    
    final Label edgeLabelForKey(final Object o) {
        return (o == null) ? null : this.edgeLabelKeys.get(o);
    }
    
    @Nullable
    final EdgeLabelData getEdgeLabelData(@Nonnull final Label key) {
        return (this.edgeLabelData != null) ? this.edgeLabelData.get(key) : null;
    }
    
    @Nullable
    final EdgeData getEdgeData(@Nonnull final NodeLabel key) {
        return (this.edgeData != null) ? this.edgeData.get(key) : null;
    }
    
    final void setEdgeData(final NodeLabel key, final EdgeData value) {
        if (this.edgeData != null) {
            this.edgeData.put(key, value);
        }
    }
    
    final void setEdgeLabelData(final Label key, final EdgeLabelData value) {
        if (this.edgeLabelData != null) {
            this.edgeLabelData.put(key, value);
        }
    }
    
    final void setGroupData(final Edge edge, final GroupData groupData) {
        if (this.groupData != null) {
            this.groupData.put2(edge, groupData);
        }
    }
    
    final void setNodeData(final Node graphNode, final NodeData nodeData) {
        if (this.nodeData != null) {
            this.nodeData.put2(graphNode, nodeData);
        }
    }
    
    @Nullable
    final NodeData getNodeData(@Nonnull final Node graphNode) {
        return (this.nodeData != null) ? this.nodeData.get2(graphNode) : null;
    }
    
    @Nullable
    final GroupData getGroupData(@Nonnull final Edge edge) {
        return (this.groupData != null) ? this.groupData.get2(edge) : null;
    }
    
    @Nullable
    public final Object getGroupObject(@Nonnull final Edge edge) {
        final GroupData groupData = this.getGroupData(edge);
        return (groupData != null) ? groupData.getKey() : null;
    }
    
    @Nullable
    public final ElementKind getGroupKind(@Nonnull final Edge edge) {
        final GroupData groupData = this.getGroupData(edge);
        return (groupData != null) ? groupData.getKind() : null;
    }
    
    /**
     * The parent is resolved on each call from GroupData's parent key through groupForKey.
     */
    @Nullable
    public final Edge getGroupParent(@Nonnull final Edge edge) {
        final GroupData groupData = this.getGroupData(edge);
        return (groupData != null) ? groupData.getParent() : null;
    }
    
    /**
     * createNode and createEdge store objects only in objectMap, so this returns null for such a
     * node unless a NodeData was set for it.
     */
    @Nullable
    public final Object getNodeObject(@Nonnull final Node graphNode) {
        final NodeData nodeData = this.getNodeData(graphNode);
        return (nodeData != null) ? nodeData.getObject() : null;
    }
    
    @Nullable
    public final NodeKind getNodeKind(@Nonnull final Node graphNode) {
        final NodeData nodeData = this.getNodeData(graphNode);
        return (nodeData != null) ? nodeData.getType() : null;
    }
    
    /**
     * The parent key is resolved through nodeKeys, whereas getNodeChild resolves the source key
     * through the table that registerNodeKey fills.
     */
    @Nullable
    public final Node getNodeParent(@Nonnull final Node graphNode) {
        final NodeData nodeData = this.getNodeData(graphNode);
        return (nodeData != null) ? nodeData.getParentNode() : null;
    }
    
    @Nullable
    public final Node getNodeChild(@Nonnull final Node graphNode) {
        final NodeData nodeData = this.getNodeData(graphNode);
        return (nodeData != null) ? nodeData.getSourceNode() : null;
    }
    
    /**
     * Boxes the record's index, which is -1 until assigned; the result is null only when the node
     * has no NodeData.
     */
    @Nullable
    public final Integer getNodeIndex(@Nonnull final Node graphNode) {
        final NodeData nodeData = this.getNodeData(graphNode);
        return (nodeData != null) ? Integer.valueOf(nodeData.getIndex()) : null;
    }
    
    @Nullable
    public final Object getEdgeObject(@Nonnull final NodeLabel nodeLabel) {
        final EdgeData edgeData = this.getEdgeData(nodeLabel);
        return (edgeData != null) ? edgeData.getKey() : null;
    }
    
    @Nullable
    public final Object getEdgeLabelObject(@Nonnull final Label label) {
        final EdgeLabelData edgeLabelData = this.getEdgeLabelData(label);
        return (edgeLabelData != null) ? edgeLabelData.getKey() : null;
    }
}
