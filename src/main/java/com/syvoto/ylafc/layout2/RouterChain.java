/*
 * Runs routing steps as a chain: the list holds the steps in order, and apply links each step to
 * the one after it, gives the last step the outer context as its successor, then starts the first
 * step on the graph.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

final class RouterChain implements LayoutContext {
    private final List<RoutingStep> routers = new ArrayList<>();
    private final LayoutContext nextRouter;

    public RouterChain(RoutingStep router, LayoutContext next) {
        this.prepend(router);
        this.nextRouter = next;
    }

    /**
     * Inserts at index 0, so a step prepended later runs before the steps already held.
     */
    public final void prepend(RoutingStep router) {
        this.getRouters().add(0, router);
    }

    public final List<RoutingStep> getRouters() {
        return this.routers;
    }

    public final void append(RoutingStep router) {
        this.getRouters().add(router);
    }

    @Override
    public final void apply(@Nonnull Graph graph) {
        // link each step to its successor, the last one to the next router
        int idx = 0;
        while (idx < this.getRouters().size() - 1) {
            RoutingStep first = this.getRouter(idx);
            RoutingStep second = this.getRouter(idx + 1);
            first.setNext(second);
            idx++;
        }

        // Links are set again on every apply, so steps added since the last run are wired in.
        this.getRouter(this.getRouters().size() - 1).setNext(this.nextRouter);
        this.getRouter(0).apply(graph);
    }

    private RoutingStep getRouter(int index) {
        return this.getRouters().get(index);
    }
}
