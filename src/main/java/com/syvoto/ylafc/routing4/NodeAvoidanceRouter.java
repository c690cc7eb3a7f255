/*
 * Path-search extension that makes path steps keep a margin from the sides of a rectangle, by
 * adding costs and by clipping anchors. prepare reads the minimum gap as the margin and the label
 * spacing as the cost, and continues only when both are positive. It then enables the cost checks
 * for automatic routing and, when a backbone is present and large enough, registers this object as
 * a segment visitor with the backbone bounds shrunk by the margin on each side. The cost hooks add
 * edgeCost when an anchor range reaches past the inset bounds, while generateCandidates and apply
 * clip anchors to those bounds. finish and onPathChanged unregister the visitor.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.PortCandidates;
import com.syvoto.ylafc.layout2.Direction3;

import java.util.List;

import javax.annotation.Nonnull;

final class NodeAvoidanceRouter extends AbstractPathSearchExtension implements SegmentVisitor {
    /**
     * Slack that keeps an anchor lying exactly on an inset border from being counted as outside
     * it.
     */
    private static final double EPSILON = 1e-6;
    private double nodeMargin;
    private double edgeCost;
    private boolean active;
    private boolean hasObstacle;
    private Rectangle targetBounds;
    /**
     * Backbone bounds inset by nodeMargin on each side, e.g. x=0, width=100, margin=10 gives minX
     * 10 and maxX 90; they are set only when hasObstacle is true.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    @Override
    protected void prepare() {
        super.prepare();

        nodeMargin = getContext().getConfiguration().getMinimumGap();
        edgeCost = getContext().getConfiguration().getLabelSpacing().getValue();
        hasObstacle = false;
        active = false;
        if (edgeCost <= 0) {
            return;
        }
        if (nodeMargin <= 0) {
            return;
        }
        if (getContext().getRequest().isAutomaticRouting()) {
            active = true;
        }

        if (getContext().getRequest().hasBackbone()) {
            targetBounds = getContext().getRequest().getBackboneSegments().getBounds();
            Rectangle b = targetBounds;
            // When neither dimension exceeds twice the margin, no inset range remains, so no
            // visitor is registered and hasObstacle stays false.
            if (!(b.height > 2 * nodeMargin) && !(b.width > 2 * nodeMargin)) {
                return;
            }
            getContext().getOwner().addVisitor(this);

            minX = b.x + nodeMargin;
            maxX = b.x + b.width - nodeMargin;
            minY = b.y + nodeMargin;
            maxY = b.y + b.height - nodeMargin;

            hasObstacle = true;
        }
    }

    @Override
    protected void finish() {
        super.finish();
        if (hasObstacle) {
            getContext().getOwner().removeVisitor(this);
        }
    }

    @Override
    protected void onPathChanged(EdgePath firstSegment) {
        super.onPathChanged(firstSegment);
        if (hasObstacle) {
            getContext().getOwner().removeVisitor(this);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        this.targetBounds = null;
    }

    /**
     * Charges a cost only for a step that leaves the context's segments. The anchor is checked
     * against the configuration bounds shrunk by nodeMargin: x for non-horizontal anchors, y for
     * horizontal ones. E.g. bounds x 0..100, margin 10, anchor 5..50 non-horizontal: 5+1e-6 < 10,
     * so edgeCost is returned.
     */
    @Override
    protected double computePathCost(PathStep last) {
        if (!active) {
            return 0;
        }
        // Zero unless the current node is outside the context's segments and the previous node is
        // inside them.
        if (getContext().containsSegment(last.getNode()) || last.getPrevious() == null ||
            !getContext().containsSegment(last.getPrevious().getNode())) {
            return 0;
        }
        EdgeLayoutData context = getContext();
        Rectangle r = context.getRequest().getConfiguration().getBounds();
        Anchor anchor = last.getAnchor();
        double minimum, maximum;
        if (r.height <= nodeMargin * 2 && r.width <= nodeMargin * 2) {
            return 0;
        }
        if (getConfiguration().getEdges().isInside(context.getBounds())) {
            return 0;
        }
        if (!anchor.isHorizontal()) {
            minimum = r.x + nodeMargin;
            maximum = r.x + r.width - nodeMargin;
            if (AbstractPathSearchExtension.debugMode) {
                minimum = r.y + nodeMargin;
                maximum = r.y + r.height - nodeMargin;
            }
        } else {
            minimum = r.y + nodeMargin;
            maximum = r.y + r.height - nodeMargin;
        }
        if (anchor.getMin() + EPSILON < minimum || anchor.getMax() - EPSILON > maximum) {
            return edgeCost;
        }
        return 0;
    }

    /**
     * For each segment of the context, adds a step to each neighbour outside the segments. The
     * anchor between the two is clipped to the configuration bounds shrunk by nodeMargin; spans
     * that clip to an empty range, or lie on a side too short for the margin, are dropped.
     */
    @Override
    protected void generateCandidates(List<PathStep> candidates) {
        if (!active) {
            return;
        }
        EdgeLayoutData context = getContext();

        if (getConfiguration().getEdges().isInside(context.getBounds())) {
            return;
        }

        Rectangle r = context.getRequest().getConfiguration().getBounds();
        for (int i = 0, m = context.getSegmentCount(); i < m; ++i) {
            NodeBounds middle = context.getSegment(i);

            PathStep candidate = new PathStep(middle);
            boolean hasMiddle;

            for (Object o : getConfiguration().getGraphAccess().getNeighbors(middle)) {
                hasMiddle = context.containsSegment((NodeBounds) o);
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
                if (!hasMiddle) {
                    Anchor span = Ordering.anchorBetween(middle, (NodeBounds) o);

                    if (!span.isHorizontal()) {
                        // Anchors on top and bottom sides (ranges in x) are clipped in x, so they
                        // need the width to exceed twice the margin. Anchors on left and right sides
                        // use the height instead.
                        if (r.width > 2 * nodeMargin) {
                            // E.g. span 0..60 with r.x 0, width 100 and margin 10 clips to 10..60;
                            // a span of 95..100 would give 95..90 and be dropped.
                            double minimum = Math.max(span.getMin(), r.x + nodeMargin);
                            double maximum = Math.min(span.getMax(), r.x + r.width - nodeMargin);
                            if (minimum < maximum) {
                                Anchor in = new Anchor(minimum, maximum, span.getPosition(), false);

                                Direction3 out = Ordering.sideFor(candidate, (NodeBounds) o);

                                PathStep clone = new PathStep((NodeBounds) o);
                                clone.setPrevious(candidate);
                                clone.setAnchor(in);
                                clone.setDirection(out);

                                candidates.add(clone);
                            }
                        }
                    } else if (r.height > 2 * nodeMargin) {
                        double minimum = Math.max(span.getMin(), r.y + nodeMargin);
                        double maximum = Math.min(span.getMax(), r.y + r.height - nodeMargin);
                        if (minimum < maximum) {
                            Anchor in = new Anchor(minimum, maximum, span.getPosition(), true);

                            Direction3 out = Ordering.sideFor(candidate, (NodeBounds) o);

                            PathStep clone = new PathStep((NodeBounds) o);
                            clone.setPrevious(candidate);
                            clone.setAnchor(in);
                            clone.setDirection(out);

                            candidates.add(clone);
                        }
                    }
                }
            }
            if (AbstractPathSearchExtension.debugMode) {
                return;
            }
        }
    }

    @Override
    void computeAllCosts(PathStep candidate, NodeBounds target, Anchor[] anchors,
                         PathSegment[] previous, double[] cost, double[] height) {
        // Delegates only for a step from a node outside the backbone bounds to one fully inside
        // them; in every other case the arrays are left as given.
        if (hasObstacle) {
            NodeBounds start = candidate.getNode();
            if (!isInBounds(targetBounds, start) && isInBounds(targetBounds, target)) {
                super.computeAllCosts(candidate, target, anchors, previous, cost, height);
            }
        }
    }

    /**
     * Adds edgeCost when the anchor range goes past the inset backbone box, unless an intersecting
     * edge candidate is blocking, in which case the cost stays 0. Horizontal anchors are compared
     * with minY..maxY, the others with minX..maxX.
     */
    @Override
    protected double computeStepCost(PathStep candidate, NodeBounds to, Anchor depth,
                                     PathSegment previous, double baseCost) {
        EdgeLayoutState state = getContext().getRequest().getState();
        boolean inBounds = false;
        for (PortCandidates.Candidate blocker : state.getEdgesIntersecting(candidate.getNode(), to, depth, false)) {
            boolean blocking = blocker.isBlocking();
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
            if (blocking) {
                inBounds = true;
                break;
            }
        }

        double minimum, maximum;
        minimum = depth.isHorizontal() ? minY : minX;
        maximum = depth.isHorizontal() ? maxY : maxX;

        double cost = 0;
        if (!inBounds) {
            if ((depth.getMin() + EPSILON < minimum) ||
                (depth.getMax() - EPSILON > maximum)) {
                // The cost keeps its fraction, so an edgeCost of 2.7 yields 2.7.
                cost = cost + edgeCost;
            }
        }
        return cost;
    }

    /**
     * Visitor hook for a step entering the backbone bounds: appends the exit anchor clipped to the
     * inset box, keeping the exit's orientation. Non-horizontal exits are clipped in x and need a
     * width over twice the margin; horizontal exits use y and the height.
     */
    @Override
    public final void apply(PathStep candidate, NodeBounds to,
                            Anchor exit, List<Anchor> path, EdgeLayoutData data) {
        if (nodeMargin <= 0) {
            return;
        }
        boolean horizontal = !exit.isHorizontal();
        Rectangle r = targetBounds;
        if (!(horizontal ? r.width > 2 * nodeMargin :
            r.height > 2 * nodeMargin)) {
            return;
        }
        NodeBounds start = candidate.getNode();
        if (!isInBounds(r, start) && isInBounds(r, to)) {
            double minimum = Math.max(exit.getMin(), horizontal ? minX : minY);
            double maximum = Math.min(exit.getMax(), horizontal ? maxX : maxY);
            if (minimum < maximum) {
                path.add(new Anchor(minimum, maximum, exit.getPosition(), !horizontal));
            }
        }
    }

    /**
     * Containment with EPSILON slack on every side, so a node that shares a border with r still
     * counts as inside.
     */
    private static boolean isInBounds(@Nonnull Rectangle r, NodeBounds bounds) {
        return r.y - EPSILON < bounds.getMinY() &&
            r.x - EPSILON < bounds.getMinX() &&
            (bounds.getMaxY()) < r.y + r.height + EPSILON &&
            (bounds.getMaxX()) < r.x + r.width + EPSILON;
    }
}
