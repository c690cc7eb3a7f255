package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Cost callback for {@link GraphItemContext}s.
 */
public interface ItemCallback {

    /**
     * Sets up calculation.
     *
     * @param graph     The graph
     * @param ctx       the routing context
     */
    void initialize(@Nonnull Graph graph, @Nonnull GraphItemContext ctx);

    /**
     * Computes a cost.
     *
     * @param graph     The graph
     * @param node      The current layer
     * @param ctx       the routing context
     * @param source    The source node
     * @param target    The current node
     * @return double    The cost
     */
    double computeCost(@Nonnull Graph graph, @Nonnull Layer node, @Nonnull GraphItemContext ctx, @Nullable Node source, @Nullable Node target);

    /**
     * Finishes calculation.
     *
     * @param graph     The graph
     * @param ctx       the routing context
     */
    void finish(@Nonnull Graph graph, @Nonnull GraphItemContext ctx);

}
