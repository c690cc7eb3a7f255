/*
 * Lines up a graph's nodes from left to right, then aligns all their centers on one horizontal
 * line at the largest half diagonal.
 */
package com.syvoto.ylafc.layout3;

import java.util.Iterator;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Places the nodes of a graph in a row, separated by the child spacing.
 */
class RowLayouter2 extends OrderingStage {
    private double childSpacing = 5.0;

    public final double getChildSpacing() {
        return childSpacing;
    }

    public final void setChildSpacing(double value) {
        childSpacing = value;
    }

    @Override
    protected void build(Graph g) {
        double maxHalfRadius = 0.0;

        double currentChildX = 0.0;
        Iterator<Node> childIt = g.getNodes().iterator();
        firstPass:
        {
            while (childIt.hasNext()) {
                Node node = childIt.next();
                double nodeRadius = NodeGeometry.getNodeRadius(node);
                double halfNodeRadius = nodeRadius * 0.5;
                maxHalfRadius = Math.max(maxHalfRadius, halfNodeRadius);
                // Each node takes half its diagonal on either side of its center, plus the spacing
                // after it. With diagonals 10 and 20 and spacing 5, the centers land at x = 5 and
                // x = 25.
                currentChildX += halfNodeRadius;

                node.getLayout().setCenterLocation(currentChildX, 0.0);

                currentChildX += halfNodeRadius + getChildSpacing();
                if (LayoutContext2.Flags.STOP_EARLY)
                    break firstPass;
            }
            // This reset is reached only when the loop ends normally. Breaking out of the block
            // skips it, so the second pass then visits only the nodes the first pass did not
            // reach.
            childIt = g.getNodes().iterator();
        }

        // align all nodes at the largest half radius
        while (childIt.hasNext()) {
            Node node = childIt.next();
            node.getLayout().setCenterLocation(node.getLayout().getCenterX(), maxHalfRadius);
            if (LayoutContext2.Flags.STOP_EARLY)
                break;
        }
    }
}
