package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;

/**
 * The box of an edge label next to an end node of its edge. The offset is the y of the box's
 * center relative to the node's y, the size its height; the direction is the edge as it runs in
 * the drawing (reversed when it runs against its original direction).
 */
final class EdgeLabelBox {
    private final Edge edge;
    private final Label label;
    private final Edge direction;
    private final double offset;
    private final double size;

    EdgeLabelBox(Edge edge, Label label, Edge direction, double offset, double size) {
        this.edge = edge;
        this.label = label;
        this.direction = direction;
        this.offset = offset;
        this.size = size;
    }

    Edge getEdge() {
        return edge;
    }

    Label getLabel() {
        return label;
    }

    Edge getDirection() {
        return direction;
    }

    double getOffset() {
        return offset;
    }

    double getSize() {
        return size;
    }
}
