package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Side2;

/**
 * The box of a node label beside one side of its node. The offsets are relative to the node's
 * location; the anchor is the point on that side of the node that the label belongs to, where a
 * port there would be.
 */
final class LabelBox {
    private final Node node;
    private final Side2 side;
    private final double offsetX;
    private final double offsetY;
    private final double width;
    private final double height;
    private final Point anchor;

    LabelBox(Node node, Side2 side, double offsetX, double offsetY, double width, double height, Point anchor) {
        this.node = node;
        this.side = side;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
    }

    Node getNode() {
        return node;
    }

    Side2 getSide() {
        return side;
    }

    double getOffsetX() {
        return offsetX;
    }

    double getOffsetY() {
        return offsetY;
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }

    Point getAnchor() {
        return anchor;
    }
}
