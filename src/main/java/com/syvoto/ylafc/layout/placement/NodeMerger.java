package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Merges the nodes that share parents, neighbors and chain root (moved out of
 * {@link SubtreeLayoutManager}, whose multi-parent layout stays out of the build, so that the tree
 * reduction stage can use it).
 */
final class NodeMerger {

    private NodeMerger() {
    }

    /**
     * Hides all but the first of each group of nodes that share their parents, neighbors and chain root.
     *
     * @param graph       graph that will be laid out
     * @param graphEditor the editor that hides the merged nodes
     * @param mergedNodes receives for every merged node the node that absorbed it, or {@code null}
     * @param layoutIndex chain index to use, or {@code null} to create one
     */
    static void mergeEquivalentNodes(Graph graph, GraphEditor graphEditor, ValueMap2<Node, Node> mergedNodes,
            ChainIndex layoutIndex) {
        final DefaultHashMap<SubtreeKey, NodeList<Node>> nodeToChildMap = new DefaultHashMap<SubtreeKey, NodeList<Node>>((Class) NodeList.class, null);
        // keys keeps first-seen order, so which node survives and the order of merging follow
        // graph order, not map iteration order.
        final ArrayList<SubtreeKey> keys = new ArrayList<>();
        ChainIndex index = layoutIndex != null ? layoutIndex : ChainIndex.create(graph);
        for (Node node : graph.nodes()) {
            // Only nodes with outgoing edges take part; leaves are never merged.
            if (node.outDegree() > 0) {
                Node chainRoot = index.getChainRoot(node);
                final SubtreeKey key = new SubtreeKey(node.parents(), node.neighbors(), chainRoot);

                NodeList<Node> list = nodeToChildMap.get(key);
                if (list == null) {
                    list = new NodeList<>();
                    keys.add(key);
                    nodeToChildMap.put(key, list);
                }
                list.add(node);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            NodeList<Node> children = nodeToChildMap.get(keys.get(i));
            if (children.size() > 1) {
                // The first node in graph order absorbs the rest and is mapped to itself.
                Node node = children.first();
                if (mergedNodes != null) {
                    mergedNodes.put2(node, node);
                }
                for (Node child : CollectionUtils.removeRange(children, 1)) {
                    if (mergedNodes != null) {
                        mergedNodes.put2(child, node);
                    }
                    graphEditor.removeNodeWithEdges(child);
                }
            }
        }
    }

    /** Same as {@link #mergeEquivalentNodes}. */
    static void collapseGroups(Graph graph, GraphEditor graphEditor, ValueMap2<Node, Node> mergedNodes,
            ChainIndex layoutIndex) {
        mergeEquivalentNodes(graph, graphEditor, mergedNodes, layoutIndex);
    }

    /**
     * Identifies equivalent nodes by parents, neighbors and chain root. Both lists are sorted by
     * getIndex, so parents {B, A} and {A, B} give equal keys and equal hashes regardless of edge
     * order.
     */
    static class SubtreeKey {
        private final ArrayList<Node> sourceNodes;
        private final ArrayList<Node> targetNodes;
        private final Node root;

        SubtreeKey(Iterable<Node> sources, Iterable<Node> targets, Node root) {
            this.root = root;
            sourceNodes = ListUtils2.toList(sources);
            Collections2.sort(sourceNodes, (a, b) -> Comparators.compareInts(a.getIndex(), b.getIndex()));
            targetNodes = ListUtils2.toList(targets);
            Collections2.sort(targetNodes, (a, b) -> Comparators.compareInts(a.getIndex(), b.getIndex()));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SubtreeKey key = (SubtreeKey) o;
            if (root != null ? !root.equals(key.root) : key.root != null) {
                return false;
            }
            if (!ListUtils2.listsEqual(sourceNodes, key.sourceNodes)) {
                return false;
            }
            if (!ListUtils2.listsEqual(targetNodes, key.targetNodes)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the sizes, the root and the elements in sorted order, matching what equals
            // compares.
            int hash = Objects.hash(sourceNodes.size(), targetNodes.size(), root);
            for (Node child : sourceNodes) {
                hash = hash*37 + child.hashCode();
            }
            for (Node child : targetNodes) {
                hash = hash*37 + child.hashCode();
            }
            return hash;
        }
    }
}
