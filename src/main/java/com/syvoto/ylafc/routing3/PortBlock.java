/*
 * Groups edges in a NodeList; getEdges returns that list itself, so changes made through it and
 * through addEdge, removeEdge and clearEdges all act on the same list, and toString reports its
 * current size.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

class PortBlock {

    private final NodeList<Edge> edges = new NodeList<>();


    public final NodeList<Edge> getEdges() {
        return this.edges;
    }

    public final void addEdge(Edge edge) {
        this.getEdges().append(edge);
    }

    public final void removeEdge(Edge edge) {
        this.getEdges().removeItem(edge);
    }

    public final void clearEdges() {
        this.getEdges().clear();
    }

    @Override
    public String toString() {
        return "PortBlock (" + this.getEdges().size() + " edges)";
    }
}
