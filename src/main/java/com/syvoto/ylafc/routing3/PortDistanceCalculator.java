/*
 * Computes, as an ItemCallback, a separation value for two nodes out and in from their port anchor
 * profiles, bounds and insets. initialize must run first because it sets the route data that the
 * conflict check reads. computeCost takes one of three paths: a conflict between the nodes hands
 * the pair to computeSegmentDistance, which compares full outline profiles including nearby
 * boundaries; otherwise the anchor profiles are compared in place; and when only one node is
 * given, its own context distance and anchor extent decide. finish does nothing.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

final class PortDistanceCalculator implements ItemCallback {

    /**
     * Set by initialize; null until then and passed to the conflict check as it is.
     */
    private ForceSource routeData;

    private boolean reversed;


    public PortDistanceCalculator() {
    }

    public final boolean isReversed() {
        return this.reversed;
    }

    public final void setReversed(boolean value) {
        this.reversed = value;
    }

    @Override
    public final double computeCost(Graph graph, Layer edge, GraphItemContext context, Node out, Node in) {
        // Starts at zero, so the non-conflict paths never return a negative value, and the result
        // stays 0 when both nodes are null.
        double cost = 0.0;
        if (out != null && in != null) {
            double content;
            NodeInfo inContext = context.getNodeContext(in);
            BoundsRect inBounds = in.getBounds();
            NodeInfo outContext = context.getNodeContext(out);
            BoundsRect outBounds = out.getBounds();
            // Unlike in computeSegmentDistance, these anchors are used without copy(), so the
            // shifts below change whatever object peekCornerAnchor returned and are undone at the
            // end.
            Interval topInInterval = inContext instanceof PortLocator ? ((PortLocator) inContext).peekCornerAnchor(3) : null;
            Interval bottomOutInterval = outContext instanceof PortLocator ? ((PortLocator) outContext).peekCornerAnchor(1) : null;
            if (ConflictUtil.hasConflict(graph, context, out, in, this.isReversed(), this.routeData)) {
                return this.computeSegmentDistance(out, in, graph, context);
            }
            if (topInInterval != null) {
                double orgY = inBounds.getY();
                double orgX = inBounds.getX();
                // A negative minimum value of the in anchor becomes a required distance: a minimum
                // value of -4 requires 4.
                cost = Math.max(cost, -topInInterval.getMinValue());
                if (bottomOutInterval != null) {
                    content = outBounds.getWidth();
                    // Both profiles are moved to absolute coordinates for the comparison and moved back afterwards.
                    topInInterval.shiftRange(orgY);
                    topInInterval.shiftValues(orgX);
                    double orgX2 = outBounds.getX();
                    double orgY2 = outBounds.getY();
                    // Anchor values past the out node's width count as overhang: width 30 with a
                    // maximum value of 36 requires 6.
                    cost = Math.max(cost, bottomOutInterval.getMaxValue() - content);
                    bottomOutInterval.shiftRange(orgY2);
                    bottomOutInterval.shiftValues(orgX2);
                    double distance = bottomOutInterval.distanceTo(topInInterval);
                    // Double.MAX_VALUE from distanceTo means no measurable distance and adds no
                    // constraint. Otherwise the free gap minus that distance is required: a gap of
                    // 50 (in x 100, out x 20 with width 30) and distance 45 give 5, so with the
                    // values above the result is max(4, 6, 5) = 6.
                    if (distance != 1.7976931348623157E308) {
                        cost = Math.max(cost, inBounds.getX() - (outBounds.getX() + outBounds.getWidth()) - distance);
                    }
                    // Undone in the reverse order of the shifts above so that both profiles return
                    // to node-relative coordinates.
                    bottomOutInterval.shiftValues(-orgX2);
                    bottomOutInterval.shiftRange(-orgY2);
                    topInInterval.shiftValues(-orgX);
                    topInInterval.shiftRange(-orgY);
                }
                // With an in anchor the result is returned here, so the out-only check below
                // applies only when the in anchor is missing.
                if (GraphItemContext.debugFlags == 0) return cost;
            }
            if (bottomOutInterval != null) {
                content = outBounds.getWidth();
                cost = Math.max(cost, bottomOutInterval.getMaxValue() - content);
            }
            // Context distances are not used when both nodes are present.
            return cost;
        } else if (in != null) {
            NodeInfo inContext = context.getNodeContext(in);
            Interval topInInterval = inContext instanceof PortLocator ? ((PortLocator) inContext).peekCornerAnchor(3) : null;
            // With only in given, its context distance and the underhang of its anchor are
            // combined by max.
            if (inContext.getContext() != null) {
                cost = Math.max(cost, inContext.getContext().getDistance());
            }
            if (topInInterval != null) {
                cost = Math.max(cost, -topInInterval.getMinValue());
            }
        }
        // Reached when only out is given or when both nodes are null.
        if (out != null) {
            NodeInfo outContext = context.getNodeContext(out);
            BoundsRect outBounds = out.getBounds();
            Interval bottomOutInterval = outContext instanceof PortLocator ? ((PortLocator) outContext).peekCornerAnchor(1) : null;
            if (outContext.getContext() != null) {
                cost = Math.max(cost, outContext.getContext().getDistance());
            }
            if (bottomOutInterval != null) {
                cost = Math.max(cost, bottomOutInterval.getMaxValue() - outBounds.getWidth());
            }
        }
        return cost;
    }

    /**
     * Measures separation in absolute coordinates on copies of the anchors, so the locators' own
     * profiles are not shifted. Returns the gap between out's right edge and in's left edge minus
     * the profile distance, which may be negative, or -Double.MAX_VALUE when distanceTo finds no
     * measurable distance, so a later max ignores it.
     */
    private double computeSegmentDistance(Node out, Node in, Graph graph, GraphItemContext context) {
        int debugFlags = GraphItemContext.debugFlags;
        BoundsRect outBounds = out.getBounds();
        BoundsRect inBounds = in.getBounds();
        NodeInfo inContext = context.getNodeContext(in);
        Interval topInInterval = inContext instanceof PortLocator ? ((PortLocator) inContext).peekCornerAnchor(3) : null;
        Interval targetIntSeg;
        if (topInInterval != null) {
            Interval cs = topInInterval.copy(false, false);
            cs.shiftRange(inBounds.getY());
            cs.shiftValues(inBounds.getX());
            targetIntSeg = cs;
        } else {
            // Without an anchor, the in node's profile is a single span over its height at its
            // left x.
            targetIntSeg = new Interval(inBounds.getY(), inBounds.getY() + inBounds.getHeight(), inBounds.getX());
            if (debugFlags != 0) {
                targetIntSeg = topInInterval.copy(false, false);
                targetIntSeg.shiftRange(inBounds.getY());
                targetIntSeg.shiftValues(inBounds.getX());
            }
        }
        NodeInfo outContext = context.getNodeContext(out);
        Interval bottomOutInterval = outContext instanceof PortLocator ? ((PortLocator) outContext).peekCornerAnchor(1) : null;
        Interval sourceIntSeg;
        if (bottomOutInterval != null) {
            Interval ct = bottomOutInterval.copy(false, false);
            ct.shiftRange(outBounds.getY());
            ct.shiftValues(outBounds.getX());
            sourceIntSeg = ct;
        } else {
            // Without an anchor, the out node's profile is a single span over its height at its
            // right x.
            sourceIntSeg = new Interval(outBounds.getY(), outBounds.getY() + outBounds.getHeight(), outBounds.getX() + outBounds.getWidth());
            if (debugFlags != 0) {
                sourceIntSeg = bottomOutInterval.copy(false, false);
                sourceIntSeg.shiftRange(outBounds.getY());
                sourceIntSeg.shiftValues(outBounds.getX());
            }
        }
        // A missing style counts as zero insets.
        InsetsD sInset = outContext.getStyle() != null ? outContext.getStyle() : InsetsD.EMPTY;
        InsetsD eInset = inContext.getStyle() != null ? inContext.getStyle() : InsetsD.EMPTY;
        double startX = outBounds.getX() + outBounds.getWidth() + sInset.right;
        // The inset outline, at the right edge plus right inset for out and the left edge minus
        // left inset for in, is merged into each profile over the node's height grown by its top
        // and bottom insets.
        sourceIntSeg.insertMax(outBounds.getY() - sInset.top, outBounds.getY() + outBounds.getHeight() + sInset.bottom, startX);
        double endX = inBounds.getX() - eInset.left;
        targetIntSeg.insertMin(inBounds.getY() - eInset.top, inBounds.getY() + inBounds.getHeight() + eInset.bottom, endX);
        double min = Math.min(sourceIntSeg.getStart(), targetIntSeg.getStart());
        double max = Math.max(sourceIntSeg.getEnd(), targetIntSeg.getEnd());
        // Both profiles are extended over the common range, using the boundaries beside each node.
        double teCx = inBounds.getX() + inBounds.getWidth() / 2.0;
        if (inBounds.getY() > min) {
            double px = ConflictUtil.computeBoundary(in, graph, true, context, true) + teCx;
            targetIntSeg.insertMin(min, inBounds.getY(), px);
        }
        if (max > inBounds.getY() + inBounds.getHeight()) {
            double px = ConflictUtil.computeBoundary(in, graph, false, context, true) + teCx;
            targetIntSeg.insertMin(inBounds.getY() + inBounds.getHeight(), max, px);
        }
        double osCx = outBounds.getX() + outBounds.getWidth() / 2.0;
        if (max > outBounds.getY() + outBounds.getHeight()) {
            double px = ConflictUtil.computeBoundary(out, graph, false, context, false) + osCx;
            sourceIntSeg.insertMax(outBounds.getY() + outBounds.getHeight(), max, px);
        }
        if (min < outBounds.getY()) {
            double px = ConflictUtil.computeBoundary(out, graph, true, context, false) + osCx;
            sourceIntSeg.insertMax(min, outBounds.getY(), px);
        }
        // For an out right edge at 50, an in left edge at 100 and a profile distance of 45, the
        // result is 50 - 45 = 5.
        double d = sourceIntSeg.distanceTo(targetIntSeg);
        if (d != 1.7976931348623157E308) {
            double distance = inBounds.getX() - (outBounds.getX() + outBounds.getWidth());
            return distance - d;
        }
        return -1.7976931348623157E308;
    }

    @Override
    public final void finish(Graph graph, GraphItemContext context) {
    }

    @Override
    public final void initialize(Graph graph, GraphItemContext context) {
        // Must run before computeCost; the route data comes from the graph passed here, not from
        // the one later passed to computeCost.
        this.routeData = ForceSource.of(graph);
    }
}
