package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ObjectStack;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Graph connectivity helpers: grouping of nodes into connected and strongly connected components, grouping of edges
 * into biconnected components, and reachability queries.
 */
@Deprecated
@ApiMarker
public final class BiconnectedComponents {

    private BiconnectedComponents() {
    }

    /**
     * Assigns all nodes in <code>graph</code> an incremental component id (based on connectivity of nodes, ignoring
     * edge direction) and creates a list of nodes for each id.
     * 
     * @param componentIds optional value map that will contain for every node the respective component id of it's group.
     * If <code>null</code> the component ids of nodes are only accessible through the node grouping.
     * @return array of node groups, indexed by component id. Contains only non-empty groups.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Node>[] nodeComponents(@Nonnull final Graph graph,
            @Nullable final ValueMap2<Node, Integer> componentIds) {
        // The abort flag is read once on entry; setting it later does not stop these loops.
        boolean aborted = Intersections.abortFlag;
        // Every node is first reset to -1. labelComponent treats -1 as unlabeled, so any earlier
        // content of componentIds is overwritten.
        ValueMap2<Node, Integer> indices = componentIds != null ? componentIds
                : ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));
        for (final Node node : graph.getNodes()) {
            indices.put(node, -1);

            if (aborted) {
                break;
            }
        }
        // After the loop, counter equals the number of components, and each id has at least its
        // root node. Example: edges a-b and an isolated node c give a and b id 0, c id 1, and two
        // groups.
        int counter = 0;
        ObjectStack<Node> unprocessed = new ObjectStack<Node>(Node.class, graph.getNodes().size());
        for (final Node node : graph.getNodes()) {
            if (indices.get(node) == -1) {
                labelComponent(node, unprocessed, indices, counter++);
            }

            if (aborted) {
                break;
            }
        }

        return groupNodesByIndex(graph, indices, counter);
    }

    /**
     * Connects the connected components of <code>graph</code> one after another: the first node of each component is
     * connected to the last node of the following component.
     * 
     * @param graph target graph to connect.
     * @return the created edges.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> chainComponents(@Nonnull final Graph graph) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Edge> newEdges = new NodeList<Edge>();
        // compute connected node groups
        NodeList<Node>[] nodeComponents = nodeComponents(graph, null);

        // connect groups
        for (int i = 0; i < nodeComponents.length - 1; i++) {
            Edge newEdge = graph.createEdge(nodeComponents[i].first(), nodeComponents[i + 1].last(), null,
                    Side.AFTER, null, Side.AFTER);
            if (aborted) {
                return newEdges;
            }

            newEdges.add(newEdge);
            if (aborted) {
                break;
            }
        }
        return newEdges;
    }

    /**
     * Moves the nodes in <tt>graph</tt> into separate groups according to their respective component indices.
     * 
     * @param graph input graph data structure.
     * @param nodeIds maps nodes to their respective component indices.
     * @param componentCount the total number of component indices in <tt>nodeIds</tt>.
     * @return an array of node lists partitioning all nodes of <tt>graph</tt>.
     */
    @Nonnull
    private static NodeList<Node>[] groupNodesByIndex(@Nonnull final Graph graph,
            @Nonnull final ValueMap2<Node, Integer> nodeIds, final int componentCount) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Node>[] componentNodes = new NodeList[componentCount];
        for (int i = 0; i < componentCount; i++) {
            componentNodes[i] = new NodeList<Node>();

            if (aborted) {
                break;
            }
        }
        for (final Node node : graph.getNodes()) {
            if (aborted) {
                return componentNodes;
            }
            // Every node must carry an id in [0, componentCount); a remaining -1 would index
            // outside the array.
            componentNodes[nodeIds.get(node).intValue()].addNode(node);

            if (aborted) {
                break;
            }
        }
        return componentNodes;
    }

    /**
     * Checks whether <code>graph</code> is empty or consists of a single connected component.
     * Connectivity is understood ignoring edge direction.
     * @param graph graph to analyze
     * @return <code>true</code> if the graph has at most one connected component
     */
    @Deprecated
    @ApiMarker
    public static boolean isBiconnected(@Nonnull Graph graph) {
        if (graph.isEmpty()) {
            return true;
        }
        // A connected graph with n nodes needs at least n-1 edges. For example, 4 nodes with 2
        // edges are rejected without a search.
        if (graph.getEdges().size() < graph.getNodes().size() - 1) {
            // not enough edges
            return false;
        }
        // compute connected node groups
        NodeList[] nodeGroups = nodeComponents(graph,
                ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0)));
        return nodeGroups.length <= 1;
    }

    /**
     * Labels all nodes connected to <code>node</code> (ignoring edge direction) that are still mapped to
     * <code>-1</code> in <code>componentNodes</code> with <code>sequenceNumber</code>.
     * 
     * @param node root component node.
     * @param unseen work stack of nodes whose neighbors have not been labeled yet.
     * @param sequenceNumber component node identifier.
     */
    private static void labelComponent(Node node, ObjectStack<Node> unseen,
            ValueMap2<Node, Integer> componentNodes, int sequenceNumber) {
        boolean aborted = Intersections.abortFlag;
        // Nodes are labeled when pushed, not when popped, so each node enters the stack at most
        // once and a stack sized to the node count suffices.
        unseen.push(node);
        componentNodes.put(node, sequenceNumber);
        while (!unseen.isEmpty()) {
            node = unseen.pop();
            Edge edge = node.firstOutEdge();
            while (edge != null) {
                Node opposite = edge.target();
                if (componentNodes.get(opposite) == -1) {
                    componentNodes.put(opposite, sequenceNumber);
                    unseen.push(opposite);
                }
                edge = edge.nextOutEdge();
            }
            // Incoming edges are followed as well, so edge direction is ignored.
            edge = node.firstInEdge();
            while (edge != null) {
                Node opposite = edge.source();
                if (componentNodes.get(opposite) == -1) {
                    componentNodes.put(opposite, sequenceNumber);
                    unseen.push(opposite);
                }
                edge = edge.nextInEdge();
            }
            if (aborted) {
                break;
            }
        }
    }

    /**
     * Assigns all edges an incremental component id (based on biconnectivity of edges). Marked edges and self-loops
     * are mapped to <code>-1</code>.
     *
     * @param componentId optional value map that will contain for every edge the respective component id of it's group.
     *                    If <code>null</code> the component ids of edges are only accessible through the edge grouping.
     * @param visitedMap optional value map that is set to <code>true</code> for nodes separating components.
     * @return array of edge groups, indexed by biconnected group id. Contains only non-empty groups.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge>[] splitEdgesByComponent(@Nonnull final Graph graph,
                                                         @Nullable ValueMap2<Edge, Integer> componentId, @Nullable ValueMap2<Node, Boolean> visitedMap) {
        // The default maps are sized by edge and node count and indexed like the graph's edges and
        // nodes.
        if (componentId == null) {
            componentId = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[graph.getEdges().size()], 0));
        }

        if (visitedMap == null) {
            visitedMap = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.getNodes().size()], false));
        }
        EdgeDfs traverser = new EdgeDfs(componentId, visitedMap);
        traverser.traverse(graph);
        // traverser.counter is the number of biconnected components found, so the buckets are
        // indexed 0 to counter-1.
        return bucketEdges(graph, componentId, traverser.counter);
    }

    /**
     * Creates array of edge groups, one per component index. Edges with a negative component index are skipped.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge>[] bucketEdges(@Nonnull final Graph graph, @Nonnull final ValueMap2<Edge, Integer> componentId, int componentCount) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Edge>[] componentEdges = new NodeList[componentCount];
        for (int i = 0; i < componentCount; i++) {
            componentEdges[i] = new NodeList<Edge>();

            if (aborted) {
                break;
            }
        }
        for (final Edge edge : graph.getEdges()) {
            int idx = componentId.get(edge);
            // Marked edges and self-loops carry -1 and are left out. Any other index must be below
            // componentCount.
            if (idx > -1) {
                componentEdges[idx].add(edge);
            }

            if (aborted) {
                break;
            }
        }
        return componentEdges;
    }

    /**
     * Splits the edges of <code>graph</code> into biconnected components, picks one end node per component and
     * connects these nodes one after another with new edges.
     * 
     * @param graph
     *            target graph to connect.
     * @return the created edges.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> connectEdges(@Nonnull final Graph graph) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Edge> newEdges = new NodeList<Edge>();

        ValueMap2<Node, Boolean> visitedMap = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.getNodes().size()], false));
        ValueMap2<Edge, Integer> componentId = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[graph.getEdges().size()], 0));
        NodeList<Edge>[] edges = splitEdgesByComponent(graph, componentId, visitedMap);
        edges = bucketEdges(graph, componentId, edges.length);
        // With at most one component, nothing is connected and the result is empty.
        if (edges.length > 1) {
            // collect one end node per component
            NodeList<Node> potentialEnds = new NodeList<Node>();

            for (int i = 0; i < edges.length; ++i) {
                Node referenceNode = null;
                NodeList<Edge> edgesI = edges[i];
                // A one-edge component is used only if one of its ends is a chain end, the source
                // being checked first.
                if (edgesI.size() == 1) {
                    // special case: single edge component
                    Edge edge = edgesI.first();
                    // make sure the edge is not part of a larger chain
                    if (isChainEnd(edge.source(), true)) {
                        referenceNode = edge.source();
                    } else if (isChainEnd(edge.target(), false)) {
                        referenceNode = edge.target();
                    }
                } else {
                    for (Edge n : edgesI) {
                        // visitedMap holds the cut vertices found by EdgeDfs. A component
                        // qualifies only if all its edges touch at most one distinct cut vertex. A
                        // second, different one clears referenceNode, and that component adds no
                        // end.
                        boolean opSource = visitedMap.get(n.source());
                        if (aborted) {
                            break;
                        }
                        if (opSource) {
                            if (referenceNode == null) {
                                referenceNode = n.source();
                            }
                            if (referenceNode != n.source()) {
                                referenceNode = null;
                                break;
                            }
                        }
                        if (visitedMap.get(n.target())) {
                            if (referenceNode == null) {
                                referenceNode = n.target();
                            }
                            if (referenceNode != n.target()) {
                                referenceNode = null;
                                break;
                            }
                        }

                        if (aborted) {
                            break;
                        }
                    }
                    // Takes the end of the first edge that is not the cut vertex, or the edge's
                    // source if the edge does not touch it.
                    if (referenceNode != null) {
                        Edge edge = edgesI.first();
                        referenceNode = edge.source() == referenceNode ? edge.target() : edge.source();
                    }
                }
                if (referenceNode != null) {
                    potentialEnds.add(referenceNode);
                }

                if (aborted) {
                    break;
                }
            }

            // Links the collected ends in order, so k ends give k-1 new edges.
            Node lastReferenceNode = potentialEnds.size != 0 ? potentialEnds.removeFirst() : null;
            while (potentialEnds.size != 0) {
                Node node = potentialEnds.removeFirst();
                Edge newEdge = graph.createEdge(lastReferenceNode, node, null, Side.AFTER, null, Side.AFTER);
                if (aborted) {
                    return newEdges;
                }
                newEdges.append(newEdge);
                lastReferenceNode = node;

                if (aborted) {
                    break;
                }
            }
        }
        return newEdges;
    }

    /**
     * Checks whether <code>n</code> ends a chain: it has degree one, or it has exactly one more incoming (for
     * <code>asInput</code>) or outgoing edge than the opposite direction and all those edges are marked.
     */
    private static boolean isChainEnd(Node n, boolean asInput) {
        boolean aborted = Intersections.abortFlag;
        // A degree-one node is a chain end whatever asInput says.
        if (n.getDegree() == 1) {
            return true;
        } else {
            if (asInput) {
                // For asInput, exactly one more incoming than outgoing edge is required and every
                // incoming edge must be marked. Otherwise the outgoing case below is never tried.
                if ((n.getInDegree() - n.getOutDegree()) != 1) {
                    return false;
                }
                Edge in = n.firstInEdge();
                while (in != null) {
                    boolean marked = in.isMarked();
                    if (aborted) {
                        return marked;
                    }
                    if (!marked) {
                        return false;
                    }
                    in = in.nextInEdge();
                    if (aborted) {
                        break;
                    }
                }

                if (!aborted) {
                    return true;
                }
            }
            // The outgoing case is reached only for asInput false: one more outgoing edge and all
            // outgoing edges marked.
            if ((n.getOutDegree() - n.getInDegree()) == 1) {
                Edge out = n.firstOutEdge();
                while (out != null) {
                    boolean marked = out.isMarked();
                    if (aborted) {
                        return marked;
                    }
                    if (!marked) {
                        return false;
                    }
                    out = out.nextOutEdge();
                    if (aborted) {
                        break;
                    }
                }
                return true;
            }
            return false;
        }
    }

    static class EdgeDfs extends Traverser {

        int[] lowNumbers;
        int[] dfsNumbers;
        ObjectStack<Edge> edgeStack;
        ValueMap2<Edge, Integer> edgeIndex;
        ValueMap2<Node, Boolean> visitedNodes;
        boolean rootChildFlag;
        int counter;

        EdgeDfs(ValueMap2<Edge, Integer> edgeIndex, ValueMap2<Node, Boolean> visitedMap) {
            this.visitedNodes = visitedMap;
            this.edgeIndex = edgeIndex;
            rootChildFlag = false;
        }

        @Override
        public void traverse(Graph graph) {
            // Both arrays are indexed by Node.getIndex(), so node indices must lie below the node
            // count.
            lowNumbers = new int[graph.getNodes().size()];
            dfsNumbers = new int[graph.getNodes().size()];
            edgeStack = new ObjectStack<Edge>(Edge.class, graph.getEdges().size());
            super.traverse(graph);
        }

        @Override
        protected void onNodeEntered(Node node, int dfsNumber) {
            // Low and DFS numbers start equal; they are lowered only while the node's edges are
            // handled.
            dfsNumbers[node.getIndex()] = lowNumbers[node.getIndex()] = dfsNumber;
        }

        @Override
        protected void onEdgeChecked(Edge edge, Node node, boolean leavingNode) {
            edgeStack.push(edge);
            if (!leavingNode) {
                // Marked edges and self-loops are dropped from the edge stack at once and mapped to
                // -1, so they belong to no group and bucketEdges skips them.
                if (edge.isMarked() || edge.isSelfLoop()) {
                    edgeIndex.put(edge, -1);
                    edgeStack.pop();
                    if (!Intersections.abortFlag) {
                        return;
                    }
                }
                Node opposite = edge.opposite(node);
                // An edge to an already numbered node lowers the low number of the opposite node
                // to the DFS number of node.
                lowNumbers[opposite.getIndex()] = Math.min(lowNumbers[opposite.getIndex()],
                        dfsNumbers[node.getIndex()]);
            }
        }

        @Override
        protected void onNodeStarted(Node rootNode) {
            rootChildFlag = false;
        }

        @Override
        protected void onEdgeAdded(Edge edge, Node node) {
            boolean aborted = Intersections.abortFlag;
            Node opposite = edge.opposite(node);
            // curNode's subtree cannot reach above opposite except through opposite, so the edges
            // pushed since edge, including edge itself, form one biconnected component and all get
            // the current counter.
            if (lowNumbers[node.getIndex()] >= dfsNumbers[opposite.getIndex()]) {
                do {
                    if (edgeStack.peek() == edge) {
                        edgeIndex.put(edgeStack.pop(), counter);
                        counter++;
                        break;
                    } else {
                        edgeIndex.put(edgeStack.pop(), counter);
                    }
                    if (aborted) {
                        break;
                    }
                } while (true);
                // An empty edge stack means opposite is the DFS root. The root separates
                // components only when it has a second such child, so the first one only sets
                // rootChildFlag.
                if (edgeStack.isEmpty()) {
                    // the DFS root separates components only from its second child on
                    if (rootChildFlag) {
                        visitedNodes.put(opposite, true);
                    }
                    rootChildFlag = true;
                } else {
                    // A non-root node that closes a component is a cut vertex; connectEdges reads
                    // these true values.
                    visitedNodes.put(opposite, true);
                }
            }
            // Propagates the child's low number to its parent once the child's edge has been
            // handled.
            lowNumbers[opposite.getIndex()] = Math.min(lowNumbers[opposite.getIndex()],
                    lowNumbers[node.getIndex()]);
        }
    }

    /**
     * Creates array of node groups. Each group is a node collection of a strongly connected component, following
     * outgoing edges.
     * @param graph graph to analyze
     * @param componentIds optional value map that maps to a node's component index. This map will be filled (if not
     *           <code>null</code>) by this method.
     * @return graph connectivity structure
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Node>[] groupNodesByComponent(@Nonnull final Graph graph,
                                                         @Nullable ValueMap2<Node, Integer> componentIds) {
        boolean aborted = Intersections.abortFlag;
        if (componentIds == null) {
            componentIds = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));
        }
        for (final Node node : graph.getNodes()) {
            // assignComponentIds overwrites these -1 values with component ids 0 to
            // componentCount-1.
            componentIds.put(node, -1);

            if (aborted) {
                break;
            }
        }

        final int componentCount = assignComponentIds(graph, componentIds);
        return groupNodesByIndex(graph, componentIds, componentCount);
    }

    /**
     * Checks whether <code>graph</code> has at most one strongly connected component.
     * @param graph graph to analyze
     * @return <code>true</code> if there is at most one node group
     */
    @Deprecated
    @ApiMarker
    public static boolean isSingleGroup(@Nonnull Graph graph) {
        // compute connected node groups
        NodeList[] nodeGroups = groupNodesByComponent(graph,
                ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0)));
        return nodeGroups.length <= 1;
    }

    /**
     * Assigns every node in <code>graph</code> the incremental id of its strongly connected component, using an
     * iterative path-based depth-first search over outgoing edges.
     * 
     * @param componentIds
     *            value map that will contain for every node the respective component id of it's group.
     * @return the number of components.
     */
    private static int assignComponentIds(final Graph graph, final ValueMap2<Node, Integer> componentIds) {
        boolean aborted = Intersections.abortFlag;

        boolean[] isOnStack = new boolean[graph.getNodes().size()];
        boolean[] stackCandidates = new boolean[graph.getNodes().size()];
        int[] dfsNumbers = new int[graph.getNodes().size()];
        // Remembers, per node, the last outgoing edge already followed, so that the iterative
        // search resumes with the next edge after returning from a child.
        Edge[] edges = new Edge[graph.getNodes().size()];
        // Path-based strongly connected components: sccStack is the explicit DFS call stack, stack
        // holds visited nodes not yet given an id, and candidateStack holds the nodes that may
        // still be roots of a component. Example a→b→c→a: a, b and c get DFS numbers 1, 2 and 3;
        // the edge c→a pops candidates c and b; leaving a then pops c, b and a from stack, and all
        // three get id 0.
        ObjectStack sccStack = new ObjectStack(Node.class, graph.getNodes().size());
        ObjectStack candidateStack = new ObjectStack(Node.class, graph.getNodes().size());
        ObjectStack stack = new ObjectStack(Node.class, graph.getNodes().size());
        // DFS numbers start at 1 because 0 in dfsNumbers means the node is not yet visited.
        int sccNumber = 1;
        int sccCount = 0;
        for (final Node node : graph.getNodes()) {
            int nodeIndex = node.getIndex();
            int dfsNumber = dfsNumbers[nodeIndex];
            if (aborted) {
                return dfsNumber;
            }
            if (dfsNumber == 0) {
                // node new
                dfsNumbers[nodeIndex] = sccNumber;
                sccNumber++;
                sccStack.push(node);
                isOnStack[nodeIndex] = true;
                candidateStack.push(node);
                stack.push(node);
                stackCandidates[nodeIndex] = true;
                while (!sccStack.isEmpty()) {
                    Node curNode = (Node) sccStack.peek();
                    int curNodeIndex = curNode.getIndex();
                    Edge edge = edges[curNodeIndex];
                    if (edge == null) {
                        edge = edges[curNodeIndex] = curNode.firstOutEdge();
                    } else {
                        edge = edges[curNodeIndex] = edge.nextOutEdge();
                    }
                    if (edge != null) {
                        Node neighborNode = edge.target();
                        int neighborIndex = neighborNode.getIndex();
                        if (dfsNumbers[neighborIndex] == 0) {
                            dfsNumbers[neighborIndex] = sccNumber;
                            sccNumber++;
                            sccStack.push(neighborNode);
                            isOnStack[neighborIndex] = true;
                            stack.push(neighborNode);
                            stackCandidates[neighborIndex] = true;
                            candidateStack.push(neighborNode);
                        } else if ((isOnStack[neighborIndex]
                                && dfsNumbers[neighborIndex] <= dfsNumbers[curNodeIndex])
                                || (!isOnStack[neighborIndex]
                                        && dfsNumbers[neighborIndex] < dfsNumbers[curNodeIndex]
                                        && stackCandidates[neighborIndex])) {
                            // merge: drop candidate roots discovered after the neighbor
                            while (dfsNumbers[neighborIndex] < dfsNumbers[((Node) candidateStack
                                    .peek()).getIndex()]) {
                                candidateStack.pop();
                            }
                        }
                    } else {
                        // all outgoing edges handled, leave the node
                        curNode = (Node) sccStack.pop();
                        curNodeIndex = curNode.getIndex();
                        // Only the DFS-stack flag is cleared here; stackCandidates stays true
                        // until the node gets its component id.
                        isOnStack[curNodeIndex] = false;
                        // curNode is the root of a component only if no later edge merged it away;
                        // then every node on stack with a DFS number at least curNode's forms that
                        // component.
                        if (curNode == candidateStack.peek()) {
                            candidateStack.pop();
                            while (!stack.isEmpty()) {
                                int sccNumber1 = dfsNumbers[curNodeIndex];
                                int sccNumber2 = dfsNumbers[((Node) stack.peek()).getIndex()];
                                if (sccNumber1 > sccNumber2) {
                                    break;
                                }
                                Node x = (Node) stack.pop();
                                stackCandidates[x.getIndex()] = false;
                                componentIds.put(x, sccCount);
                                if (aborted) {
                                    break;
                                }
                            }
                            // A component gets its id only after every component reachable from it
                            // has one, so ids follow reverse topological order.
                            sccCount++;
                        }
                    }
                    if (aborted) {
                        break;
                    }
                }
            }
            if (aborted) {
                break;
            }
        }
        return sccCount;
    }

    /** The connected components (see {@link #nodeComponents(Graph, ValueMap2)}). */
    @Nonnull
    public static NodeList<Node>[] compute(@Nonnull final Graph graph,
                                           @Nullable final ValueMap2<Node, Integer> componentIds) {
        return nodeComponents(graph, componentIds);
    }

    /** The edges grouped by biconnected component (see {@link #splitEdgesByComponent}). */
    @Nonnull
    public static NodeList<Edge>[] compute(@Nonnull final Graph graph,
                                           @Nullable final ValueMap2<Edge, Integer> componentIds,
                                           @Nullable final ValueMap2<Node, Boolean> cutNodes) {
        return splitEdgesByComponent(graph, componentIds, cutNodes);
    }

    /** Same as {@link #nodeComponents(Graph, ValueMap2)}. */
    @Nonnull
    public static NodeList<Node>[] findComponents(@Nonnull final Graph graph,
                                                  @Nullable final ValueMap2<Node, Integer> componentIds) {
        return nodeComponents(graph, componentIds);
    }

    /** Whether the graph has at most one connected component. */
    public static boolean isConnected(@Nonnull final Graph graph) {
        return nodeComponents(graph, null).length <= 1;
    }

    /** Same as {@link #chainComponents(Graph)}: joins the components with new edges. */
    @Nonnull
    public static NodeList<Edge> makeConnected(@Nonnull final Graph graph) {
        return chainComponents(graph);
    }

    /**
     * Gives every node the id of its strongly connected component (ids follow reverse topological
     * order) and returns the number of components.
     */
    public static int biconnectedComponents(@Nonnull final Graph graph,
                                            @Nonnull final ValueMap2<Node, Integer> componentIds) {
        for (final Node node : graph.getNodes()) {
            componentIds.put2(node, -1);
        }
        return assignComponentIds(graph, componentIds);
    }

    /** Same as {@link #biconnectedComponents(Graph, ValueMap2)}. */
    public static int chainComponents(@Nonnull final Graph graph,
                                      @Nonnull final ValueMap2<Node, Integer> componentIds) {
        return biconnectedComponents(graph, componentIds);
    }

    @Deprecated
    @ApiMarker
    public static int countBiconnected(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> levelMap) {
        return LayerAssigner.computeLevels(graph, levelMap);
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Node> getComponentNodes(@Nonnull Graph graph, int level) {
        return LayerAssigner.findUnassignedNodes(graph, level);
    }

    @Deprecated
    @ApiMarker
    public static boolean hasSingleComponent(@Nonnull Graph graph) {
      // A graph without edges gives no buckets and counts as a single component; marked edges are
      // not counted.
      NodeList<Edge>[] buckets = splitEdgesByComponent(graph, ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[graph.getEdges().size()], 0)), null);
      return buckets.length <= 1;
    }

    @Deprecated
    @ApiMarker
    public static NodeList<Node> collectReachable(Graph graph, Iterable<Node> source, int maxSteps, int direction) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Node> reachableNodes = new NodeList<Node>();

        ValueMap2<Node, Boolean> visited = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.getNodes().size()], false));
        ArrayList<Node> sourceNodes = CollectionUtils.toArrayList(source);
        if (graph.isEmpty() || sourceNodes.size() <= 0) {
            return reachableNodes;
        }

        NodeList<Node> nextRoots = new NodeList<Node>();
        for (Node root : sourceNodes) {
            // Sources are marked visited before expansion, so they are never added to the result,
            // even when reachable from another source.
            visited.put(root, true);
            nextRoots.addNode(root);

            if (aborted) {
                return reachableNodes;
            }
            if (aborted) {
                break;
            }
        }
        boolean last = true;
        // Runs maxSteps + 1 rounds, and the first round only expands the sources. Example:
        // maxSteps 2 returns nodes at distance 1 and 2; maxSteps 0 or less returns nothing.
        while (nextRoots.size != 0 && maxSteps-- >= 0) {
            NodeList<Node> roots = nextRoots;
            nextRoots = new NodeList<Node>();
            for (Node root : roots) {
                // direction > 0 follows outgoing edges only, direction < 0 incoming edges only,
                // and 0 follows both.
                if (direction >= 0) {
                    Edge outEdge = root.firstOutEdge();
                    while (outEdge != null) {
                        Node target = outEdge.target();
                        boolean visitedFlag = visited.get(target);
                        if (aborted) {
                            break;
                        }
                        if (!visitedFlag) {
                            visited.put(target, true);
                            nextRoots.addNode(target);
                        }

                        outEdge = outEdge.nextOutEdge();
                        if (aborted) {
                            break;
                        }
                    }
                }
                if (direction > 0) {
                    continue;
                }
                Edge inEdge = root.firstInEdge();
                while (inEdge != null) {
                    Node predecessor = inEdge.source();
                    boolean visitedFlag = visited.get(predecessor);
                    if (aborted) {
                        break;
                    }
                    if (!visitedFlag) {
                        visited.put(predecessor, true);
                        nextRoots.addNode(predecessor);
                    }

                    inEdge = inEdge.nextInEdge();
                    if (aborted) {
                        break;
                    }
                }

                if (aborted) {
                    break;
                }
            }
            // the source nodes themselves are not part of the result
            if (last) {
                last = false;
                if (aborted) {
                    reachableNodes.addAll(roots);
                }
            } else {
                reachableNodes.addAll(roots);
            }

            if (aborted) {
                return reachableNodes;
            }
        }

        return reachableNodes;
    }

    /**
     * Marks all nodes reachable from <code>root</code>, following incoming edges if <code>preds</code> is set and
     * outgoing edges otherwise. Edges mapped to <code>true</code> in <code>onPath</code> are not followed.
     */
    @Deprecated
    @ApiMarker
    public static ValueMap2<Node, Boolean> reachableFrom(Graph graph, Node root, boolean preds,
            @Nullable ValueMap2<Edge, Boolean> onPath) {
        boolean aborted = Intersections.abortFlag;
        NodeList<Node> queue = new NodeList<Node>();
        queue.append(root);
        ValueMap2<Node, Boolean> reached = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.getNodes().size()], false));
        for (final Node node : graph.getNodes()) {
            reached.put(node, false);

            if (aborted) {
                break;
            }
        }
        // The root is always reported as reached, even without edges.
        reached.put(root, true);
        while (queue.size != 0) {
            Node current = queue.removeFirst();
            for (Edge edge : preds ? current.getInEdges() : current.getOutEdges()) {
                // If onPath is given, it must hold a value for every edge followed here; edges
                // mapped to true are not crossed.
                if (onPath == null || !onPath.get(edge).booleanValue()) {
                    Node opposite = edge.opposite(current);
                    if (!reached.get(opposite)) {
                        reached.put(opposite, true);
                        queue.append(opposite);
                    }
                }

                if (aborted) {
                    break;
                }
            }
            if (aborted) {
                break;
            }
        }
        return reached;
    }
}
