package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout.graph.GraphNode;

/**
 * Ranking callback that adds no cost: penalty, weight, cost and bend are always 0, scale is 1.0
 * and count is 1, so only membership in the context counts.
 */
final class FixedCostFunction implements LayerRankingCallback {
    
    private RoutingContext context;
    
    @Override
    public final boolean isEnabled() {
        return true;
    }
    
    @Override
    public final void setContext(RoutingContext g) {
        context = g;
    }
    
    /**
     * Needs setContext first. Accepting and blocking use the same test, so every accepted node is
     * also blocked.
     */
    @Override
    public final boolean accepts(GraphNode n) {
        return context.contains(n);
    }
    
    @Override
    public final int getPenalty(GraphNode n) {
        return 0;
    }
    
    @Override
    public final int getWeight(GraphNode n) {
        return 0;
    }
    
    @Override
    public final boolean isBlocked(GraphNode n) {
        return context.contains(n);
    }
    
    @Override
    public final double getScale() {
        return 1.0;
    }
    
    @Override
    public final int getCount() {
        return 1;
    }
    
    @Override
    public final boolean isActive() {
        return true;
    }
    
    @Override
    public final void reset() {}

    @Override
    public final int getCost(GraphNode n) {
        return 0;
    }

    @Override
    public final int getBend(GraphNode n) {
        return 0;
    }
    
}
