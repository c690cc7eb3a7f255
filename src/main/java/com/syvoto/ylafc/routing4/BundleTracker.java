/*
 * Adds path-search costs for edges whose end nodes were already connected by a routed edge. After
 * an edge is routed, registerPair records its unordered node pair, together with the interval of
 * the last step's anchor, when that last step is not terminal and its interval is absent or no
 * longer than 1e-6. When a later edge starts, initialize sets hasPair if its pair was recorded
 * earlier. computeLength and computePathCost return 0 unless hasPair is set. The two sets keep
 * their entries across edges for the life of the instance.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

import java.util.HashSet;
import java.util.Objects;

/**
 * Path search extension that records the intervals used by routed edges between the same pair of nodes
 * and adjusts the costs of edges connecting such a pair.
 */
final class BundleTracker extends AbstractPathSearchExtension {

    private final HashSet<NodePair> seenPairs = new HashSet<>();
    private final HashSet<PairLabel> pairLabels = new HashSet<>();
    private double bonusAmount;
    private boolean hasPair;
    private NodePair currentPair;


    @Override
    protected void initialize() {
        super.initialize();
        // The pair is unordered, so an edge from B to A finds a pair that was recorded from A to
        // B.
        currentPair = new NodePair(getContext().getEdge());
        hasPair = seenPairs.contains(currentPair);
    }

    @Override
    protected void prepare() {
        super.prepare();
        // Worked: a height value of 4 gives a bonus of 10.
        bonusAmount = getContext().getLayoutContext().getValues().getHeight() * 2.5;
    }

    @Override
    protected void registerPair() {
        super.registerPair();
        final Edge e = getContext().getEdge();
        final EdgePath path = getContext().getEdgePaths().pathOf(e);

        if (isFinal(path)) {
            final Interval label = lastOf(path).getAnchor().getInterval();

            if (!isSignificant(label)) {
                final NodePair pair = new NodePair(e);

                seenPairs.add(pair);
                pairLabels.add(new PairLabel(pair, label));
            }
        }
    }

    @Override
    protected double computePathCost(PathStep p) {
        final RouteContext routeContext = getContext().getRouteContext();

        // Both route-context checks must hold as well as hasPair; otherwise the cost stays 0.
        if (hasPair && routeContext.isSourceSideAtEdge() && routeContext.isTargetSideAtEdge()) {
            final Rectangle source = p.getSource().getNode().getBounds();
            final Rectangle target = getContext().getTarget().getBounds();
            final double threshold = getContext().getGraphSettings().getRules().getDistanceThreshold();

            // Worked: with a threshold of 20, node bounds 15 apart get the bend penalty, while
            // bounds 25 apart get 0.
            if (Geometry.distance(source, target) <= threshold) {
                return getContext().getLayoutContext().getValues().getBendPenalty();
            }
        }
        return 0;
    }

    private static Interval labelOf(PathStep p) {
        final Anchor anchor = p.getAnchor();

        return anchor != null ? anchor.getInterval() : null;
    }

    private static boolean isFinal(EdgePath path) {
        return !lastOf(path).isTerminal();
    }

    private static PathStep lastOf(EdgePath path) {
        // Expects at least one segment; an empty path would index -1 and throw.
        return path.getSegments().get(path.getSegmentCount() - 1);
    }

    private static boolean isSignificant(Interval label) {
        // The 1e-06 tolerance treats near-zero-length intervals as points, and only those are
        // recorded.
        return label != null && label.getLength() > 1e-06;
    }

    @Override
    protected double computeLength(PathStep p) {
        // Gives bonusAmount only to a non-terminal step whose interval is either absent or
        // degenerate and already recorded for the current pair; every other step gets 0.
        if (!hasPair) return 0;

        final Interval label = labelOf(p);

        return (p.isTerminal() || isSignificant(label) || isUnseen(label)) ? 0 : bonusAmount;
    }

    private boolean isUnseen(Interval label) {
        return label != null && !pairLabels.contains(new PairLabel(currentPair, label));
    }

    public BundleTracker() {
    }

    /**
     * Orders the two nodes by index so both edge directions produce equal keys; a self-loop gives
     * the same node for lower and upper.
     */
    private static class NodePair {
        private final Node lower;
        private final Node upper;

        NodePair(Edge edge) {
            this(edge.getSource(), edge.getTarget());
        }

        private NodePair(Node first, Node second) {
            final boolean ordered = first.getIndex() <= second.getIndex();
            lower = ordered ? first : second;
            upper = ordered ? second : first;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final NodePair other = (NodePair) o;

            if (!lower.equals(other.lower)) return false;
            if (!upper.equals(other.upper)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(lower, upper);
        }
    }

    /**
     * Key for one recorded interval of one node pair; equality and hash combine both parts.
     */
    private static class PairLabel {
        private final NodePair pair;
        private final Interval label;

        PairLabel(NodePair pair, Interval label) {
            this.pair = pair;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final PairLabel other = (PairLabel) o;

            if (!pair.equals(other.pair)) return false;
            if (!label.equals(other.label)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pair, label);
        }
    }
}
