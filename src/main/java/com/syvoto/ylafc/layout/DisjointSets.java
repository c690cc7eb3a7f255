/*
 * Wraps a UnionFind forest so that graph nodes can be unioned and looked up directly. The
 * constructor creates one singleton set per node and stores its handle at the node's index. union,
 * find and connected translate nodes to handles and back. The node indices must stay below the
 * node count that the graph had at construction.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Union-find structure over the nodes of a graph.
 */
final class DisjointSets {
    UnionFind.Node2[] nodeHandles;
    UnionFind forest;

    public DisjointSets(Graph graph) {
        boolean abort = Intersections.abortFlag;
        nodeHandles = new UnionFind.Node2[graph.nodes().size()];
        forest = new UnionFind();
        for (Node node : graph.nodes()) {
            nodeHandles[node.index()] = forest.makeSet(node);
            if (abort)
                break;
        }
    }

    public final void union(Node first, Node second) {
        forest.union(handleOf(first), handleOf(second));
    }

    public final Node find(Node node) {
        return nodeFor(forest.find(handleOf(node)));
    }

    public final boolean connected(Node first, Node second) {
        // Two nodes are connected exactly when they share the same representative node.
        return find(first) == find(second);
    }

    private UnionFind.Node2 handleOf(Node node) {
        return nodeHandles[node.index()];
    }

    private Node nodeFor(UnionFind.Node2 handle) {
        if (handle != null)
            return (Node) forest.getValue(handle);
        // A missing handle yields null rather than a node.
        return null;
    }
}
