/*
 * Runs a core layouter on a tree-shaped reduction of the graph and then handles the remaining
 * edges separately. Edges flagged under selectedEdgesKey are removed first, components that share
 * a group get temporary merge edges, and childless group nodes are hidden. The graph is then made
 * connected, and every edge outside a spanning tree is hidden before callCoreLayouter runs.
 * Afterwards the hidden and removed edges come back and the temporary ones are dropped. The
 * leftover edges are marked under secondaryEdgesKey, routed by the core stage through routeEdges,
 * and their labels are placed by the graph handler. The hasDeferredEdges field is set by doLayout
 * and read by applyReversedEdges, so the order of those calls matters.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.geometry.OrientedRectangle;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage that hides all edges outside of a spanning tree while the core layouter runs.
 * Afterwards these edges are passed to the core stage and their labels to the graph handler.
 */
public class EdgeBundlingStage extends AbstractLayouter {
    /**
     * Registry key read by doLayout: edges mapped to true are removed before the spanning tree is
     * chosen, then reinserted and handled as leftover edges.
     */
    @Nonnull public static final DefaultValueProperty<Boolean> selectedEdgesKey = LayoutDataKeys.nonTreeEdges;
    /**
     * Registry key written by doLayout when it is present: each leftover edge, including the
     * reinserted selected ones, is set to true, and other edges are not touched.
     */
    @Nonnull public static final DefaultValueProperty<Boolean> secondaryEdgesKey = LayoutDataKeys.nonTreeEdgesResult;
    /** Same as {@link #selectedEdgesKey}. */
    @Nonnull public static final DefaultValueProperty<Boolean> SELECTED_EDGES_KEY = selectedEdgesKey;
    /** Same as {@link #secondaryEdgesKey}. */
    @Nonnull public static final DefaultValueProperty<Boolean> SECONDARY_EDGES_KEY = secondaryEdgesKey;

    /**
     * True when the graph was still not a tree after the leftover edges were hidden; while true,
     * applyReversedEdges never takes the SelectionMarker path.
     */
    private boolean hasDeferredEdges;
    /**
     * When true, group contents are collapsed before the spanning tree and the per-component node
     * are chosen.
     */
    private boolean recursive;
    private LayoutContext coreStage;
    private PortConfig graphHandler;
    /**
     * Supplies the default flags used when an edge has no entry in the flag map; it is also
     * registered under SELECTION_MARKER_KEY during the marker pass.
     */
    private final Config context = new Config();

    public EdgeBundlingStage() {
        this(null);
    }

    public EdgeBundlingStage(@Nullable LayoutContext coreStage) {
        super(coreStage);
    }

    /**
     * Connects the representative nodes of all components that have a child in the given group node.
     *
     * @return the created dummy edges
     */
    private static NodeList<Edge> createPortMergeEdges(Node node, ChainIndex chainIndex, Cache<Node, Integer> partition, Node[] portNodes) {
        NodeList<Edge> portMergeEdges = new NodeList<>();
        Graph graph = node.getGraph();

        // first holds the port node of the first non-group child, and each later child whose
        // component maps to a different port node gets an edge from first to that node.
        Node first = null;
        for (Node n : chainIndex.getChildren(node)) {
            if (!chainIndex.isGroupNode(n)) {
                int id = partition.get(n).intValue();
                Node source = portNodes[id];
                if (first == null) {
                    first = source;
                    continue;
                }

                if (source != first) {
                    Edge dummyEdge = graph.createEdge(first, source, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    // Points this component's slot at first so it is not linked again. Example:
                    // children in components 0, 2, 0 with port nodes A, C, A give one A–C edge and
                    // portNodes[2]=A, and the third child adds nothing.
                    portNodes[id] = first;
                    portMergeEdges.add(dummyEdge);
                }
            }
        }
        return portMergeEdges;
    }

    private NodeList<Edge> createMergeEdges(Graph graph) {
        NodeList<Edge> mergeEdges = new NodeList<Edge>();
        // Merge edges are made only when groups exist and the graph is disconnected; otherwise the
        // result is an empty list.
        if (EdgePaths.hasGroups(graph) && !BiconnectedComponents.isConnected(graph)) {
            // find the connected components
            Cache<Node, Integer> partition = ValueMaps.createNodeMap(Integer.class, 0);
            // partition maps each node to its component index, and the length of the returned
            // array is the number of components.
            int partitionCount = BiconnectedComponents.findComponents(graph, partition).length;

            // pick one node per component
            Node[] portNodes = new Node[partitionCount];
            LabelIndex labelIndex = new LabelIndex<>(graph, partition);

            // One port node is chosen per component index; labelIndex.select(i) runs before each
            // createDummyNode call, and reset runs after the loop.
            for (int i = 0; i < partitionCount; i++) {
                labelIndex.select(i);
                portNodes[i] = createDummyNode(graph);
            }
            labelIndex.reset();

            // connect the components that share a group node
            ChainIndex chainIndex = ChainIndex.create(graph);
            // Visits every descendant of the root, and the merge edges of all group nodes are
            // gathered so doLayout can remove them after layout.
            for (Node n : chainIndex.getDescendants(chainIndex.getRoot())) {
                if (chainIndex.isGroupNode(n)) {
                    NodeList<Edge> portMergeEdges = createPortMergeEdges(n, chainIndex, partition, portNodes);
                    mergeEdges.appendAll(portMergeEdges);
                }
            }
        }
        return mergeEdges;
    }

    /**
     * Returns an existing node rather than creating one. With recursive on, groups are collapsed
     * first; the tree root is taken if the graph is a tree, otherwise its first node. unhideAll
     * then restores any collapsed content.
     */
    private Node createDummyNode(Graph graph) {
        GraphEditor graphEditor = new GraphEditor(graph);
        if (isRecursive()) {
            NodeMerger.collapseGroups(graph, graphEditor, null, (ChainIndex) null);
        }
        Node portNode = GraphUtil.isTree(graph, false) ? GraphUtil.findRoot(graph) : graph.getNodes().first();
        graphEditor.unhideAll();
        return portNode;
    }

    @Override
    protected void doLayout(@Nonnull Graph graph) {
        // Null when no selection is registered, and then no edge is removed up front.
        Cache<Edge, Boolean> selected = graph.getRegistry().get(selectedEdgesKey);

        NodeList<Edge> originalEdges = new NodeList<Edge>();
        if (selected != null) {
            for (Edge edge : graph.getEdges()) {
                // Removed edges are kept in originalEdges so they can be reinserted once the core
                // layouter is done.
                if (selected.get(edge)) {
                    graph.removeEdge(edge);
                    originalEdges.add(edge);
                }
            }
        }

        // Merge edges are added before the chain index and the connectivity step, so components
        // inside a shared group already count as linked.
        NodeList<Edge> portMergeEdges = createMergeEdges(graph);
        ChainIndex chainIndex = ChainIndex.create(graph);
        // Childless group nodes are hidden together with their edges during tree selection, then
        // unhidden, and their edges join the leftover set.
        NodeList<Node> selfLoopNodes = collectSelfLoopNodes(graph);
        GraphEditor selfLoopEditor = null;
        if (selfLoopNodes.size != 0) {
            selfLoopEditor = new GraphEditor(graph);
            selfLoopEditor.hideNodes(selfLoopNodes, true);
        }

        // Edges added to make the graph connected count during spanning-tree selection, but are
        // removed again before the core layouter runs.
        NodeList<Edge> removedEdges = BiconnectedComponents.makeConnected(graph);
        // Non-tree edges; the recursive flag chooses between the collapsed-group minimum spanning
        // tree and a plain spanning tree.
        NodeList<Edge> leftoverEdges = selectEdges(graph, isRecursive(), chainIndex);

        // the edges outside of the spanning tree stay hidden while the core layouter runs
        GraphEditor graphEditor = new GraphEditor(graph);
        graphEditor.hideEdges(leftoverEdges);
        // Checked after the leftover edges are hidden but before the connecting edges are removed.
        boolean hasStructureChanges = !GraphUtil.isTree(graph, false);
        hasDeferredEdges = hasStructureChanges;

        for (Edge e : removedEdges) {
            graph.removeEdge(e);
        }
        if (selfLoopEditor != null) {
            selfLoopEditor.unhideAll();
            for (Node node : selfLoopNodes) {
                for (Edge edge : node.getEdges()) {
                    leftoverEdges.add(edge);
                    graphEditor.hideEdge(edge);
                }
            }
        }

        // The core layouter sees only the tree edges; leftover edges and the edges at childless
        // groups stay hidden until the next line.
        callCoreLayouter(graph);
        graphEditor.unhideEdges(leftoverEdges);


        // Selected edges are reinserted and merge edges removed, so the graph again holds its own
        // edges before routing.
        for (Edge e : originalEdges) {
            graph.reinsertEdge(e);
        }
        for (Edge e : portMergeEdges) {
            graph.removeEdge(e);
        }
        // Selected edges join the leftover set, so they are marked, routed and labelled the same
        // way as non-tree edges.
        leftoverEdges.appendAll( originalEdges);
        if (leftoverEdges.size != 0) {
            Cache<Edge, Boolean> secondary = graph.getRegistry().get(secondaryEdgesKey);
            // Marks exactly the leftover edges for applyReversedEdges; it is disposed after label
            // placement.
            Cache<Edge, Boolean> tempMap = graph.createEdgeMap(Boolean.class, false);
            for (Edge e : leftoverEdges) {
                tempMap.set(e, true);
                if (secondary != null) {
                    secondary.set(e, true);
                }
            }
            applyReversedEdges(graph, tempMap);
            applyEdgeDirections(graph, leftoverEdges);
            graph.disposeEdgeMap(tempMap);
        }
    }

    /**
     * Collects group nodes that have no children; the result is empty when the graph has no
     * groups.
     */
    private static NodeList<Node> collectSelfLoopNodes(Graph graph) {
        NodeList<Node> result = new NodeList<>();
        if (EdgePaths.hasGroups(graph)) {
            for (Node n : graph.getNodes()) {
                if (graph.isGroupNode(n) && graph.hasNoChildren(n)) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    protected void applyReversedEdges(@Nonnull Graph graph, @Nonnull Cache<Edge, Boolean> selection) {
        // Counts selected edges whose flags are enabled; the count is 0 whenever at most one edge
        // is selected.
        int reverseCount = countEdgesToReverse(graph, getContext(), selection);
        // Example: three selected edges with enabled flags give 3, so the marker pass runs if
        // hasDeferredEdges is false. With one selected edge the count is 0, and only plain routing
        // runs, or nothing runs if there is no core stage.
        boolean fewerReversals = reverseCount > 1 && !hasDeferredEdges;
        if (getCoreStage() == null && !fewerReversals) {
            return;
        }
        if (fewerReversals) {
            // Keeps any existing marker config so it can be put back after this stage's own
            // context has been registered for the marker pass.
            Config previousMarker = graph.getRegistry().getValue(SelectionMarker.SELECTION_MARKER_KEY);
            graph.getRegistry().putValue(Config.class, SelectionMarker.SELECTION_MARKER_KEY, getContext());

            SelectionMarker layouter = new SelectionMarker();
            layouter.setSelection(selection);
            layouter.applyLayout(graph);

            Cache<Edge, Boolean> tempMap = ValueMaps.createEdgeMap(Boolean.class, false);
            for (Edge edge : graph.getEdges()) {
                // Because && binds tighter than ||, self-loops are marked whether or not they are
                // selected, and selected edges only when their flags are not enabled.
                if (edge.isSelfLoop() || selection.get(edge) &&
                        !getEdgeCost(graph, edge).isEnabled()) {
                    tempMap.set(edge, true);
                }
            }
            // The replacement lasts only for the try block, and closing it restores the earlier
            // routeEdges data.
            try (ReplacementMapper r = graph.getRegistry().replaceData(Boolean.class, LayoutDataKeys.routeEdges, tempMap)) {
                if (getCoreStage() != null) {
                    getCoreStage().applyLayout(graph);
                }
            }
            // Removes this stage's marker and restores the saved one, so the registry is left as
            // it was found.
            graph.getRegistry().removeValue(SelectionMarker.SELECTION_MARKER_KEY);
            if (previousMarker != null) {
                graph.getRegistry().putValue(Config.class, SelectionMarker.SELECTION_MARKER_KEY, previousMarker);
            }
        } else {
            // Reached only with a core stage set, because the early return covers a null stage
            // whenever fewerReversals is false.
            try (ReplacementMapper reversedEdges = graph.getRegistry().replaceData(Boolean.class, LayoutDataKeys.routeEdges, selection)) {
                getCoreStage().applyLayout(graph);
            }
        }
    }

    /**
     * Places labels of leftover edges only; nothing happens when no graph handler is set.
     */
    private void applyEdgeDirections(Graph graph, NodeList<Edge> leftoverEdges) {
        if (getGraphHandler() == null) {
            return;
        }
        Cache<Label, Boolean> selectedPortLabels = ValueMaps.createLabelMap(Boolean.class, false);
        boolean hasUndirectedPortLabels = false;
        for (Edge edge : leftoverEdges) {
            for (Label label : edge.getLabels()) {
                selectedPortLabels.set(label, true);
                // Becomes true as soon as any leftover edge has a label, and the handler runs only
                // in that case.
                hasUndirectedPortLabels = true;
            }
        }

        if (hasUndirectedPortLabels) {
            try (ReplacementMapper ignored = graph.getRegistry().replaceData(Boolean.class, LayoutDataKeys.placeEdgeLabels, selectedPortLabels)) {
                getGraphHandler().applyLayout(graph);

                // Per-edge label layout entries; when the map is registered, assignPortPoints
                // copies the placed boxes into it.
                Cache<Edge, ChildNode[]> assignedNodes = graph.getRegistry().get(LayoutDataKeys.edgeLabelLayout);
                if (assignedNodes != null) {
                    assignPortPoints(leftoverEdges, assignedNodes);
                }
            }
        }
    }

    /**
     * Copies each label's current box into the layout entry with the same index. An edge is
     * skipped when the counts differ: 2 labels with 2 entries are copied, while 2 labels with 1
     * entry copy nothing.
     */
    private static void assignPortPoints(NodeList<Edge> leftoverEdges,
                                         Cache<Edge, ChildNode[]> assignedNodes)
    {
        for (Edge edge : leftoverEdges) {
            Label[] labels = CollectionUtils2.toArray(Label.class, edge.getLabels());
            if (labels.length > 0) {
                ChildNode[] labelLayouts = assignedNodes.get(edge);
                if (labelLayouts.length == labels.length) {
                    for (int i = 0; i < labels.length; i++) {
                        Label label = labels[i];
                        labelLayouts[i].setBox(new OrientedRectangle(label.getBox()));
                    }
                }
            }
        }
    }

    public final boolean isRecursive() {
        return recursive;
    }

    public final void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    @Nullable
    public final LayoutContext getCoreStage() {
        return coreStage;
    }

    public final void setCoreStage(@Nullable LayoutContext coreStage) {
        this.coreStage = coreStage;
    }

    @Nullable
    public final PortConfig getGraphHandler() {
        return graphHandler;
    }

    public final void setGraphHandler(@Nullable PortConfig graphHandler) {
        this.graphHandler = graphHandler;
    }

    /**
     * True when either endpoint has a non-null value in the map filled by
     * NodeMerger.collapseGroups.
     */
    private static boolean hasSelectedEndpoint(Edge edge, Cache<Node, Node> modifiedEdges) {
        return modifiedEdges.get(edge.getSource()) != null ||
        modifiedEdges.get(edge.getTarget()) != null;
    }

    /**
     * In recursive mode, edges touching a mapped node weigh 1.0 and all others 10.0, so the
     * minimum spanning tree prefers the touching edges. The non-tree edges are returned only if
     * none of them touches a mapped node; otherwise the plain spanning tree is used.
     */
    private static NodeList<Edge> selectEdges(Graph graph, boolean recursive, ChainIndex chainIndex) {
        if (recursive) {
            GraphEditor editor = new GraphEditor(graph);
            Cache<Node, Node> modifiedEdges = ValueMaps.createNodeMap(Node.class, (Node) null);
            NodeMerger.collapseGroups(graph, editor, modifiedEdges, chainIndex);

            // edges at collapsed group contents are cheaper
            ArrayList<Edge> satisfiedEdges = GraphUtil.minimumSpanningTree(graph,
                    Cache.create((Edge c) -> {
                        boolean hasSelectedEndpoint = hasSelectedEndpoint(c, modifiedEdges);

                        if (hasSelectedEndpoint) {
                            return 1.0;
                        } else {
                            return 10.0;
                        }
                    }, (KeyValueSink) null));

            NodeList<Edge> leftoverEdges = CollectionUtils2.toList(Edge.class, graph.getEdges());
            leftoverEdges.subtract(satisfiedEdges);

            // Stays true only when no leftover edge touches a mapped node.
            boolean hasSelectedEdges = true;
            for (Edge e : leftoverEdges) {
                boolean hasSelectedEndpoint = hasSelectedEndpoint(e, modifiedEdges);
                if (hasSelectedEndpoint) {
                    hasSelectedEdges = false;
                    break;
                }
            }
            editor.unhideAll();
            if (hasSelectedEdges) {
                return leftoverEdges;
            } else {
                // unhideAll has already run, so the plain spanning tree sees the full graph again.
                return selectEdges(graph, false, chainIndex);
            }
        } else {
            NodeList<Edge> satisfiedEdges = GraphUtil.spanningTree(graph);
            NodeList<Edge> leftoverEdges = CollectionUtils2.toList(Edge.class, graph.getEdges());
            leftoverEdges.subtract(satisfiedEdges);
            return leftoverEdges;
        }
    }

    private static int countEdgesToReverse(Graph graph, Config context,
                                           Cache<Edge, Boolean> reversedEdges)
    {
        final Cache<Edge, FlagSet> costMap = graph.getRegistry().get(Config.EDGE_FLAGS_KEY);

        int selectedEdgeCount = 0;
        for (Edge edge : graph.getEdges()) {
            boolean selected = reversedEdges.get(edge);
            if (selected) {
                selectedEdgeCount++;
            }
        }
        if (selectedEdgeCount <= 1) {
            // we don't need to make changes for zero or one edges to reverse.
            return 0;
        } else {
            if (costMap == null) {
                // Without a flag map, the result is the number of all edges when the default flags
                // are enabled, not just the selected ones. For example, 5 edges with 2 selected
                // give 5.
                return context.getDefaultFlags().isEnabled() ? graph.getEdges().size() : 0;
            }

            int count = 0;
            for (Edge edge : graph.getEdges()) {
                FlagSet cost = costMap.get(edge);
                boolean selected = reversedEdges.get(edge);
                if (selected) {
                    if (cost != null) {
                        if (cost.isEnabled()) {
                            count++;
                        }
                    } else {
                        if (context.getDefaultFlags().isEnabled()) {
                            // A selected edge without its own entry counts when the context's
                            // default flags are enabled.
                            count++; // fall back to the default flags
                        }
                    }
                }
            }
            return count;
        }
    }

    /**
     * Returns the edge's registered flags, or a new FlagSet copied from the default flags when
     * there is no map or no entry.
     */
    private FlagSet getEdgeCost(Graph graph, Edge edge) {
        final Cache<Edge, FlagSet> costMap = graph.getRegistry().get(Config.EDGE_FLAGS_KEY);
        FlagSet cost = null;
        if (costMap != null) {
            cost = costMap.get(edge);
        }
        return cost != null ? cost : new FlagSet(getContext().getDefaultFlags());
    }

    @Nonnull
    public final Config getContext() {
        return context;
    }

    /** Runs the core layouter (the tree layout) on the reduced graph. */
    protected void callCoreLayouter(@Nonnull Graph graph) {
        // doLayout relies on this running while the leftover edges are hidden and before the
        // removed edges are reinserted.
        notifyListener(graph);
    }

    public EdgeCollection<Node, Edge, NodeLabel, Label> createEdgeSequence(Graph graph) {
        // Delegates to LayoutUtils, passing this stage and the graph.
        return LayoutUtils.createEdgeCollection(this, graph);
    }
}
