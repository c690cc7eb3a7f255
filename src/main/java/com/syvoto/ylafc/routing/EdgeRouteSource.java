/*
 * Gives RoutingElement alternative method names: each default method forwards to one inherited
 * method, such as edges to getAddedEdges and lastNode to getSink, and adds no logic.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

interface EdgeRouteSource extends RoutingElement {
    default NodeList<Edge> edges() {
        return getAddedEdges();
    }

    default TypedIterable<Edge> edgeIterable() {
        return getPendingEdges();
    }

    default void attach(EdgeSequencer sequencer) {
        setNodeState(sequencer);
    }

    default void markEdges(ValueMap2<Edge, Boolean> marks) {
        setPrioritized(marks);
    }

    default Node firstNode() {
        return getSource();
    }

    default Node lastNode() {
        return getSink();
    }
}
