/*
 * Contract for applying a computed layout to a graph using its item context.
 */
package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Graph;

public interface LayoutApplier {
    public void apply(@Nonnull Graph graph, @Nonnull GraphItemContext context);
}
