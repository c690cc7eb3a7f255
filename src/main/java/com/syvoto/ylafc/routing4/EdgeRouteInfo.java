/*
 * Holds routing data for one edge: the Node fixed at construction, a mutable LabelSet, and an
 * optional PortSide that may be null.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nullable;

final class EdgeRouteInfo {

    private final Node edge;
    private LabelSet segmentData;
    private PortSide label;

    public EdgeRouteInfo(Node edge) {
        this.edge = edge;
    }

    public final Node getEdge() {
        return this.edge;
    }

    public final LabelSet getSegmentData() {
        return this.segmentData;
    }

    public final void setSegmentData(LabelSet value) {
        this.segmentData = value;
    }

    /**
     * True once setLabel has stored a non-null PortSide; passing null to setLabel makes it false
     * again.
     */
    public final boolean hasLabel() {
        return getLabel() != null;
    }

    @Nullable
    public final PortSide getLabel() {
        return this.label;
    }

    public final void setLabel(@Nullable PortSide value) {
        this.label = value;
    }
}
