/*
 * Node-group layouter that arranges the given nodes on a grid with a fixed spacing and reports
 * their joint bounding box. When mirroring edges, it clips the first segments of the first and
 * last unmatched edges against that box. Where the two overlaps together exceed the box's width or
 * height, it attaches a mirror layout.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;

class NodeOverlapConstraint extends ProxyNodeLayouter {
    private final double spacing;

    NodeOverlapConstraint(NodeList<Node> nodes, Graph graph, double spacing, boolean changed) {
        super(nodes, graph);
        this.spacing = spacing;
        this.changed = changed;
    }

    @Override
    OrderingStage getRouter() {
        GridLayouter layouter = new GridLayouter();
        layouter.setSpacing(spacing);
        return layouter;
    }

    @Override
    @Nonnull
    protected Rectangle computeBounds() {
        Rectangle bounds =
                EdgeRouteUtils.computeNodeBounds(Adapters.asIterable(CollectionUtils2.toArray(Node.class, nodes)));
        return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected void mirrorEdges(GraphEditor layoutGraph, @Nonnull Point centerPoint) {
        // Without unmatched edges there is nothing to compare, so no mirror is attached.
        if(unmatchedEdges == null) return;
        Rectangle unitBounds =
                EdgeRouteUtils.computeNodeBounds(Adapters.asIterable(CollectionUtils2.toArray(Node.class, nodes)));

        SizeD sourceOverlap =
                computeOverlap(EdgePaths.firstSegment(unmatchedEdges.first()), unitBounds);
        SizeD targetOverlap =
                computeOverlap(EdgePaths.firstSegment(unmatchedEdges.last()), unitBounds);

        MirrorLayout mirror = new MirrorLayout();
        // Horizontal test: overlaps of 30 and 25 against a width of 50 sum to 55, so the mirror is
        // attached with setMirrored(false).
        if (sourceOverlap.width + targetOverlap.width > unitBounds.width) {
            mirror.setMirrored(false);
            mirror.attachTo(this);
        }

        // The vertical test runs independently on the same mirror object, so both checks can
        // attach it.
        if (sourceOverlap.height + targetOverlap.height > unitBounds.height) {
            mirror.setMirrored(true);
            mirror.attachTo(this);
        }
    }

    @Nonnull
    private static SizeD computeOverlap(Segment bend, @Nonnull Rectangle bounds) {
        double xMin0 = Math.min(bend.getStart().x, bend.getEnd().x);
        double xMax0 = Math.max(bend.getStart().x, bend.getEnd().x);
        // Clips the segment's x-range to the box: a segment from x=10 to 40 against a box from 20
        // to 70 gives 20 to 40.
        double xMin = Math.max(xMin0, bounds.x);
        double xMax = Math.min(xMax0, bounds.x + bounds.width);

        double yMin0 = Math.min(bend.getStart().y, bend.getEnd().y);
        double yMax0 = Math.max(bend.getStart().y, bend.getEnd().y);
        double yMin = Math.max(yMin0, bounds.y);
        double yMax = Math.min(yMax0, bounds.y + bounds.height);

        // Clamping at zero makes a segment lying outside the box count as 0 overlap instead of a
        // negative length.
        return new SizeD(Math.max(0.0, xMax - xMin), Math.max(0.0, yMax - yMin));
    }
}
