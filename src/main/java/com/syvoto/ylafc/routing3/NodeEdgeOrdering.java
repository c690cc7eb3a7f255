package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Replacement graph for ordering edges at nodes when data-driven line and arrow
 * styles require this.
 */
final class NodeEdgeOrdering {
    /**
     * Port index given to edges at a chain's representative, and to every edge when there are no
     * chains.
     */
    private static final int NO_INDEX = 0;

    /** The original graph the chains are built from */
    private final Graph graph;

    /** Working graph holding the chain nodes of all nodes */
    private final Graph workingGraph;

    /**
     * For each node, a chain for the different data values The first node
     * represents the empty data value.
     */
    private final NodeChain[] chains;

    /** For each working graph edge index, the according original edge */
    private final Edge[] edgeMap;

    /** The indices to set in EdgeLayoutData Used for the target and source port index */
    private int[] indices;

    /** Buffer used when sorting nodes for their representative */
    private final Node[] nodeBuffer;

    /**
     * Create a new NodeEdgeOrdering.
     * 
     * @param chains
     *            see field documentation
     */
    private NodeEdgeOrdering(Graph graph, Graph workingGraph, NodeChain[] chains, Edge[] edgeMap) {
        this.graph = graph;
        this.workingGraph = workingGraph;
        this.chains = chains;
        this.edgeMap = edgeMap;

        // Without chains the working graph is the original graph and every port index stays
        // NO_INDEX, so only empty arrays are set up.
        if (chains != null) {
            // Set up indices array
            setIndices(new int[2 * getWorkingGraph().getEdges().size()]);
            assignIndices();

            // Sized to the largest follower count over all chains, so sortChainNodes can buffer
            // any chain's followers without reallocating.
            nodeBuffer = new Node[CollectionUtils.max(Adapters.asIterable(chains), element -> {
                return CollectionUtils.count(element.getFollowers());
            })];
        }
        else {
            setIndices(new int[0]);
            nodeBuffer = new Node[0];
        }
    }

    /**
     * Assign port indices for the nodes of all chains.
     */
    private void assignIndices() {
        for (Node v : graph.getNodes()) {
            NodeChain chain = chains[v.getIndex()];

            // Edges at the representative get index 0
            assignIndex(chain.getRepresentative(), NO_INDEX);

            // Followers are numbered from 1 in chain order, so 0 stays unique to the
            // representative.
            int index = 1;
            for (Node chainNode : chain.getFollowers()) {
                assignIndex(chainNode, index++);
            }
        }
    }

    /**
     * Graph this Ordering works on.
     */
    public final Graph getWorkingGraph() {
        return workingGraph;
    }

    /**
     * Get a node chain for a node.
     */
    public final NodeChain getChain(Node node) {
        return chains[node.getIndex()];
    }

    /**
     * Get the original edge for a working graph edge. Without chains, the
     * given edge is returned.
     */
    public final Edge mapEdge(Edge edge) {
        // Without chains the working graph is the original graph, so the edge already is the
        // original one.
        return hasChains() ? edgeMap[edge.getIndex()] : edge;
    }

    public final boolean hasChains() {
        return chains != null;
    }

    /**
     * Port indices for each source/target.
     */
    public final int[] getIndices() {
        return indices;
    }

    public final void setIndices(int[] indices) {
        this.indices = indices;
    }

    /** Same as {@link #getIndices()}: the state that a sequencer saves and restores. */
    public final int[] getState() {
        return getIndices();
    }

    /** Same as {@link #getSourceIndex(Edge)}. */
    public final int sourceRank(Edge edge) {
        return getSourceIndex(edge);
    }

    /** Same as {@link #getTargetIndex(Edge)}. */
    public final int targetRank(Edge edge) {
        return getTargetIndex(edge);
    }

    /**
     * Get index for a given edge, to be used as port index.
     */
    public final int getSourceIndex(Edge edge) {
        return hasChains() ? getIndices()[edge.getIndex()] : NO_INDEX;
    }

    /**
     * Get target index for a given edge.
     */
    public final int getTargetIndex(Edge edge) {
        // Target slots are offset by the working edge count, matching the layout set up in the
        // constructor.
        return hasChains() ? getIndices()[edge.getIndex() + getWorkingGraph().getEdges().size()]
                : NO_INDEX;
    }

    /**
     * Sort all chains for nodes.
     */
    public final void sortAll(final Iterable<NodeList<Node>> orderedNodes,
            final Comparator<Node> comparator) {
        if (!hasChains()) {
            return;
        }

        for (NodeList<Node> nodes : orderedNodes) {
            sortChainNodes(nodes, comparator);
        }
    }

    /**
     * Sort all chains for respective representative.
     */
    public final void sortChainNodes(final NodeList<Node> orderedNodes,
            final Comparator<Node> comparator) {
        if (!hasChains()) {
            return;
        }

        for (Node node : orderedNodes) {
            // For each chain, grab the follower nodes and sort them
            NodeChain chain = chains[node.getIndex()];
            // A chain holding only its representative has nothing to reorder, and its edges keep
            // index 0.
            if (!chain.hasMultipleNodes()) {
                continue;
            }

            int buffereddNodes = 0;
            for (Node chainNode : chain.getFollowers()) {
                nodeBuffer[buffereddNodes++] = chainNode;
            }
            // Only the followers are sorted; the representative is not in the buffer and keeps
            // index 0.
            Collections2.sort(nodeBuffer, 0, buffereddNodes, comparator);

            // Put nodes in ascending indices, in the altered order
            for (int i = 0; i < buffereddNodes; i++) {
                // Indices are reassigned 1..k in the sorted order, overwriting the numbering from
                // assignIndices.
                assignIndex(nodeBuffer[i], i + 1);
            }
        }
    }

    /**
     * Assign an index for all in/out edges of a node.
     */
    private void assignIndex(Node v, int n) {
        // Incoming edges end at this node, so their target slot is written; outgoing edges write
        // their source slot.
        for (Edge inEdge : v.getInEdges()) {
            getIndices()[inEdge.getIndex() + getWorkingGraph().getEdges().size()] = n;
        }

        for (Edge outEdge : v.getOutEdges()) {
            getIndices()[outEdge.getIndex()] = n;
        }
    }

    /**
     * Set the edge indices in the edge context.
     */
    public final void applyIndices(GraphItemContext context) {
        if (!hasChains()) {
            return;
        }

        for (Edge edge : graph.getEdges()) {
            EdgeLayoutData layoutData = context.getEdgeContext(edge);
            // Edges without layout data are left untouched.
            if (layoutData != null) {
                layoutData.setSourcePortIndex(getSourceIndex(edge));
                layoutData.setTargetPortIndex(getTargetIndex(edge));
            }
        }
    }

    /**
     * Create a new Ordering for a graph.
     * 
     * @return a simple ordering, if no node ordering is required.
     */
    public static NodeEdgeOrdering createOrdering(Graph graph, GraphItemContext context) {
        // Only a value or style provider on the graph can give edges differing data, so without
        // either a simple ordering is enough.
        if (graph.getProperties().get(LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY) == null
                && graph.getProperties().get(LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY) == null) {
            return createSimple(graph, context);
        }

        Graph workingGraph = new Graph(false);
        NodeChain[] chains = new NodeChain[graph.getNodes().size()];
        for (Node node : graph.getNodes()) {
            chains[node.getIndex()] = buildChain(node, workingGraph, context);
        }

        // Indexed by working edge index; assignEdge creates exactly one working edge per original
        // edge, so the array is full afterwards.
        Edge[] edgeMap = new Edge[graph.getEdges().size()];
        for (Edge edge : graph.getEdges()) {
            assignEdge(edge, workingGraph, context, chains, edgeMap);
        }

        return new NodeEdgeOrdering(graph, workingGraph, chains, edgeMap);
    }

    /**
     * Create a simple ordering where only the graph is held as its working
     * graph, and no nodes/edges can be ordered.
     */
    public static NodeEdgeOrdering createSimple(Graph graph, GraphItemContext context) {
        return new NodeEdgeOrdering(graph, graph, null, null);
    }

    /**
     * Build a node chain for a node.
     */
    private static NodeChain buildChain(Node node, Graph workingGraph, GraphItemContext context) {
        HashSet<Object> sourceValues = new HashSet<>();
        HashSet<Object> targetValues = new HashSet<>();

        // Values occurring at both in and out edges; each gets an extra chain node
        ArrayList<Object> sharedValues = new ArrayList<>();

        // Build empty chain, add only an empty node as representative
        NodeChain chain = new NodeChain(workingGraph.createNode((Node) null, (Rectangle) null));

        // Collect in-edge values
        for (Edge inEdge : node.getInEdges()) {
            EdgeLayoutData layoutData = context.getEdgeContext(inEdge);

            Object inMapping = layoutData.getTargetData();
            if (inMapping == null) {
                continue;
            }

            LabelSet targetArrow = layoutData.getTargetArrow();
            // Data behind a hidden or anchored arrow plays no part in ordering, so it gets no
            // chain entry.
            if (targetArrow != null && targetArrow.isFixed()) {
                continue;
            }

            sourceValues.add(inMapping);
        }

        // Collect out-edge values
        for (Edge outEdge : node.getOutEdges()) {
            EdgeLayoutData layoutData = context.getEdgeContext(outEdge);

            Object outMapping = layoutData.getSourceData();
            if (outMapping == null) {
                continue;
            }

            LabelSet sourceArrow = layoutData.getSourceArrow();
            if (sourceArrow != null && sourceArrow.isFixed()) {
                continue;
            }

            // A false result means the value was already seen at another out edge, so sharedValues
            // gets each value at most once.
            if (!targetValues.add(outMapping)) {
                // already encountered in another out edge
                continue;
            }

            // A value seen on both in and out edges gets its own chain node. Values seen on one
            // side only share the representative.
            if (sourceValues.contains(outMapping)) {
                sharedValues.add(outMapping);
            }
        }

        // Shared values get one extra node each
        for (Object sharedValue : sharedValues) {
            Node chainNode = workingGraph.createNode((Node) null, (Rectangle) null);
            chainNode.getLayout().setLocation(5.0, 5.0);
            chain.getKeyMap().put(sharedValue, chainNode);
            chain.getNodes().add(chainNode);
        }

        // In-only values map to the representative
        for (Object inOnly : sourceValues) {
            // Shared values already have their own node from the loop above.
            if (targetValues.contains(inOnly)) {
                // in output values too
                continue;
            }

            chain.getKeyMap().put(inOnly, chain.getRepresentative());
        }

        // Out-only values map to the representative
        for (Object outOnly : targetValues) {
            if (sourceValues.contains(outOnly)) {
                continue;
            }

            chain.getKeyMap().put(outOnly, chain.getRepresentative());
        }

        return chain;
    }

    /** Assign an edge to the right chain */
    private static void assignEdge(Edge edge, Graph workingGraph, GraphItemContext context,
            NodeChain[] chains, Edge[] edgeMap) {
        EdgeLayoutData layoutData = context.getEdgeContext(edge);

        Object sourceData = layoutData.getSourceData();
        LabelSet sourceArrow = layoutData.getSourceArrow();

        NodeChain sourceChain = chains[edge.getSource().getIndex()];
        // The same arrow test as in buildChain. buildChain collected the data of every edge whose
        // arrow passes this test, so the key map holds an entry for non-null data. Null data
        // yields the representative.
        Node sourceNode = ((sourceArrow != null) && sourceArrow.isFixed()) ? sourceChain.getRepresentative()
                        : sourceChain.getNodeFor(sourceData);

        Object targetData = layoutData.getTargetData();
        LabelSet targetArrow = layoutData.getTargetArrow();

        NodeChain targetChain = chains[edge.getTarget().getIndex()];
        Node targetNode = ((targetArrow != null) && targetArrow.isFixed()) ? targetChain.getRepresentative()
                        : targetChain.getNodeFor(targetData);

        // One working edge per original edge, joining the chain nodes picked for both ends.
        Edge workingEdge = workingGraph.createEdge(sourceNode, targetNode, (Edge) null, Side.AFTER,
                (Edge) null, Side.AFTER);
        // Lets mapEdge recover the original edge from the working edge's index.
        edgeMap[workingEdge.getIndex()] = edge;
    }

    /**
     * Brigde for a graph node.
     */
    static final class NodeChain {
        /** Nodes in this chain; contains always the representative node as the first item */
        private final ArrayList<Node> nodes;

        /** Map data objects to their brigde node */
        private final HashMap<Object, Node> nodeByKey;

        /**
         * Create a new chain, with the representative node.
         */
        NodeChain(Node representative) {
            nodes = new ArrayList<>();
            nodeByKey = new HashMap<>();

            // The representative is always the first element; getRepresentative and getFollowers
            // rely on that position.
            getNodes().add(representative);
        }

        /**
         * The representative node for a chain, the first node of the chain.
         */
        final Node getRepresentative() {
            return ListUtil.first(getNodes());
        }

        /**
         * All nodes.
         */
        final ArrayList<Node> getNodes() {
            return nodes;
        }

        /**
         * All nodes, but the representative.
         */
        final Iterable<Node> getFollowers() {
            // Yields the nodes after the representative in insertion order, which is the order
            // used for initial port indices.
            return CollectionUtils.skip(getNodes(), 1);
        }

        /** Same as {@link #getFollowers()}. */
        final Iterable<Node> getMembers() {
            return getFollowers();
        }

        /**
         * Whether any mapped nodes than just the representative exists.
         */
        final boolean hasMultipleNodes() {
            return getNodes().size() > 1;
        }

        /**
         * The key to node map.
         */
        final HashMap<Object, Node> getKeyMap() {
            return nodeByKey;
        }

        /**
         * Get brigde node for a data object.
         * 
         * @param data
         *            If null, the representative node is returned.
         */
        final Node getNodeFor(Object data) {
            // For non-null data not in the key map, the map lookup gives no node.
            return data == null ? getRepresentative() : getKeyMap().get(data);
        }

        /**
         * Get the source node of a graph edge.
         */
        final Node getSourceNode(Edge edge, GraphItemContext context) {
            return getNodeFor(context.getEdgeContext(edge).getSourceData());
        }

        /**
         * Get the target node for a graph edge.
         */
        final Node getTargetNode(Edge edge, GraphItemContext context) {
            return getNodeFor(context.getEdgeContext(edge).getTargetData());
        }
    }
}
