package com.syvoto.ylafc.layout2.routing3;

/**
 * The track gaps of a layout run: the gap kept between node tracks and the gap kept between edge
 * tracks. Direction2 widens the node gap while curved edges are routed and narrows it again after.
 */
final class GraphBounds {
    private double nodeGap;
    private final double edgeGap;

    GraphBounds(double nodeGap, double edgeGap) {
        this.nodeGap = nodeGap;
        this.edgeGap = edgeGap;
    }

    /** The gap between node tracks. */
    double getNodeGap() {
        return nodeGap;
    }

    void setNodeGap(double nodeGap) {
        this.nodeGap = nodeGap;
    }

    /** The gap between edge tracks. */
    double getEdgeGap() {
        return edgeGap;
    }
}
