package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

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
    public final boolean accepts(Node n) {
        return context.contains(n);
    }
    
    @Override
    public final int getPenalty(Node n) {
        return 0;
    }
    
    @Override
    public final int getWeight(Node n) {
        return 0;
    }
    
    @Override
    public final boolean isBlocked(Node n) {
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
    public final int getCost(Node n) {
        return 0;
    }

    @Override
    public final int getBend(Node n) {
        return 0;
    }
    
}
