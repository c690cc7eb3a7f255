package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;

/**
 * Visitor interface for item context.
 * Implementors of this interface are assumed to do something with a {@link GraphItemContext}
 *
 */
public interface ItemVisitor {

    /**
     * Visits the {@link GraphItemContext}.
     *
     * @param g    The graph to which the context is attached
     * @param ctx  the context to be visited
     */
    void visitItem(@Nonnull Graph g, @Nonnull GraphItemContext ctx);

    /**
     * Visits the {@link GraphItemContext}.
     *
     * @param g    The graph to which the context is attached
     * @param ctx  the context to be visited
     * @param callback optional cost callback
     */
    void visitItemWithCallback(@Nonnull Graph g, @Nonnull GraphItemContext ctx, @Nullable ItemCallback callback);

}
