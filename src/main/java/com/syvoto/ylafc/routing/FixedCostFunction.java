package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

/**
 * Ranking callback that adds no cost: the four per-node extents and offsets are always 0, the total
 * size is 1.0 and the layer count is 1, so only membership in the context counts.
 */
final class FixedCostFunction implements LayerRankingCallback {
    
    private RankingGraph context;
    
    @Override
    public final boolean isEnabled() {
        return true;
    }
    
    @Override
    public final void prepare(RankingGraph g) {
        context = g;
    }
    
    /**
     * Needs prepare first. Accepting and spacing use the same test, so every accepted node is
     * also spaced.
     */
    @Override
    public final boolean accepts(Node n) {
        return context.contains(n);
    }
    
    @Override
    public final int leftOf(Node n) {
        return 0;
    }
    
    @Override
    public final int rightOf(Node n) {
        return 0;
    }
    
    @Override
    public final boolean isSpaced(Node n) {
        return context.contains(n);
    }
    
    @Override
    public final double totalSize() {
        return 1.0;
    }
    
    @Override
    public final int layerCount() {
        return 1;
    }
    
    @Override
    public final boolean isFixed() {
        return true;
    }
    
    @Override
    public final void reset() {}

    @Override
    public final int topOffset(Node n) {
        return 0;
    }

    @Override
    public final int bottomOffset(Node n) {
        return 0;
    }
    
}
