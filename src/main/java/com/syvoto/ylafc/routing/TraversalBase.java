/*
 * Abstract base that holds the graph to traverse and leaves node and edge iteration to subclasses;
 * setGraph stores the graph before calling init, so init can already read it.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import java.util.Iterator;

abstract class TraversalBase {
    Graph graph;

    TraversalBase() {
    }

    TraversalBase(Graph graph) {
        // init runs from this constructor, before any subclass field initializers have run.
        this.setGraph(graph);
    }

    final void setGraph(Graph graph) {
        this.graph = graph;
        this.init();
    }

    protected abstract void init();

    abstract Iterator<Edge> edgesOf(Node node);

    abstract Iterator<Node> nodes();
}
