package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Routing element that gives its edges both as a list and as a typed iterable.
 */
interface EdgeRouteSource extends RoutingElement {
    NodeList<Edge> edges();

    TypedIterable<Edge> edgeIterable();

    void attach(EdgeSequencer sequencer);

    void markEdges(ValueMap2<Edge, Boolean> marks);

    Node firstNode();

    Node lastNode();
}
