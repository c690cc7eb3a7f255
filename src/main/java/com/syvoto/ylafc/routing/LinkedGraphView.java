package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.Iterator;

/**
 * The plain traversal view of a graph: its nodes in graph order and, per node, its edges (outgoing
 * then incoming). Subclasses may reorder the nodes ({@link #nodeIterator()}) and prepare
 * themselves when the view is given its graph ({@link #prepare()}).
 */
class LinkedGraphView extends TraversalBase {

    LinkedGraphView() {
    }

    LinkedGraphView(Graph graph) {
        super(graph);
    }

    /** Runs when the view is given its graph; the plain view needs no preparation. */
    @Override
    protected final void init() {
        prepare();
    }

    /**
     * Hook called when the view is given its graph, before the field initialisers of a subclass.
     */
    protected void prepare() {
    }

    @Override
    Iterator<Edge> edgesOf(Node node) {
        return node.edges().iterator();
    }

    /** Same as {@link #nodeIterator()}. */
    @Override
    final Iterator<Node> nodes() {
        return nodeIterator();
    }

    /** The nodes of the graph in graph order. */
    Iterator<Node> nodeIterator() {
        return graph.nodes().iterator();
    }
}
