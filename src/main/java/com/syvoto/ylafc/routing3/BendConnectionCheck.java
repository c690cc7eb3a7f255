/*
 * Answers whether an edge, at its source or target end, has an arrow setting that is fixed or
 * straight. It returns false whenever the check is switched off, the context is null or the
 * context holds no layout data for the edge; the flag starts enabled, and isFixed gives the same
 * answer as hasBendAt.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.LabelSet;

final class BendConnectionCheck
{
    private boolean enabled = true;

    final boolean isEnabled() {
        return enabled;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean hasBendAt(Edge edge, GraphItemContext context, boolean isSourceEnd) {
        if (!isEnabled()) {
            return false;
        }

        EdgeLayoutData edgeInfo = (context != null) ? context.getEdgeContext(edge) : null;
        if (null == edgeInfo) {
            return false;
        }

        EdgeLayoutData edgeData = context.requireEdgeContext(edge);
        LabelSet portSetup = isSourceEnd ? edgeData.getSourceArrow() : edgeData.getTargetArrow();
        // A missing arrow setting at the chosen end counts as neither fixed nor straight.
        return portSetup != null && (portSetup.isFixed() || portSetup.isStraight());
    }

    /** Same as {@link #hasBendAt(Edge, GraphItemContext, boolean)}: the port at that end is fixed. */
    public final boolean isFixed(Edge edge, GraphItemContext context, boolean isSourceEnd) {
        return hasBendAt(edge, context, isSourceEnd);
    }
}
