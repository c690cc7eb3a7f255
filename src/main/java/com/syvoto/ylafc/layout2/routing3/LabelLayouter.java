package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.layout2.Side2;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The label boxes of a graph by node: the boxes of the node's own labels, each beside the side of
 * the node it lies at, and the boxes of the edge labels that lie nearer to this end of their edge
 * than to the other. Taken from the label boxes when the instance is made.
 */
final class LabelLayouter {
    private final HashMap<Node, ArrayList<LabelBox>> nodeBoxes = new HashMap<>();
    private final HashMap<Node, ArrayList<EdgeLabelBox>> edgeBoxes = new HashMap<>();

    LabelLayouter(@Nonnull Graph graph) {
        for (Node node : graph.getNodes()) {
            BoundsRect box = node.getLayout();
            for (NodeLabel label : node.getLabels()) {
                Bounds b = label.getBounds();
                if (b == null) {
                    continue;
                }
                double cx = b.getMinX() + b.getWidth() * 0.5;
                double cy = b.getMinY() + b.getHeight() * 0.5;
                Side2 side = sideOf(box, cx, cy);
                nodeBoxes.computeIfAbsent(node, n -> new ArrayList<>()).add(new LabelBox(node, side,
                    b.getMinX() - box.getX(), b.getMinY() - box.getY(), b.getWidth(), b.getHeight(),
                    anchorOf(box, side, cx, cy)));
            }
        }
        for (Edge edge : graph.getEdges()) {
            for (Label label : edge.getLabels()) {
                Bounds b = label.getBounds();
                if (b == null) {
                    continue;
                }
                Point center = new Point(b.getMinX() + b.getWidth() * 0.5, b.getMinY() + b.getHeight() * 0.5);
                Node node = center.distance(edge.getSourcePoint()) <= center.distance(edge.getTargetPoint())
                    ? edge.getSource() : edge.getTarget();
                edgeBoxes.computeIfAbsent(node, n -> new ArrayList<>()).add(new EdgeLabelBox(edge, label, edge,
                    center.y - node.getLayout().getY(), b.getHeight()));
            }
        }
    }

    /** The boxes of the node's labels, or null for a node without labels. */
    @Nullable
    ArrayList<LabelBox> getNodeLabelBoxes(Node node) {
        return nodeBoxes.get(node);
    }

    /** The boxes of the edge labels at the node, or null if there are none. */
    @Nullable
    ArrayList<EdgeLabelBox> getEdgeLabelBoxes(Node node) {
        return edgeBoxes.get(node);
    }

    /**
     * The side of the node box the point lies beyond; for a point inside the box, the side it is
     * nearest to.
     */
    private static Side2 sideOf(BoundsRect box, double x, double y) {
        double top = box.getY() - y;
        double bottom = y - (box.getY() + box.getHeight());
        double left = box.getX() - x;
        double right = x - (box.getX() + box.getWidth());
        double best = Math.max(Math.max(top, bottom), Math.max(left, right));
        if (best == top) {
            return Side2.TOP;
        }
        if (best == bottom) {
            return Side2.BOTTOM;
        }
        return best == left ? Side2.LEFT : Side2.RIGHT;
    }

    /** The point on the given side of the node box nearest to the point. */
    private static Point anchorOf(BoundsRect box, Side2 side, double x, double y) {
        double ax = Math.max(box.getX(), Math.min(box.getX() + box.getWidth(), x));
        double ay = Math.max(box.getY(), Math.min(box.getY() + box.getHeight(), y));
        switch (side) {
            case TOP:
                return new Point(ax, box.getY());
            case BOTTOM:
                return new Point(ax, box.getY() + box.getHeight());
            case LEFT:
                return new Point(box.getX(), ay);
            default:
                return new Point(box.getX() + box.getWidth(), ay);
        }
    }
}
