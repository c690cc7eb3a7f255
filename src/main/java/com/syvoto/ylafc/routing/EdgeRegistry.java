/*
 * Wraps a BaseRouter created in the constructor and passes each call straight to it: registering a
 * graph or a LayoutContext sequence, unregistering a sequence, and reading its edge list as the
 * pending edges.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;

@Deprecated
@ApiMarker
public final class EdgeRegistry {

    BaseRouter store;
    
    public EdgeRegistry() {
        store = new BaseRouter();
    }

    public final boolean registerGraph(Graph graph) {
        return store.registerGraph(graph);
    }

    public final boolean registerSequence(LayoutContext context) {
        return store.registerSequence(context);
    }

    public final NodeList<Edge> getPendingEdges() {
        return store.getEdges();
    }

    public final boolean unregisterSequence(LayoutContext context) {
        return store.unregisterSequence(context);
    }
}
