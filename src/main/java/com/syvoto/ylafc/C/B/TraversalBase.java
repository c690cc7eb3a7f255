package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.Iterator;

/**
 * A view of a graph for the traversals of the orthogonal layout: its nodes, and per node its edges
 * (the same shape as routing.TraversalBase, whose members are not visible from this package).
 * Giving the view a graph calls init(), the hook in which subclasses prepare themselves.
 */
abstract class TraversalBase {
    Graph graph;

    TraversalBase() {
    }

    /**
     * init() runs here, before the field initialisers of a subclass.
     */
    TraversalBase(Graph graph) {
        this.graph = graph;
        this.init();
    }

    protected abstract void init();

    abstract Iterator<Edge> edgesOf(Node node);

    abstract Iterator<Node> nodes();
}
