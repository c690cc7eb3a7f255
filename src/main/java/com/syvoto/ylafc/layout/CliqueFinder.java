/*
 * Finds groups of at least minSize nodes that form cliques, using a greedy scan over the graph.
 * buildGroups first rejects graphs too small to hold such a group, then hides parallel edges and
 * nodes whose degree is too low through a GraphEditor. For each key from distinctKeys it
 * optionally selects a subgraph and visits nodes from highest to lowest degree. A node becomes a
 * group either with all its unmarked neighbors or with all but one of them. Every member is then
 * marked, so that within one key a node joins at most one group. The editor restores all hidden
 * elements before the groups are returned.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Finds groups of nodes that form cliques of at least
 * {@link #getMinSize() minSize} nodes.
 */
class CliqueFinder extends CompactionBase {
    /** Smallest number of nodes in a reported group. */
    private int minSize = 4;

    public final int getMinSize() {
        return minSize;
    }

    public final void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    @Override
    List<NodeEdgeGroups> buildGroups(Graph graph) {
        boolean abort = Intersections.abortFlag;
        List<NodeEdgeGroups> groups = new ArrayList<NodeEdgeGroups>();
        // analysis preconditions
        int minGroupSize = getMinSize();
        // A clique of k nodes has k(k-1)/2 edges, so with the default minSize of 4 a group needs
        // at least 6 edges.
        int minGroupEdgeCount = minGroupSize * (minGroupSize - 1) / 2;
        if (graph.nodes().size() < getMinSize() || graph.edges().size() < minGroupEdgeCount)
            return groups;
        GraphEditor editor = new GraphEditor(graph);
        forEachFlagged(graph, editor);
        Clustering.pruneParallelEdges(graph, editor, false);
        // hide nodes whose degree is too small for them to be part of a group
        int threshold = getMinSize() - 1;
        // A node in a clique of minSize nodes has at least minSize-1 neighbors, so nodes below
        // that degree are hidden before the search. This also shrinks later neighbor lists.
        for (Node v : graph.nodes()) {
            if (v.degree() < threshold)
                editor.hideNode(v, true);
            if (abort)
                break;
        }
        List<?> subGraphKeys = distinctKeys(graph);
        LabelIndex subgraphs = null;
        // A LabelIndex is built only when there are two or more keys. With a single key the whole
        // graph is searched without any selection.
        if (subGraphKeys.size() > 1) {
            Cache objectCache = graph.getRegistry().getMap(ClusterFactory.objectKey);
            subgraphs = new LabelIndex<>(graph, objectCache);
        }
        for (Object category : subGraphKeys) {
            if (abort)
                break;
            if (subgraphs != null)
                subgraphs.select(category);
            NodeList<Node> orderedNodes = CollectionUtils2.collect(Node.class, graph.nodes());
            // highest degree first
            orderedNodes.sort((v, w) -> -Comparators.compareInts(v.degree(), w.degree()));
            // A fresh mark map is created for each key, so marks from one selection do not carry
            // into the next.
            Cache<Node, Boolean> mark = ValueMaps.forNodes(Boolean.class, Boolean.valueOf(false));
            for (Node node : orderedNodes) {
                boolean marked = mark.get(node).booleanValue();
                if (abort)
                    break;
                if (marked && !abort)
                    continue;
                NodeList<Node> filterNeighbors = unmarkedNeighbors(node, mark);
                int readFilterCount = filterNeighbors.size();
                // With fewer than minSize-1 unmarked neighbors, the node and its neighbors cannot
                // reach minSize nodes.
                if (readFilterCount < threshold && !abort)
                    continue;
                int expectedMinEdges = readFilterCount * (readFilterCount - 1) / 2;
                // Passing null ignores no node, so every edge among the neighbors is counted once,
                // from its source's out-edges.
                int internalEdgeCount = countInternalEdges(filterNeighbors, null);
                // Equality means every pair of the r neighbors is adjacent. For example, r = 3
                // needs 3 edges, and with the seed node that makes a group of 4.
                if (expectedMinEdges == internalEdgeCount) {
                    // the node and all its unmarked neighbors form a clique
                    NodeList<Node> nodes = new NodeList<Node>(node);
                    nodes.appendAll(filterNeighbors);
                    groups.add(new NodeEdgeGroups(nodes));
                    markAll(nodes, mark);
                    if (!abort)
                        continue;
                }
                // There must be at least minSize neighbors, so that dropping one still leaves a
                // group of at least minSize nodes.
                if (readFilterCount >= getMinSize()) {
                    // This is the edge count of a clique on r-1 neighbors, for example 10 when r =
                    // 6. Only counts at or above it go on to the per-neighbor test.
                    int minGroupEdges = (readFilterCount - 1) * (readFilterCount - 2) / 2;
                    if (internalEdgeCount >= minGroupEdges) {
                        // look for a single neighbor whose removal leaves a clique
                        for (final Buffer b = filterNeighbors.cursor(); b.ok(); b.next()) {
                            // Excluding the current neighbor drops every edge touching it, both
                            // its out-edges and edges that target it. The result is the edge count
                            // among the other r-1 neighbors.
                            internalEdgeCount = countInternalEdges(filterNeighbors, (Node) b.current());
                            if (abort)
                                break;
                            // A match means the remaining r-1 neighbors are pairwise adjacent.
                            // With r = 5 that is 6 edges, giving a group of 5 with the seed.
                            if (internalEdgeCount == minGroupEdges) {
                                // Removing the cursor's neighbor here is followed by a break, so
                                // the list is not walked further after the change.
                                filterNeighbors.removeAt(b);
                                NodeList<Node> nodes = new NodeList<Node>(node);
                                nodes.appendAll(filterNeighbors);
                                groups.add(new NodeEdgeGroups(nodes));
                                markAll(nodes, mark);
                                if (!abort)
                                    break;
                            }
                            if (abort)
                                break;
                        }
                    }
                }
                if (abort)
                    break;
            }
        }
        if (subgraphs != null)
            subgraphs.clearSelection();
        // Undoes the hiding done above, so the caller's graph is left with its hidden nodes and
        // edges restored.
        editor.restoreAll();
        return groups;
    }

    private static void markAll(NodeList<Node> nodes, Cache<Node, Boolean> flags) {
        boolean abort = Intersections.abortFlag;
        for (Node node : nodes) {
            flags.put(node, Boolean.valueOf(true));
            if (abort)
                break;
        }
    }

    private static NodeList<Node> unmarkedNeighbors(Node node, Cache<Node, Boolean> tags) {
        boolean abort = Intersections.abortFlag;
        NodeList<Node> nodes = new NodeList<Node>();
        for (Node neighbor : node.neighbors()) {
            if (!tags.get(neighbor).booleanValue())
                nodes.add(neighbor);
            if (abort)
                break;
        }
        return nodes;
    }

    /**
     * Counts edges whose source and target both lie in nodes, skipping every edge incident to
     * ignored.
     */
    private static int countInternalEdges(NodeList<Node> nodes, Node ignored) {
        boolean abort = Intersections.abortFlag;
        int internalCount = 0;
        HashSet<Node> internalNodes = CollectionUtils.toHashSet(nodes);
        internalNodes.remove(ignored);
        for (Node u : nodes) {
            boolean continueIgnored = u.equals(ignored);
            if (abort)
                return continueIgnored ? 1 : 0;
            if (!continueIgnored)
                for (Edge e : u.outEdges()) {
                    if (internalNodes.contains(e.target()))
                        internalCount++;
                    if (abort)
                        break;
                }
            if (abort)
                break;
        }
        return internalCount;
    }
}
