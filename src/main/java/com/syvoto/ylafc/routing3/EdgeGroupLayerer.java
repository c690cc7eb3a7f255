/*
 * Temporarily bundles edges that share a port group key. For each regular layer it collects the
 * edges of the layer's regular nodes by key. Each bundle whose end node has the required arrow
 * gets a group node in a new layer placed before or after that layer, and its edges are rerouted
 * through that node. Every change is appended to an undo log of GroupStep objects. After the
 * finalizer is prepared and the delegate has run on the modified graph, the log is replayed from
 * its tail. This removes the group layers and nodes, restores the original edges and copies the
 * port indices assigned to the group edges back onto them.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits groups of edges that share a group key into a temporary group-node layer, runs the
 * delegate, then undoes the split in the reverse of the order it was recorded.
 */
final class EdgeGroupLayerer implements LayoutApplier {
    /**
     * Layout step that runs while the group nodes and rerouted edges exist.
     */
    private final LayoutApplier delegate;
    /**
     * Prepared on the context just before the delegate runs, after all group layers are in place.
     */
    private final SequenceConstraint finalizer;

    /**
     * One undoable change; apply reverts it on the graph and context it was recorded against.
     */
    private interface GroupStep {
        void apply(Graph graph, GraphItemContext context);
    }

    EdgeGroupLayerer(LayoutApplier delegate, SequenceConstraint finalizer) {
        this.delegate = delegate;
        this.finalizer = finalizer;
    }

    @Override
    public final void apply(Graph graph, GraphItemContext context) {
        Indexable items = context.getItems();
        PortUpdater itemFactory = context.getItemFactory();
        // Undo log. Groups, edge insertions and layer placements are appended here as they are
        // made and are replayed tail to head after the delegate has run.
        NodeList steps = new NodeList<>();
        // Group configuration read from the graph's data registry. moveNodes registers group nodes
        // in it, and when anything was logged, begin and end are run on it around both the split
        // and the undo.
        ConfigValue groupContext = graph.getDataRegistry().getValue(DataKeys.GROUP_CONFIG);
        // The regular layers are collected up front, so the group layers inserted below are never
        // visited themselves.
        Iterator layers = collectRegularNodes(context).iterator();

        while (layers.hasNext()) {
            Layer layer = (Layer) layers.next();
            // Read from the layer rather than from a counter, because layers inserted for earlier
            // layers have already shifted it.
            int layerIndex = layer.getIndex();
            // Maps each group key to its edge list; it is rebuilt per layer, so a group never
            // spans layers.
            DefaultHashMap connections = new DefaultHashMap<>(NodeList.class, null);
            List groups = new ArrayList<>();
            NodeList<Node> nodes = layer.getNodes();
            if (GraphItemContext.debugFlags != 0) {
                break;
            }

            for (Node node : nodes) {
                NodeType2 kind = context.getNodeContext(node).getKind();
                if (GraphItemContext.debugFlags != 0) {
                    break;
                }

                if (kind == NodeType2.REGULAR) {
                    Iterator nodeEdges = node.getEdges().iterator();

                    while (nodeEdges.hasNext()) {
                        Edge edge = (Edge) nodeEdges.next();
                        // Edges without a key are left as they are.
                        PortDistributor.GroupKey key = PortDistributor.createGroupKey(node, edge, context);
                        if (GraphItemContext.debugFlags != 0) {
                            break;
                        }

                        if (key != null) {
                            // The list stays in the map, so a group created at the second edge
                            // still receives every later edge with the same key.
                            NodeList edges = (NodeList) connections.get(key);
                            if (edges == null) {
                                edges = new NodeList<>();
                                connections.put(key, edges);
                            } else if (edges.size() == 1) {
                                // a second edge with the same key makes the edges a group
                                groups.add(new EdgeGroup(node, edges));
                            }

                            edges.add(edge);
                        }

                        if (GraphItemContext.debugFlags != 0) {
                            break;
                        }
                    }
                }

                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
            }

            // Layers without any group need no new layers.
            if (groups.isEmpty() && GraphItemContext.debugFlags == 0) {
                continue;
            }

            List targets = new ArrayList<>();
            List sources = new ArrayList<>();
            Iterator groupIterator = groups.iterator();

            while (groupIterator.hasNext()) {
                EdgeGroup group = (EdgeGroup) groupIterator.next();
                // Groups whose end node lacks the required arrow are dropped; they are neither
                // logged nor rerouted.
                boolean movable = group.canMove(context);
                if (GraphItemContext.debugFlags != 0) {
                    break;
                }

                if (movable) {
                    // Logged before the insertions and placement recorded later for this layer, so
                    // it is undone after them.
                    steps.add(group);
                    // A group whose representative edge ends at the layer node gets its group node
                    // in a layer above the regular layer; any other group gets one below.
                    if (group.isReversed()) {
                        targets.add(group);
                        if (GraphItemContext.debugFlags != 0) {
                            sources.add(group);
                        }
                    } else {
                        sources.add(group);
                    }
                }

                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
            }

            if (!targets.isEmpty()) {
                // Inserting at the current index pushes the regular layer down by one.
                Layer groupLayer = context.insertItem(NodeType.TARGET_GROUP_NODES, layerIndex);
                // Marks the group nodes created for this layer; the predicate below uses it to
                // select edges that touch one of them.
                ValueMap2 rerouted = ValueMaps.withDefault(Boolean.class, Boolean.valueOf(false));
                Iterator targetIterator = targets.iterator();

                insertTargetLayer:
                {
                    while (targetIterator.hasNext()) {
                        // Each reroute returns the new group node, which is marked here.
                        rerouted.setValue(((EdgeGroup) targetIterator.next()).reroute(graph, groupLayer, context), Boolean.valueOf(true));
                        if (GraphItemContext.debugFlags != 0) {
                            break insertTargetLayer;
                        }
                    }

                    if (layerIndex > 0) {
                        Iterator insertions = itemFactory.findInsertions(layer, false, groupLayer, ValueMap2.fromFunction((Edge edge) -> {
                            return (Boolean) rerouted.getValue(edge.getSource()) || (Boolean) rerouted.getValue(edge.getTarget());
                        }, (KeyValueSink) null)).iterator();

                        while (insertions.hasNext()) {
                            // Each insertion found is logged so that EdgeInsertion undoes it after
                            // the delegate has run.
                            steps.add(new EdgeInsertion((PortUpdater.Insertion) insertions.next()));
                            if (GraphItemContext.debugFlags != 0) {
                                break insertTargetLayer;
                            }
                        }
                    }

                    // Logged after the insertions, so the layer is removed before they are undone.
                    steps.add(new GroupPlacement(groupLayer));

                    // Group nodes in the upper layer take their group and column from their
                    // parent.
                    this.moveNodes(groupLayer, context, false, groupContext);
                }

                // Keeps layerIndex on the regular layer, which the target layer pushed down.
                ++layerIndex;
            }

            if (!sources.isEmpty()) {
                // Placed directly after the regular layer.
                Layer groupLayer = context.insertItem(NodeType.SOURCE_GROUP_NODES, layerIndex + 1);
                ValueMap2 rerouted = ValueMaps.withDefault(Boolean.class, Boolean.valueOf(false));
                Iterator sourceIterator = sources.iterator();

                insertSourceLayer:
                {
                    while (sourceIterator.hasNext()) {
                        rerouted.setValue(((EdgeGroup) sourceIterator.next()).reroute(graph, groupLayer, context), Boolean.valueOf(true));
                        if (GraphItemContext.debugFlags != 0) {
                            break insertSourceLayer;
                        }
                    }

                    // Insertions are looked for between the regular layer, now at layerIndex, and
                    // the new source group layer.
                    Iterator insertions = itemFactory.findInsertions((Layer) items.getAt(layerIndex), true, groupLayer, ValueMap2.fromFunction((Edge edge) -> {
                        return (Boolean) rerouted.getValue(edge.getSource()) || (Boolean) rerouted.getValue(edge.getTarget());
                    }, (KeyValueSink) null)).iterator();

                    placeSourceLayer:
                    {
                        while (insertions.hasNext()) {
                            steps.add(new EdgeInsertion((PortUpdater.Insertion) insertions.next()));
                            if (GraphItemContext.debugFlags != 0) {
                                break placeSourceLayer;
                            }
                        }

                        steps.add(new GroupPlacement(groupLayer));
                    }

                    // Group nodes in the lower layer take their group and column from their first
                    // successor.
                    this.moveNodes(groupLayer, context, true, groupContext);
                }
            }

            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        }

        // Taken from the undo log's modified counter; when it is nonzero, begin and end are run on
        // the group configuration both before the delegate and after the undo.
        boolean changed = steps.modified != 0;

        if (changed) {
            groupContext.begin(context);
            groupContext.end(context);
        }

        this.finalizer.prepare(context);
        // The delegate sees the graph with all group nodes and rerouted edges in place.
        this.delegate.apply(graph, context);
        // undo the temporary group structures in the reverse of the order they were recorded, so
        // that a group node that a later group rerouted an edge of is still present for that undo
        Node2 link = steps.getTailLink();

        while (link != null) {
            ((GroupStep) link.getValue()).apply(graph, context);
            link = link.getPrev();
            if (GraphItemContext.debugFlags != 0) {
                return;
            }
        }

        if (changed) {
            groupContext.begin(context);
            groupContext.end(context);
        }
    }

    /**
     * For each group node, finds its neighbour: the first successor when targets is true, the
     * parent otherwise. If the neighbour's node belongs to a group in groupContext, the group node
     * is pointed at that group's node and added to the group. The group node also takes over the
     * neighbour's partition grid column when one is set.
     */
    private void moveNodes(Layer nodes, GraphItemContext context, boolean targets, ConfigValue groupContext) {
        for (Node node : nodes.getNodes()) {
            NodeInfo info = context.getNodeContext(node);
            NodeInfo otherInfo = context.getNodeContext(targets ? node.firstSuccessor() : node.getParent());
            ConfigValue.Group otherGroup = groupContext.lookup(otherInfo.getNode());
            if (otherGroup != null) {
                if (info.getNode() != otherGroup.node) {
                    info.setNode(otherGroup.node);
                }

                otherGroup.addNode(node);
            }

            PartitionGrid.Column column = otherInfo.getDescriptor();
            if (column != null) {
                info.setDescriptor(column);
            }

            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        }
    }

    /**
     * Returns the REGULAR layers in index order as a snapshot list that later insertions into the
     * context's layer list do not change.
     */
    private static List<Layer> collectRegularNodes(GraphItemContext context) {
        ArrayList result = new ArrayList<>();
        int i = 0;

        while (i < context.getItems().size()) {
            Layer layer = context.getItems().getAt(i);
            if (layer.getType() == NodeType.REGULAR) {
                result.add(layer);
            }

            ++i;
            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Undo step for an inserted group layer.
     */
    private static final class GroupPlacement implements GroupStep {
        private final Layer group;

        GroupPlacement(Layer group) {
            this.group = group;
        }

        @Override
        public final void apply(Graph graph, GraphItemContext context) {
            // The index is read at undo time, because layers inserted or removed since recording
            // have moved it.
            context.removeItemAt(this.group.getIndex());
        }
    }

    /**
     * Undo step for an insertion found by findInsertions: it restores the original edge and drops
     * the inserted node.
     */
    private static final class EdgeInsertion implements GroupStep {
        private final PortUpdater.Insertion edgeInfo;

        EdgeInsertion(PortUpdater.Insertion info) {
            this.edgeInfo = info;
        }

        @Override
        public final void apply(Graph graph, GraphItemContext context) {
            // Both edge records of the inserted node are read first, because the node is removed
            // at the end.
            EdgeLayoutData sourceInfo = context.getEdgeContext(this.edgeInfo.getNode().getIncomingEdge());
            EdgeLayoutData targetInfo = context.getEdgeContext(this.edgeInfo.getNode().getOutgoingEdge());
            Edge edge = this.edgeInfo.getEdge();
            // An edge still in the graph is added relative to the recorded before and after edges;
            // an edge no longer in the graph is added back plainly.
            if (graph.contains(edge)) {
                graph.addRelative(edge, this.edgeInfo.getBefore(), this.edgeInfo.getAfter(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                if (GraphItemContext.debugFlags != 0) {
                    graph.add(edge);
                }
            } else {
                graph.add(edge);
            }

            // The edge data recorded at insertion time is registered for the restored edge.
            this.edgeInfo.getRegistry().register(edge, this.edgeInfo.getEdgeData());
            if (this.edgeInfo.getEdgeData() != null) {
                // The source port comes from the inserted node's incoming edge and the target port
                // from its outgoing edge; each is 0 when that edge has no record.
                Integer sourcePort = sourceInfo != null ? Integer.valueOf(sourceInfo.getSourcePortIndex()) : null;
                this.edgeInfo.getEdgeData().setSourcePortIndex(sourcePort != null ? sourcePort.intValue() : 0);
                Integer targetPort = targetInfo != null ? Integer.valueOf(targetInfo.getTargetPortIndex()) : null;
                this.edgeInfo.getEdgeData().setTargetPortIndex(targetPort != null ? targetPort.intValue() : 0);
            }

            graph.remove(this.edgeInfo.getNode());
        }
    }

    /**
     * A bundle of edges at sourceNode that share one group key. The representative is the first
     * edge and fixes the direction, and routedEdge connects sourceNode with the group node.
     */
    private static final class EdgeGroup implements GroupStep {
        private final Node sourceNode;
        private final NodeList<Edge> edges;
        private Node targetNode;
        private final Edge representative;
        private Edge routedEdge;

        EdgeGroup(Node source, NodeList<Edge> edges) {
            this.sourceNode = source;
            this.edges = edges;
            this.representative = edges.getFirst();
        }

        /**
         * True when the representative edge points into sourceNode, that is, when the group
         * collects incoming edges.
         */
        final boolean isReversed() {
            return this.representative.getTarget() == this.sourceNode;
        }

        /**
         * Creates the group node in the given layer and connects it to sourceNode in the
         * representative's direction. It then reroutes each member through the group node and
         * removes the member from the graph. For a reversed group the connection runs from the
         * group node to sourceNode, so the representative's source is not the connection's source
         * and the flags passed are false and true; otherwise they are true and false.
         */
        final Node reroute(Graph graph, Layer layer, GraphItemContext context) {
            PortUpdater itemFactory = context.getItemFactory();
            boolean reversed = this.isReversed();
            this.targetNode = itemFactory.createNode(layer, (Object) this.representative);
            Node source = reversed ? this.targetNode : this.sourceNode;
            Node target = reversed ? this.sourceNode : this.targetNode;
            boolean sourceSide = this.representative.getSource() == source;
            this.routedEdge = itemFactory.routeEdge(source, target, this.representative, sourceSide, !sourceSide, false, false);

            for (Edge edge : this.edges) {
                Node edgeSource = edge.getSource();
                if (GraphItemContext.debugFlags != 0) {
                    return edgeSource;
                }

                // Members leaving sourceNode are routed from the group node to their target; all
                // other members are routed from their source into the group node.
                if (edgeSource == this.sourceNode) {
                    itemFactory.routeEdge(this.targetNode, edge.getTarget(), edge, false, true, false, false);
                    if (GraphItemContext.debugFlags != 0) {
                        itemFactory.routeEdge(edge.getSource(), this.targetNode, edge, true, false, false, false);
                    }
                } else {
                    itemFactory.routeEdge(edge.getSource(), this.targetNode, edge, true, false, false, false);
                }

                graph.remove(edge);
                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
            }

            // Returned so the caller can mark the node as rerouted for its insertion predicate.
            return this.targetNode;
        }

        /**
         * Removes the group node and re-adds members missing from the graph. It then gives every
         * member the port index that the layout assigned to routedEdge at sourceNode: the target
         * port when reversed, the source port otherwise, and 0 when routedEdge has no record.
         */
        @Override
        public final void apply(Graph graph, GraphItemContext context) {
            graph.remove(this.targetNode);

            for (Edge edge : this.edges) {
                if (!graph.contains(edge)) {
                    graph.add(edge);
                }

                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
            }

            EdgeLayoutData routingInfo = context.getEdgeContext(this.routedEdge);
            Integer port = this.isReversed()
                    ? (routingInfo != null ? Integer.valueOf(routingInfo.getTargetPortIndex()) : null)
                    : (routingInfo != null ? Integer.valueOf(routingInfo.getSourcePortIndex()) : null);
            int portIndex = port != null ? port.intValue() : 0;

            for (Edge edge : this.edges) {
                EdgeLayoutData edgeData = context.getEdgeContext(edge);
                // Members without an edge record are skipped.
                if (edgeData == null && GraphItemContext.debugFlags == 0) {
                    continue;
                }

                // Only the port at sourceNode's end is set, matching the end that routedEdge
                // shares with sourceNode.
                if (edge.getSource() == this.sourceNode) {
                    edgeData.setSourcePortIndex(portIndex);
                    if (GraphItemContext.debugFlags != 0) {
                        edgeData.setTargetPortIndex(portIndex);
                    }
                } else {
                    edgeData.setTargetPortIndex(portIndex);
                }

                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
            }
        }

        /**
         * Movable when the representative has an arrow at sourceNode's end: a set target arrow for
         * a reversed group, an enabled source arrow otherwise.
         */
        public final boolean canMove(GraphItemContext context) {
            EdgeLayoutData edgeData = context.getEdgeContext(this.representative);
            return this.isReversed() && edgeData.getTargetArrow() != null && edgeData.getTargetArrow().isSet() || !this.isReversed() && edgeData.getSourceArrow() != null && edgeData.getSourceArrow().isEnabled();
        }
    }
}
