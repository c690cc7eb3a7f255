/*
 * Holds a per-edge style function and, through setRouter, registers a Boolean edge map under the
 * route-edges key in the graph's data registry. An edge's value comes from a map already
 * registered under that key if one exists. Otherwise the edge is routed unless its style is
 * IGNORE. If the router returns its own map, that map replaces the registration. dispose needs
 * setRouter to have run first, since it runs the stored registration handle.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Holds the per-edge routing style and installs the Boolean edge filter under
 * ROUTE_EDGES_KEY. By default every edge is PATH.
 */
final class RouteStrategyHolder {
    private final Graph graph;
    /**
     * Handle from the latest mapValues call. It is run before being replaced and again in dispose.
     */
    private ReplacementMapper<Edge, Boolean> edgeFilter;
    private OrthogonalEdgeRouter2 router;
    private Strategy strategy;

    final Strategy getStrategy() {
        return this.strategy;
    }

    final void setStrategy(final Strategy value) {
        this.strategy = value;
    }

    RouteStrategyHolder(final Graph graph) {
        this.strategy = (e -> RoutingStyle3.PATH);
        this.graph = graph;
    }

    final OrthogonalEdgeRouter2 getRouter() {
        return this.router;
    }

    final void setRouter(final OrthogonalEdgeRouter2 rt) {
        final DefaultValueProperty<Boolean> prop = LayoutDefaults.ROUTE_EDGES_KEY;
        // Looked up before the new map is registered, so the function below reads the earlier map
        // rather than itself.
        final ValueMap2<Edge, Boolean> old = this.graph.getDataRegistry().lookup(prop);
        final ValueMap2<Edge, Boolean> vm = ValueMap2.fromFunction(e2 -> {
            if (old != null) {
                return old.get2(e2);
            }
            else {
                // Strategy is read each time the function runs, so setStrategy affects later
                // evaluations.
                return this.getStrategy().resolveType(e2) != RoutingStyle3.IGNORE;
            }
        }, (KeyValueSink<Edge, Boolean>)null);
        this.edgeFilter = this.graph.getDataRegistry().mapValues(Boolean.class, prop, vm);
        // With a null router, the router field keeps its previous value.
        if (rt != null) {
            this.router = rt;
            final ValueMap2<Edge, Boolean> om = this.router.routeEdges(this.graph, vm);
            // When the router returns a map, the first registration is run and the router's map is
            // registered instead. A null return keeps vm.
            if (om != null) {
                this.edgeFilter.run();
                this.edgeFilter = this.graph.getDataRegistry().mapValues(Boolean.class, prop, om);
            }
        }
    }

    final void dispose() {
        this.edgeFilter.run();
        if (this.router != null) {
            this.router.clearState(this.graph);
        }
    }

    interface Strategy
    {
        RoutingStyle3 resolveType(final Edge p0);
    }
}
