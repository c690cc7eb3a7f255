/*
 * Callback that applies one search step to a graph node, given the edge's layout data.
 */
package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

interface LayoutVisitor {
    void apply(PathStep step, EdgeLayoutData data, @Nonnull GraphNode node);
}
