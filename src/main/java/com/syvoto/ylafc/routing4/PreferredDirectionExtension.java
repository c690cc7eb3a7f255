/*
 * Adds one flat penalty to every step cost of a batch when the step from the prefix node to the
 * next node matches a level or rank pattern of the node side attributes. setConfiguration stores
 * the graph's layout in router, prepare takes weight from the context's spacing, and
 * computeAllCosts applies the penalty. reset drops router, so setConfiguration must run again
 * before a later prepare can enable the penalty.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.layout2.PartitionGrid;

import java.util.Arrays;

final class PreferredDirectionExtension extends AbstractPathSearchExtension {
    @Override
    protected void reset() {
        super.reset();
        router = null;
    }

    @Override
    protected void setConfiguration(SearchBudget configuration) {
        super.setConfiguration(configuration);
        router = EdgePaths.getLayout(configuration.getGraph());
    }

    @Override
    protected void prepare() {
        super.prepare();
        final EdgeLayoutData context = getContext();
        weight = context.getState().getSpacing().getValue();
        // A graph without a layout, or a spacing of 0, leaves enabled false, so the batch costs
        // are not written for this search.
        enabled = router != null && weight > 0;
    }

    @Override
    void computeAllCosts(PathStep prefix, NodeBounds node, Anchor[] anchors, PathSegment[] segments,
                         double[] costs, double[] baseCosts) {
        double cost = 0;
        if (enabled && prefix.getRoute() != null && isPreferredSide(prefix, node)) {
            cost = weight;
        }
        if (cost > 0.0) {
            Arrays.fill(costs, cost);
        }
    }

    /**
     * Compares the first path node a and the first segment node b with the step from the prefix
     * node c to node. For levels: if a is below b, it is true when node lies below c; if a is
     * above b, when node lies above c; if they are equal, when c is off b's level and node lies
     * toward it. The same four cases are checked for ranks, and any one of them is enough.
     */
    private boolean isPreferredSide(PathStep prefix, NodeBounds node) {
        NodeBounds a = getContext().getPath(0);
        int l1 = getLevel(a);
        int r1 = getRank(a);
        NodeBounds b = getContext().getSegment(0);
        int l2 = getLevel(b);
        int r2 = getRank(b);
        NodeBounds c = prefix.getNode();
        return l1 < l2 && getLevel(node) < getLevel(c) ||
                l1 > l2 && getLevel(node) > getLevel(c) ||
                l1 == l2 && getLevel(c) > l2 && getLevel(c) > getLevel(node) ||
                l1 == l2 && getLevel(c) < l2 && getLevel(c) < getLevel(node) ||
                r1 < r2 && getRank(node) < getRank(c) ||
                r1 > r2 && getRank(node) > getRank(c) ||
                r1 == r2 && getRank(c) > r2 && getRank(c) > getRank(node) ||
                r1 == r2 && getRank(c) < r2 && getRank(c) < getRank(node);
    }

    private static int getLevel(NodeBounds node) {
        // A missing side entry or index yields -1, which then takes part in the comparisons like
        // any other level.
        SegmentSorter.SegmentEntry se = node.getAttribute(NodeBounds.sideKey);
        Integer level = se != null ? se.innerIndex : null;
        return level != null ? level : -1;
    }

    private static int getRank(NodeBounds node) {
        SegmentSorter.SegmentEntry se = node.getAttribute(NodeBounds.sideKey);
        Integer rank = se != null ? se.outerIndex : null;
        return rank != null  ? rank : -1;
    }

    private double weight;
    private boolean enabled;
    private PartitionGrid router;
}
