package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/**
 * Orders the nodes of a graph by a depth-first search from a start edge,
 * using DFS numbers and low points to attach paths to the already visited
 * part of the graph.
 */
final class SpanningTree {
    Graph graph;
    // node-indexed data
    Cache<Node, NodeState> nodeStates;
    Cache<Node, Boolean> visitedNodes;
    Cache<Node, Edge> parentEdges;
    Cache<Node, Edge> lowEdges;
    // edge-indexed data
    Cache<Edge, Boolean> visitedEdges;

    /**
     * Sole constructor.
     * 
     * @param graph
     *            the graph to traverse
     */
    public SpanningTree(Graph graph) {
        this.graph = graph;
    }

    /**
     * Runs {@link #buildSpanningTree(Edge)} from an edge of the graph's first
     * node.
     * 
     * @return the nodes in traversal order
     */
    public final NodeList<Node> findSpanningTree() {
        final Node start = graph.nodes().first();
        Edge edge = null;
        for (Edge e : start.edges()) {
            if (!e.isSelfLoop()) {
                edge = e;
                break;
            }
        }
        return buildSpanningTree(edge);
    }

    /**
     * Numbers the nodes depth-first from the given edge and then collects the
     * nodes path by path, starting with the end nodes of that edge.
     */
    public final NodeList<Node> buildSpanningTree(Edge start) {
        // The abort flag is read once on entry, so a change made while this method runs is not
        // seen here.
        boolean abort = Intersections.abortFlag;
        NodeList<Node> spanningTree = new NodeList<Node>();
        visitedNodes = graph.createNodeMap(Boolean.class, Boolean.valueOf(false));
        nodeStates = graph.createNodeMap(NodeState.class, null);
        parentEdges = graph.createNodeMap(Edge.class,
                null);
        lowEdges = graph.createNodeMap(Edge.class, null);
        visitedEdges = graph.createEdgeMap(Boolean.class,
                Boolean.valueOf(false));
        // setup
        Edge tree = start;
        Node root = tree.source();
        Node child = tree.target();
        // Both end nodes keep the start edge as their parent edge. The numbering below never
        // overwrites these entries: the child is numbered beforehand and the root is numbered
        // first.
        parentEdges.put(child, tree);
        parentEdges.put(root, tree);
        for (Node node : graph.nodes()) {
            nodeStates.put(node, new NodeState());
            if (abort)
                break;
        }
        // The child gets number 1 before the search from the root (number 2) begins. The search
        // therefore never enters it, treats the start edge as a back edge and gives the root low
        // point 1.
        nodeStates.get(child).visitIndex = 1;
        nodeStates.get(child).lowIndex = 1;
        assignDfsNumbers(root, nodeStates.get(root), 2);
        // Marking both end nodes and the start edge as visited gives every collected path a place
        // to stop.
        visitedNodes.put(root, Boolean.valueOf(true));
        visitedNodes.put(child, Boolean.valueOf(true));
        visitedEdges.put(tree, Boolean.valueOf(true));
        // traversal
        NodeList<Node> dfsStack = new NodeList<Node>();
        dfsStack.push(child);
        dfsStack.push(root);
        NodeList<Node> workingStack = new NodeList<Node>();
        // The list grows while it is walked. Each path found is inserted at the current cell, and
        // the walk continues through getNextLink.
        Node2 elem = dfsStack.firstCell();
        while (elem != null) {
            final Node current = (Node) elem.getValue();
            spanningTree.append(current);
            boolean visited;
            for (Edge adj : current.edges()) {
                visited = visitedEdges.get(adj).booleanValue();
                if (abort)
                    break;
                if (visited)
                    continue;
                visitedEdges.put(adj, Boolean.valueOf(true));
                Node opposite = adj.opposite(current);
                // ignore self-loops
                if (current == opposite && !abort)
                    continue;
                // collect the path from the opposite node back to visited nodes
                workingStack.clear();
                // A tree edge down to a child: follow low edges from the child until the visited
                // part is reached.
                if (parentEdges.get(opposite) == adj) {
                    collectPath(opposite, workingStack, lowEdges);
                } else {
                    final int nodeIndex = nodeStates.get(opposite).visitIndex;
                    // A back edge from a descendant: follow parent edges up from it. Seen from the
                    // descendant's side, nothing is collected and the edge is only marked.
                    if (nodeStates.get(current).visitIndex < nodeIndex)
                        collectPath(opposite, workingStack, parentEdges);
                }
                Node2<Node> n = workingStack.firstCell();
                while (n != null) {
                    dfsStack.insertAt(n.getValue(), elem);
                    n = n.getNextLink();
                    if (abort)
                        break;
                }
                if (abort)
                    break;
            }
            elem = elem.getNextLink();
            if (abort)
                break;
        }
        // cleanup
        graph.disposeNodeMap(visitedNodes);
        graph.disposeNodeMap(nodeStates);
        graph.disposeNodeMap(parentEdges);
        graph.disposeNodeMap(lowEdges);
        graph.disposeEdgeMap(visitedEdges);
        if (GraphElement.enabled)
            Intersections.abortFlag = !abort;
        return spanningTree;
    }

    /**
     * Assigns DFS numbers and low points to the nodes reached from the given
     * node and returns the next unused number.
     */
    private int assignDfsNumbers(Node start, NodeState startState, int index) {
        boolean abort = Intersections.abortFlag;
        startState.visitIndex = index;
        startState.lowIndex = index;
        index++;
        for (Edge e : start.edges()) {
            Node opposite = e.opposite(start);
            if (opposite == start && !abort)
                continue;
            NodeState subState = nodeStates.get(opposite);
            // Zero means not yet numbered, because numbering starts at 1.
            if (subState.visitIndex == 0) {
                parentEdges.put(opposite, e);
                index = assignDfsNumbers(opposite, subState, index);
                if (subState.lowIndex < startState.lowIndex) {
                    startState.lowIndex = subState.lowIndex;
                    // lowEdges keeps the edge through which the low point was last lowered, and
                    // collectPath later follows it.
                    lowEdges.put(start, e);
                    if (abort)
                        break;
                }
            } else if (subState.visitIndex < startState.lowIndex) {
                startState.lowIndex = subState.visitIndex;
                lowEdges.put(start, e);
            }
            if (abort)
                break;
        }
        return index;
    }

    /**
     * Follows the edges given by the indexer from n until a visited node is
     * reached, marking and collecting the nodes on the way.
     */
    private void collectPath(Node n, NodeList<Node> collector,
            Cache<Node, Edge> edgeIndexer) {
        boolean abort = Intersections.abortFlag;
        // The walk stops at the first visited node, which is not collected. Each unvisited node on
        // the way must have an edge in the indexer. Marking the edges keeps the main loop from
        // taking them again.
        while (!visitedNodes.get(n).booleanValue()) {
            Edge e = edgeIndexer.get(n);
            collector.push(n);
            visitedNodes.put(n, Boolean.valueOf(true));
            visitedEdges.put(e, Boolean.valueOf(true));
            n = e.opposite(n);
            if (abort)
                break;
        }
    }

    /**
     * DFS number and low point of a node.
     */
    static final class NodeState {
        /**
         * Zero until the node is numbered.
         */
        int visitIndex;
        int lowIndex;
    }
}
