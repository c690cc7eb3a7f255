/*
 * Spreads the edges of port chunks across an interval on a node side and passes each edge's centre
 * coordinate to the inherited applySegment. routeGroup cuts the interval into one sub-interval per
 * chunk, sharing the free length evenly among the gaps, and layoutBendGroup then places the
 * chunk's edges inside that sub-interval. Edges keep their widths only when the layout is packed.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;

class BendSpacingLayout extends AbstractSegmentRouter
{
    /**
     * Tolerance so that an interval equal to the total thickness up to rounding still counts as
     * packed.
     */
    private static final double EPSILON = 0.001;

    public BendSpacingLayout(@Nonnull GraphItemContext context, @Nonnull LayerSequencer2 column) {
        super(context, column);
    }

    @Override
    protected void routeGroup(
        @Nonnull Node node,
        @Nonnull NodeSide side,
        @Nonnull ArrayList<PortChunk> list,
        @Nonnull Interval interval,
        boolean isSameSideRoute) {
        // Number of equal gaps: one between each pair of neighbouring chunk elements plus one per
        // open interval end; e.g. chunk sizes 2 and 1 with one open end give 3 - 1 + 1 = 3.
        int groups = CollectionUtils.sumIntsBy(list, g -> g.getSize()) - 1 + interval.countOpenEnds();
        double width = CollectionUtils.sumDoublesBy(list, g -> g.getThickness());
        boolean packed = interval.getLength() >= width - EPSILON;
        double remaining = packed ? interval.getLength() - width : interval.getLength();
        double rest = groups > 0 ? remaining / groups : 0;
        double offset = interval.getStart();

        for (PortChunk chunk : list) {
            boolean isFirst = chunk == CollectionUtils.first(list);
            boolean isLast = chunk == CollectionUtils.last(list);
            // Inner chunk borders always count as open, so each chunk after the first gets a
            // leading gap; only the first and last chunks take on the outer ends.
            boolean leftOpen = !isFirst || interval.isLeftOpen();
            boolean rightOpen = isLast && interval.isRightOpen();
            double resting = rest * (chunk.getLastIndex() + (leftOpen ? 1 : 0) + (rightOpen ? 1 : 0));
            double end = offset + (resting + (packed ? chunk.getThickness() : 0.0));
            Interval lInterval = new Interval(offset, end, leftOpen, rightOpen);
            layoutBendGroup(node, side, chunk, lInterval, packed, isSameSideRoute);
            offset = end;
        }
    }

    private void layoutBendGroup(
        @Nonnull Node node,
        @Nonnull NodeSide side,
        @Nonnull PortChunk chunk,
        @Nonnull Interval interval,
        boolean packed,
        boolean isSameSideRoute) {

        if (chunk.getEdges().size() == 0) {
            return;
        }

        double rest = normalizedOffset(
            interval.getLength(),
            chunk.getThickness(),
            chunk.getLastIndex() + interval.countOpenEnds(),
            packed
        );

        double offset = interval.getStart();
        if (interval.isLeftOpen()) {
            offset += rest;
        }

        // A single edge takes the chunk's whole thickness as its width, rather than its own
        // extent.
        if (chunk.getEdges().size() == 1) {
            Edge edge = CollectionUtils.first(chunk.getEdges());
            placeBend(node, side, isSameSideRoute, offset, packed ? chunk.getThickness() : 0, edge);
            return;
        }

        for (Edge edge : chunk.getEdges()) {
            double width = packed ? bendExtent(edge) : 0;
            placeBend(node, side, isSameSideRoute, offset, width, edge);
            offset += rest + width;
        }
    }

    private void placeBend(
        @Nonnull Node node,
        @Nonnull NodeSide side,
        boolean isSameSideRoute,
        double offset,
        double w,
        @Nonnull Edge edge) {
        // Centres the edge in its slot: offset 20 with width 6 gives coordinate 23.
        double coordinate = offset + w / 2;
        applySegment(node, side, isSameSideRoute, edge, coordinate);
    }

    private static double normalizedOffset(
        double intervalLength,
        double totalThickness,
        double marginCount,
        boolean packed) {
        // Zero margins would divide by zero, so no spacing is returned instead.
        if (marginCount == 0.0) {
            return 0.0;
        }

        double length = intervalLength;

        if (packed) {
            length -= totalThickness;
        }

        return length / marginCount;
    }

    private double bendExtent(@Nonnull Edge edge) {
        return this.context.requireEdgeContext(edge).getSourceOffset();
    }
}
