/*
 * Lays out a graph whose nodes form a nesting tree, by handing it to a preconfigured
 * LabelingLayouter and undoing its own changes afterwards. layoutGraph takes snapshots of nodes
 * and edges and sets up working per-edge segment-length and child-list maps. It then splits every
 * edge that runs between a node and one of its tree descendants into a two-edge chain through a
 * zero-size helper node. Settings from the setters, and from keys in the graph's data registry,
 * are passed on to the collaborating stages. After the layout it removes the helper nodes,
 * restores or removes registry entries, and clears all per-run fields.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout.GraphCleaner;
import com.syvoto.ylafc.layout2.LabelRestorer;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.LayerBlockLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutContext2;
import com.syvoto.ylafc.layout2.LayoutRunner;
import com.syvoto.ylafc.layout2.NodeEdgePruner;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing4.LabelConfig;
import com.syvoto.ylafc.routing4.LabelPlacementStage;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public class HierarchyLayouter implements LayoutContext {
    /**
     * Stage settings are stored here keyed by their class, and each getX accessor looks its stage
     * up by that class.
     */
    private final LayoutContext2 context = new LayoutContext2();
    /**
     * Set for one run only, because layoutGraph sets it back to null at the end. When it is null
     * at the start of a run, a tree is built from the graph.
     */
    private Bundles layerAssigner;
    private EmbeddingModel layering;
    /**
     * The MAX_DURATION default never meets the time-limit test in layoutGraph, so the four quality
     * options stay as configured.
     */
    private Duration minimumDuration = Durations.MAX_DURATION;
    private boolean integrated;
    private boolean fromSketch;
    private boolean orthogonal = true;
    private boolean recursiveEnabled;
    /**
     * Fallback segment lengths for every edge that has no entry in the graph's registered
     * segment-length map.
     */
    private SegmentLengths nodePlacer;
    private int layerDistance;
    private int nodeDistance = 1;
    private boolean compactEdges = true;
    private boolean recursiveRouting = true;
    /**
     * The graph and the two snapshot lists are set only while layoutGraph runs, and are null
     * before and after.
     */
    private com.syvoto.ylafc.graph.Graph graph;
    private NodeList<Edge> edgeLists;
    private NodeList<Node> nodeLists;

    /**
     * Constructs a HierarchyLayouter instance.
     */
    public HierarchyLayouter() {
        layerAssigner = null;
        // Default layer distance is 25, and it is passed to the labeling layouter as its spacing.
        setNodePlacer(new SegmentLengths());
        this.setLayerDistance(25);
        initialize();
    }

    private void initialize() {
        getContext().reset();
        setCoreEnabled(false);
        setLayerEnabled(false);

        // The edge routing config must be installed before setSelfLoopEnabled, which reads the
        // EdgeRoutingConfig entry back from the context and enables it.
        setEdgeRoutingConfig(new LayerBlockLayouter((LayoutContext) null));

        setSelfLoopEnabled(true);
    }

    @Nonnull
    public final LayoutContext2 getContext() {
        return context;
    }

    @Nonnull
    public final OrientedLayouter getLayoutStageMap() {
        return getContext().get(OrientedLayouter.class);
    }

    @Nonnull
    public final EdgeRoutingConfig getSelfLoopContext() {
        return getContext().get(EdgeRoutingConfig.class);
    }

    public final void setEdgeRoutingConfig(@Nonnull EdgeRoutingConfig value) {
        getContext().put(EdgeRoutingConfig.class, value);
    }

    @Nonnull
    public final LabelPlacementStage getPortAssignmentContext() {
        return getContext().get(LabelPlacementStage.class);
    }

    @Nonnull
    public final LabelConfig getLayerContext() {
        return getContext().get(LabelConfig.class);
    }

    @Nonnull
    public final PortConfig getEdgeRouterContext() {
        return getContext().get(PortConfig.class);
    }

    @Nonnull
    public final LayoutRunner getCoreContext() {
        return getContext().get(LayoutRunner.class);
    }

    @Nonnull
    public final NodeEdgePruner getNodeContext() {
        return getContext().get(NodeEdgePruner.class);
    }

    public final void setSelfLoopEnabled(boolean value) {
        getSelfLoopContext().setEnabled(value);
    }

    public final void setCoreEnabled(boolean value) {
        getCoreContext().setEnabled(value);
    }

    public final void setLayoutStageEnabled(boolean value) {
        getLayoutStageMap().setEnabled(value);
    }

    /**
     * Reports whether the LabelConfig stage is enabled. The constructor disables it through
     * setLayerEnabled(false).
     */
    public final boolean isDirected() {
        return getLayerContext().isEnabled();
    }

    public final void setLayerEnabled(boolean value) {
        getLayerContext().setEnabled(value);
    }

    public final void setPortAssignmentEnabled(boolean value) {
        getPortAssignmentContext().setEnabled(value);
    }

    public final void setEdgeRouterEnabled(boolean value) {
        getEdgeRouterContext().setEnabled(value);
    }

    public final void setNodeEnabled(boolean value) {
        getNodeContext().setEnabled(value);
    }

    @Nonnull
    public final Duration getMinimumDuration() {
        return minimumDuration;
    }

    public final void setMinimumDuration(@Nonnull Duration value) {
        minimumDuration = value;
    }

    public final boolean isIntegrated() {
        return integrated;
    }

    public final void setIntegrated(boolean integrated) {
        this.integrated = integrated;
    }

    public final boolean isFromSketch() {
        return fromSketch;
    }

    public final void setFromSketch(boolean fromSketch) {
        this.fromSketch = fromSketch;
    }

    public final boolean isOrthogonal() {
        return orthogonal;
    }

    public final void setOrthogonal(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    public final boolean isRecursiveEnabled() {
        return recursiveEnabled;
    }

    public final void setRecursiveEnabled(boolean recursiveEnabled) {
        this.recursiveEnabled = recursiveEnabled;
    }

    public final void setLayerAssigner(Bundles layerAssigner) {
        this.layerAssigner = layerAssigner;
    }

    public final SegmentLengths getNodePlacer() {
        return nodePlacer;
    }

    public final void setNodePlacer(SegmentLengths nodePlacer) {
        this.nodePlacer = nodePlacer;
    }

    public final int getLayerDistance() {
        return layerDistance;
    }

    public final void setLayerDistance(int layerDistance) {
        this.layerDistance = layerDistance;
    }

    public final int getNodeDistance() {
        return nodeDistance;
    }

    public final void setNodeDistance(int nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public final boolean isCompactEdges() {
        return compactEdges;
    }

    public final void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
    }

    public final boolean isRecursiveRouting() {
        return recursiveRouting;
    }

    public final void setRecursiveRouting(boolean recursiveRouting) {
        this.recursiveRouting = recursiveRouting;
    }

    @Override
    public final void apply(@Nonnull com.syvoto.ylafc.graph.Graph graph) {
        run(graph);
    }

    @Override
    public final void run(com.syvoto.ylafc.graph.Graph graph) {
        // Wraps layoutGraph in the context's phases, so the enabled stages run around the core
        // layout.
        LayoutContext2.bind(getContext().getPhases(), this::layoutGraph).run(graph);
    }

    protected final void layoutGraph(com.syvoto.ylafc.graph.Graph graph) {
        boolean DEBUG = Flags.DEBUG;
        this.graph = graph;

        boolean _edgeRouterMode = isCompactEdges();
        boolean _bendMode = isRecursiveRouting();
        boolean _routingStyle = isOrthogonal();
        boolean _bezierMode = isRecursiveEnabled();

        // && binds tighter than ||, so the options are switched off when a limit is set and it is
        // either non-zero, or zero on a graph of more than 1000 edges. For example, 5 s turns them
        // off, zero with 2000 edges turns them off, and zero with 500 edges keeps them.
        if (DurationUtils.isLess(getMinimumDuration(), Durations.MAX_DURATION)
                && (DurationUtils.durationNotEquals(getMinimumDuration(), Duration.ZERO)
                || this.graph.getEdges().size()
                > 1000 && DurationUtils.isLess(getMinimumDuration(), DurationUtils.fromSeconds(10.0)))) {
            _edgeRouterMode = false;
            _bendMode = false;
            _routingStyle = false;
            _bezierMode = false;
        }

        // The snapshots are taken before splitEdges runs, so they hold only the caller's nodes and
        // edges and none of the helper chain edges.
        edgeLists = new NodeList<>();
        nodeLists = new NodeList<>();

        nodeLists.addAll(this.graph.getNodes());
        edgeLists.addAll(this.graph.getEdges());

        // This is the caller's own segment map, possibly null. It is put back, or its key is
        // removed, once the layout is done.
        final ValueMap2<Edge, SegmentLengths> savedSegments = this.graph.getDataRegistry()
                .get(HierarchyKeys.SEGMENT_LENGTHS_KEY);

        final ValueMap2<Edge, SegmentLengths> segmentLengths = ValueMaps.forEdges(SegmentLengths.class,
                (SegmentLengths) null);
        final Iterator<Edge> edgeIterator = this.graph.getEdges().iterator();

        segmentLoop:
        {
            while (edgeIterator.hasNext()) {
                final Edge e = edgeIterator.next();
                // An edge without a saved entry gets the default node placer, so every edge in the
                // working map gets an entry unless the node placer was set to null.
                final SegmentLengths l = segmentsOf(e, savedSegments);

                if (DEBUG) {
                    break segmentLoop;
                }

                if (l != null) {
                    segmentLengths.put2(e, l.copy());
                }

                if (DEBUG) {
                    GraphElement.enabled = !GraphElement.enabled;
                    break;
                }
            }
            // The working map replaces the caller's map under the same key for the rest of the
            // run.
            this.graph.getDataRegistry().put(SegmentLengths.class, HierarchyKeys.SEGMENT_LENGTHS_KEY, segmentLengths);
        }

        final ValueMap2<Edge, ArrayList<ChildNode>> childLists = this.graph.createMap(ArrayList.class, null);
        // Child nodes supplied by the caller. When they are present, labels are restored after
        // layout and the labeling layouter runs in incremental mode.
        final ValueMap2<Edge, ChildNode[]> childNodes = this.graph.getDataRegistry().get(LayoutKeys.CHILD_NODES);
        LabelVisitor labelRestorer = null;

        outer:
        {
            if (childNodes != null) {
                labelRestorer = new LabelRestorer();
                labelRestorer.setGraph(this.graph);

                final Iterator<Edge> localEdgeIterator = graph.getEdges().iterator();
                while (localEdgeIterator.hasNext()) {
                    final Edge edge = localEdgeIterator.next();

                    ChildNode[] children = childNodes.get2(edge);

                    if (DEBUG) {
                        break outer;
                    }

                    if (children != null) {
                        ArrayList<ChildNode> list = CollectionUtils.toArrayList(Adapters.asIterable(children));
                        // The comparator's groups put source-only entries first, then source-port
                        // entries, then the rest. Collections.sort is stable, so entries within a
                        // group keep their order.
                        Collections.sort(list, new NodeOrderComparator());
                        childLists.put2(edge, list);
                    }

                    if (DEBUG) {
                        break;
                    }
                }
            }
            if (layerAssigner == null) {
                // Builds the tree from the graph only when no assigner was set before the run.
                layerAssigner = SpanningTreeBuilder.build(this.graph);
            }
        }

        // Optional minimum sizes for group nodes, read from the registry.
        ValueMap2<Node, SizeD> minSizes = this.graph.getDataRegistry().get(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);

        loop:
        {
            if (minSizes != null) {
                Iterator<Node> nodeIterator = this.graph.getNodes().iterator();

                while (nodeIterator.hasNext()) {
                    Node node = nodeIterator.next();

                    DefaultTreeNode treeNode = layerAssigner.getDataNode(node);

                    if (DEBUG) {
                        break loop;
                    }

                    // Only leaf, movable tree nodes are resized. A node is only grown, never
                    // shrunk: 30x20 with a provided 50x10 becomes 50x20.
                    if (treeNode != null && treeNode.isLeaf() && this.graph.isGroupNode(node)) {
                        SizeD sd = minSizes.get2(node);

                        if (sd != null) {
                            SizeD size = new SizeD(node.getSize().getWidth(), node.getSize().getHeight());

                            double h = Math.max(size.height, sd.height);
                            node.getSize().setSize(Math.max(size.width, sd.width), h);
                        }
                    }

                    if (DEBUG) {
                        break;
                    }
                }
            }

            // The embedding model is built after the resizing above, from the graph and the
            // assigner's tree.
            layering = new EmbeddingModel(this.graph, layerAssigner);
        }

        // mark all edges as seen.
        Iterator<Edge> seenEdges = layering.getGraph().getEdges().iterator();

        seenLoop:
        {
            while (seenEdges.hasNext()) {
                final Edge edge = seenEdges.next();
                layering.markSeen(edge);
                if (DEBUG) {
                    break seenLoop;
                }
            }

            // splitEdges runs after every current edge has been marked seen, so the chain edges it
            // creates are not marked.
            splitEdges(childLists, segmentLengths);
        }

        Iterator<?> newBundles = EdgeCollector.collect(layering.getGraph(), layering.getContext()).iterator();

        collectLoop:
        {
            while (newBundles.hasNext()) {
                final Edge edge = (Edge) newBundles.next();
                layering.markDone(edge);
                if (DEBUG) {
                    break collectLoop;
                }
            }

            // The collected edges are marked done first, then chains are assigned with the current
            // child lists and segment lengths.
            ChainAssigner.assign(layering, childLists, segmentLengths);
        }

        Bend2 bend;
        // The sketch helper exists only in from-sketch mode. When it is null, the labeling
        // layouter, subgraph observer and bend collector all receive null.
        bend = isFromSketch() ? new Bend2() : null;
        if (bend != null) {
            bend.setSegmentLengths(segmentLengths);
            bend.init(this.graph, CollectionUtils.unmodifiableView(edgeLists));
        }

        final LabelingLayouter labeling = new LabelingLayouter();
        labeling.setSequencer(bend);
        labeling.setSpacing(getLayerDistance());
        labeling.setDefaultLabelData(getNodePlacer());
        // The layouter runs with edge routing, orientation, graph stage, node labeler, port placer
        // and group placer switched off, and with its routes kept.
        labeling.setEdgeRoutingEnabled(false);
        labeling.setScaled(isIntegrated());
        labeling.setLabelCache(layering);
        labeling.setTimeLimit(getMinimumDuration());

        // Node distance is passed in as the subgraph layouter's algorithm value. The bend and
        // reroute flags are the effective values after the time-limit check.
        SubgraphLayouter subgraph = new SubgraphLayouter(layering, edgeLists);
        subgraph.setAlgorithm(getNodeDistance());
        subgraph.setObserver(bend);

        subgraph.setBendsEnabled(_bendMode);
        subgraph.setEdgeReroute(_edgeRouterMode);

        labeling.setSubgraphLayouter(subgraph);
        labeling.setOrientationEnabled(false);

        // Copies results back through the layering and the snapshot edge list, so only the
        // caller's edges are handled.
        labeling.setResultCopier(new EdgeCopyVisitor(layering, edgeLists));

        NodeCollectorLayout nc = new NodeCollectorLayout();
        // The effective recursive and orthogonal flags are passed on, which may differ from the
        // configured ones after the time-limit check.
        nc.setRecursiveEnabled(_bezierMode);
        nc.setOrthogonal(_routingStyle);
        nc.setLayerAssigner(layerAssigner);
        nc.setLayering(layering);
        labeling.setNodeCollector(nc);

        final BendCollector bendCollector = new BendCollector();
        bendCollector.setBends(bend);
        // The default priority of 5 exists only during this run and is removed after the layout.
        this.graph.getDataRegistry().setDefaultValue(Integer.class, PriorityKeys.DEFAULT_PRIORITY, Integer.valueOf(5));
        // Mode 2 is used when the effective orthogonal flag is set, and mode 3 otherwise.
        bendCollector.setMode(_routingStyle ? 2 : 3);
        labeling.setBendCollector(bendCollector);

        // Fixed-order and incremental modes depend only on whether the registry holds the
        // FIXED_ORDER and CHILD_NODES keys.
        labeling.setFixedOrder(this.graph.getDataRegistry().get(LayoutKeys.FIXED_ORDER) != null);
        labeling.setIncremental(this.graph.getDataRegistry().get(LayoutKeys.CHILD_NODES) != null);

        final EdgeOrder edgeOrder = new EdgeOrder(childLists);
        labeling.setEdgeOrder(edgeOrder);
        if (bend != null) {
            // In from-sketch mode the edge order also receives the sketch helper's nodes.
            edgeOrder.setNodes(bend.getNodes());
        }

        labeling.setNodeLabeler(null);
        labeling.setPortPlacer(null);
        labeling.setGroupPlacer(null);
        labeling.setKeepRoutes(true);
        labeling.setGraphEnabled(false);

        labeling.layout(this.graph);

        // Must run while layering still holds the hidden chains, before disposeMaps and the
        // fields are cleared.
        updateGraphLayers();

        // The embedding model's maps are released only after the helper nodes have been removed.
        layering.disposeMaps();
        new GraphCleaner().clean(this.graph);

        //reset segment length map
        if (savedSegments != null) {
            // Puts the caller's original segment map back in place of the working copy built for
            // this run.
            this.graph.getDataRegistry().put(SegmentLengths.class, HierarchyKeys.SEGMENT_LENGTHS_KEY, savedSegments);
            if (DEBUG) {
                this.graph.getDataRegistry().remove((TypedKey) HierarchyKeys.SEGMENT_LENGTHS_KEY);
            }
        } else {
            this.graph.getDataRegistry().remove((TypedKey) HierarchyKeys.SEGMENT_LENGTHS_KEY);
        }

        this.graph.getDataRegistry().remove((TypedKey) PriorityKeys.DEFAULT_PRIORITY);

        // The computed child map is released only when the caller supplied none.
        if (childNodes == null) {
            this.graph.disposeMap(childLists);
        }

        if (labelRestorer != null) {
            // Labels are restored only when the caller supplied child nodes.
            labelRestorer.restore(this.graph);
        }

        if (bend != null) {
            // The sketch helper applies its result before it reverts.
            bend.apply(this.graph);
            bend.revert(this.graph);
        }

        // Clearing the fields means a layer assigner set by the caller is used for this run only.
        layerAssigner = null;
        layering = null;
        this.graph = null;
        edgeLists = null;
        nodeLists = null;
    }

    /**
     * Removes the helper node of each split edge, found as the target of the first edge of its
     * hidden chain. Edges without a chain are left alone.
     */
    final void updateGraphLayers() {
        boolean DEBUG = Flags.DEBUG;

        for (Edge localEdge : graph.getEdges()) {
            final NodeList<Edge> list = layering.getHiddenChain(localEdge);

            if (list != null) {
                graph.removeNode(list.first().target());
            }

            if (DEBUG) {
                break;
            }
        }
    }

    //
    // Splits edges that connect a node with one of its descendants into a chain of two edges.
    //
    private void splitEdges(ValueMap2<Edge, ArrayList<ChildNode>> childLists,
            ValueMap2<Edge, SegmentLengths> segmentLengths) {
        boolean DEBUG = Flags.DEBUG;

        Edge edge;
        Node bend;
        Edge edge1;
        Edge edge2;
        // Walks the edge buffer from last to first. Chain edges created during the walk are not
        // visited again by it.
        Buffer b = graph.getEdgeBuffer();
        b.toLast();

        while (b.ok()) {
            edge = (Edge) b.current();

            // Self-loops are never split.
            if (edge.source() != edge.target()) {
                DataNode source = layerAssigner.getDataNode(edge.source());
                DataNode target = layerAssigner.getDataNode(edge.target());
                // The split is needed when the lowest common ancestor is one of the endpoints,
                // meaning one endpoint contains the other in the tree.
                DataNode lca = (DataNode) TreeAlgorithms.lowestCommonAncestor(source, target);

                inner:
                {
                    if (lca == source) {
                        DataNode current = (DataNode) source.getParent();
                        // The helper node has zero size and is registered with the assigner under
                        // the parent of the outer endpoint.
                        bend = graph.createNode((Node) null, (Rectangle) null);
                        bend.getSize().setSize(0.0, 0.0);
                        current.setData(layerAssigner.createNodeFor(current, bend));
                        edge1 = graph.createEdge(edge.source(), bend, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        edge2 = graph.createEdge(bend, edge.target(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

                        NodeList<Edge> hiddenChain = new NodeList<>();
                        hiddenChain.add(edge1);
                        hiddenChain.add(edge2);

                        // Child entries and segment lengths move to the chain before the chain is
                        // recorded and the original edge is removed, because both look up the
                        // original edge.
                        distributeChildren(edge, hiddenChain, childLists, false);
                        propagateSegments(edge, hiddenChain, segmentLengths);

                        layering.setHiddenChain(edge, hiddenChain);

                        graph.removeEdge(edge);

                        if (!DEBUG) {
                            // After a split with the source as ancestor, the target case is
                            // skipped.
                            break inner;
                        }
                    }

                    // The mirror case, where the source lies inside the target, builds the same
                    // two-edge chain.
                    if (lca == target) {
                        DataNode current = (DataNode) target.getParent();
                        bend = graph.createNode(0.0, 0.0);

                        current.setData(layerAssigner.createNodeFor(current, bend));
                        edge1 = graph.createEdge(edge.source(), bend, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        edge2 = graph.createEdge(bend, edge.target(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

                        NodeList<Edge> hiddenChain = new NodeList<Edge>();
                        hiddenChain.add(edge1);
                        hiddenChain.add(edge2);

                        distributeChildren(edge, hiddenChain, childLists, false);
                        propagateSegments(edge, hiddenChain, segmentLengths);

                        layering.setHiddenChain(edge, hiddenChain);
                        graph.removeEdge(edge);
                    }
                }
            }

            b.prev();
            if (DEBUG) {
                break;
            }
        }
    }

    //
    // Distributes the child entries of a split edge to the first and the last edge of its chain.
    private void distributeChildren(Edge edge, NodeList<Edge> hiddenChain,
            ValueMap2<Edge, ArrayList<ChildNode>> childLists, boolean reversed) {
        boolean DEBUG = Flags.DEBUG;

        // Edges without child entries keep the map unchanged for their chain.
        ArrayList<ChildNode> children = childLists.get2(edge);

        if (children == null || ListUtils.isEmpty(children)) {
            return;
        }

        ArrayList<ChildNode> sourceNodes = new ArrayList<ChildNode>();
        ArrayList<ChildNode> targetNodes = new ArrayList<ChildNode>();

        for (ChildNode cn : children) {
            LabelParameters l = cn.getParameters();
            if (DEBUG) {
                return;
            }

            outer:
            {
                if (reversed) {
                    if (l.allowsSourcePort() || l.allowsSource()) {
                        targetNodes.add(cn);
                        if (!DEBUG) {
                            break outer;
                        }
                    }

                    sourceNodes.add(cn);
                    if (!DEBUG) {
                        break outer;
                    }
                }

                // In the non-reversed case, an entry that allows neither source nor source port
                // goes to the last edge, and all others go to the first edge. For example, with
                // entries A(source), B(neither) and C(source port), A and C go to the first edge
                // and B to the last.
                if (!l.allowsSource() && !l.allowsSourcePort()) {
                    targetNodes.add(cn);
                    if (DEBUG) {
                        sourceNodes.add(cn);
                    }
                } else {
                    sourceNodes.add(cn);
                }
            }

            if (DEBUG) {
                break;
            }
        }

        // Both lists are stored even when one is empty, replacing any existing entry on the chain
        // edges.
        childLists.put2(hiddenChain.first(), sourceNodes);
        childLists.put2(hiddenChain.last(), targetNodes);
    }

    /**
     * Returns the saved entry for the edge if there is one, and the default node placer otherwise.
     */
    private SegmentLengths segmentsOf(Edge e, ValueMap2<Edge, SegmentLengths> savedSegments) {
        if (savedSegments != null && savedSegments.get2(e) != null) {
            return savedSegments.get2(e);
        }
        return getNodePlacer();
    }

    private void propagateSegments(Edge edge, NodeList<Edge> hiddenChain,
            final ValueMap2<Edge, SegmentLengths> segmentLengths) {
        boolean DEBUG = Flags.DEBUG;

        // Without an entry on the split edge, the chain edges keep whatever they already have.
        SegmentLengths l = segmentLengths.get2(edge);
        if (l == null) {
            return;
        }

        int i = 0;

        Iterator<Edge> edgeIterator = hiddenChain.iterator();

        while (edgeIterator.hasNext()) {
            Edge e = edgeIterator.next();

            SegmentLengths currentSegment = segmentLengths.get2(e);

            outer:
            {
                // An existing entry is only raised, never lowered. Its minimum segment takes the
                // larger value, the first chain edge also raises its first-segment minimum, and
                // the last edge raises its last-segment minimum.
                if (currentSegment != null) {
                    currentSegment.setMinSegment(Math.max(currentSegment.getMinSegment(), l.getMinSegment()));

                    if (i == 0) {
                        currentSegment.setMinFirstSegment(
                                Math.max(currentSegment.getMinFirstSegment(), l.getMinFirstSegment()));
                    }

                    if (i == hiddenChain.size() - 1) {
                        currentSegment.setMinLastSegment(
                                Math.max(currentSegment.getMinLastSegment(), l.getMinLastSegment()));
                    }

                    if (!DEBUG) {
                        break outer;
                    }
                }

                // A new entry copies the split edge's values, zeroing the first-segment minimum
                // except on the first edge and the last-segment minimum except on the last edge.
                // For example, first 10 and last 15 over two edges give edge1 (10, 0) and edge2
                // (0, 15).
                SegmentLengths segments = l.copy();

                if (i > 0) {
                    segments.setMinFirstSegment(0.0);
                }

                if (i < hiddenChain.size() - 1) {
                    segments.setMinLastSegment(0.0);
                }

                segmentLengths.put2(e, segments);
            }

            i++;

            if (DEBUG) {
                break;
            }
        }
    }

    /**
     * Orders child nodes only by their parameter group, so two entries in the same group compare
     * as equal.
     */
    final static class NodeOrderComparator implements Comparator<ChildNode> {
        private final static int GROUP_Q = 0;
        private final static int GROUP_S = 1;
        private final static int GROUP_NEITHER = 2;

        @Override
        public final int compare(ChildNode v1, ChildNode v2) {
            LabelParameters l1 = v1.getParameters();
            LabelParameters l2 = v2.getParameters();

            int group1 = groupOf(l1);
            int group2 = groupOf(l2);

            return group1 < group2 ? -1 : group1 > group2 ? +1 : 0;
        }

        private int groupOf(final LabelParameters l) {
            // Source port is tested first, so an entry that allows both lands in GROUP_S (1). An
            // entry with source only lands in GROUP_Q (0), and one with neither lands in
            // GROUP_NEITHER (2).
            return l.allowsSourcePort() ? GROUP_S : (l.allowsSource() || l.allowsSourcePort() ? GROUP_Q : GROUP_NEITHER);
        }
    }
}
