package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Places labels for a channel.
 */
final class LabelPlacer2 {

    /**
     * The default distance between tracks in a channel.
     */
    private static final double DEFAULT_SPACING = 30.0;

    /**
     * Distance used as a gap between a node and a label position. Any double is stored as given,
     * with no range check.
     */
    private double spacing;

    /**
     * Initializes a new instance of the LabelPlacer2 class.
     */
    public LabelPlacer2() {
        initSpacing(DEFAULT_SPACING);
    }

    /**
     * Sets the distance between tracks in a channel.
     */
    public final void setSpacing(double value) {
        initSpacing(value);
    }

    /**
     * Gets the distance between tracks in a channel.
     * 
     * @return a double.
     */
    public final double getSpacing() {
        return spacing;
    }

    private final void initSpacing(double value) {
        spacing = value;
    }

    /**
     * Creates tracks for the specified channel.
     * 
     * @param graph
     *            a {@link Graph}.
     * @param channel
     *            a {@link Channel}.
     * @param cache
     *            a {@link Set}&lt;GraphElement&gt;.
     * @param topLeft
     *            a {@link Point}.
     * @param invertedOrientation
     *            a boolean.
     * @return a {@link SortedSet}&lt;PrioritizedSegment&gt;.
     */
    public final SortedSet<PrioritizedSegment> placeLabels(Graph graph,
                                                           Channel channel,
                                                           Set<GraphElement> cache,
                                                           @Nonnull Point topLeft,
                                                           boolean invertedOrientation) {
        // The placement is computed first because both branches use it: the track builder takes it
        // as input, and the fallback uses its anchor y.
        LabelPlacement labelPlacement = placeNodeLabel(graph, channel, cache,
                channel.getOutgoingEdges(), topLeft);
        if (invertedOrientation) {
            SortedSet<PrioritizedSegment> tracks = ChannelTrackFinder.buildTracks(graph, channel,
                    labelPlacement, topLeft, true, getSpacing());
            // When Flags.debug is set, the built tracks are dropped and the single-segment result
            // below is returned instead.
            if (!Flags.debug)
                return tracks;
        }

        // Fallback result: one segment at the anchor's y with priority 0, reaching one graph width
        // beyond each side of the graph bounds.
        SortedSet<PrioritizedSegment> prioritizedSegments = new TreeSet<>(
                PrioritizedSegment.PRIORITY_ORDER);
        Rectangle graphBounds = EdgeRouteUtils.computeGraphBounds(graph, false, false, false);
        double minX = graphBounds.x;
        double maxX = Geometry.maxX(graphBounds);
        // For example, graph bounds spanning x 100 to 300 give a width of 200, so the segment runs
        // from -100 to 500.
        prioritizedSegments.add(new PrioritizedSegment(new Point(minX - (maxX - minX), labelPlacement.getAnchor().y),
                new Point(maxX + (maxX - minX), labelPlacement.getAnchor().y), 0));
        return prioritizedSegments;
    }

    /**
     * Vertical channels size the label band from the weighted neighbours of the first node. Other
     * channels choose the candidate position that most other candidates agree with. In both cases
     * the bounds start one graph width left of minX and are three widths wide.
     */
    private LabelPlacement placeNodeLabel(Graph graph,
                                          Channel channel,
                                          Set<GraphElement> cache,
                                          NodeList<Edge> edges,
                                          @Nonnull Point topLeft) {
        boolean debug = Flags.debug;
        Rectangle graphBounds = EdgeRouteUtils.computeGraphBounds(graph, false, false, false);
        double minX = graphBounds.x;
        double maxX = Geometry.maxX(graphBounds);
        double minY = graphBounds.y;
        double maxY = Geometry.maxY(graphBounds);
        // The graph height is the starting value and upper cap for the top and bottom extents. It
        // is also what they stay at when no candidate wins.
        double h = maxY - minY;

        Rectangle alignment = EdgeRouteUtils.computeNodeBounds(
                Adapters.asIterable(CollectionUtils2.toArray(Node.class, channel.getNodes())));
        double nodesMinY = alignment.y;

        // A missing weight mapping means no bounds are collected in the vertical branch, and every
        // edge counts as weight 1.0 in the other branch.
        Cache<Edge, Double> value = graph.getDataRegistry().getMapping(Flags.EDGE_WEIGHT);
        if (channel.isVertical()) {
            ChainIndex chainIndex = ChainIndex.create(graph);
            EdgeIndex edgeIndex = new EdgeIndex(chainIndex);
            Node node = channel.getFirstNode();
            NodeList preds = edgeIndex.getPredecessors(node);
            NodeList succs = edgeIndex.getSuccessors(node);
            if ((preds == null || preds.size() == 0) && (succs == null || succs.size() == 0)) {
                if (node.getIncomingEdge() != null)
                    preds.add(node.getIncomingEdge());
                if (node.getOutgoingEdge() != null)
                    succs.add(node.getOutgoingEdge());
            }
            double upperBound = minY;
            boolean hasPred = false;
            double lowerBound = maxY;
            boolean hasSucc = false;
            // The sign of the weight picks the role. Positive weight on a predecessor raises
            // upperBound, and negative weight lowers lowerBound instead. Zero weight counts toward
            // neither, and a missing weight counts as 1.0.
            if (value != null) {
                for (Iterator<Edge> iterator = preds.iterator(); iterator.hasNext();) {
                    Edge pred = iterator.next();
                    Double bxed = value.get2(pred);
                    double weight = (bxed != null) ? bxed.doubleValue() : 1.0D;
                    Node o = pred.getSource();
                    if (weight < 0.0D) {
                        lowerBound = Math.min(lowerBound, o.getLayout().getY());
                        hasSucc = true;
                    }
                    if (weight > 0.0D) {
                        upperBound = Math.max(upperBound, o.getLayout().getY());
                        hasPred = true;
                    }
                }
                // For successors the roles flip: positive weight lowers lowerBound, and negative
                // weight raises upperBound. Each loop reads the y of the neighbouring node.
                for (Iterator<Edge> iterator = succs.iterator(); iterator.hasNext();) {
                    Edge succ = iterator.next();
                    Double bxed = value.get2(succ);
                    double weight = (bxed != null) ? bxed.doubleValue() : 1.0D;
                    Node o = succ.getTarget();
                    if (weight > 0.0D) {
                        lowerBound = Math.min(lowerBound, o.getLayout().getY());
                        hasSucc = true;
                    }
                    if (weight < 0.0D) {
                        upperBound = Math.max(upperBound, o.getLayout().getY());
                        hasPred = true;
                    }
                }
            }
            double nodeHeight = node.getLayout().getHeight();
            double mingap;
            // The gap between the bounds is used only when both sides were found. Under
            // Flags.debug the node height is used instead.
            if (hasPred && hasSucc) {
                mingap = lowerBound - upperBound;
                if (debug)
                    mingap = nodeHeight;
            } else {
                mingap = nodeHeight;
            }
            // The height never drops below the node's own height. For example, a node height of 40
            // with a gap of 25 gives 40.
            double h2 = Math.max(nodeHeight, mingap);
            SizeD sizeD = new SizeD(node.getLayout().getWidth(), h2);
            // The node layout is resized in place, so the graph is changed as a side effect of
            // placing the label.
            node.getLayout().setSize(sizeD.width, sizeD.height);
            node.getLayout().setSize(sizeD.width, sizeD.height);
            double labelY = 0.0D;
            // A node with no mapped insets falls back to InsetsD.EMPTY.
            InsetsD insets = graph.getDataRegistry().<Node, InsetsD>getMapping(
                    LayoutDefaults.GROUP_NODE_PADDING_KEY).get2(node);
            if (insets == null)
                insets = InsetsD.EMPTY;
            // labelY stays 0 when neither side was found. With only a predecessor it is pushed
            // below upperBound; for example, 100 + 40/2 + 30 spacing + 5 top inset gives 155.
            if (hasPred && hasSucc)
                labelY = ((lowerBound + upperBound)) / 2.0D;
            if (hasPred && !hasSucc)
                labelY = upperBound + sizeD.height / 2.0D + getSpacing() + insets.top;
            if (!hasPred && hasSucc)
                labelY = lowerBound - sizeD.height / 2.0D - getSpacing() - insets.bottom;
            return new LabelPlacement(minX - (maxX - minX), labelY, (maxX - minX) * 3.0D,
                    h2, new Point(topLeft.x, labelY));
        }
        // The cache holds each channel node's centre y relative to the top of the channel node
        // bounds. Nodes outside the channel read the default 0.0, and under Flags.debug only the
        // first node is stored.
        Cache<Node, Double> layout = graph.createCache(Double.class, 0.0);
        for (Iterator<Node> iterator = channel.getAllNodes().iterator(); iterator.hasNext();) {
            Node o = iterator.next();
            layout.put2(o,
                    Double.valueOf(o.getLayout().getCenterY() - nodesMinY));
            if (debug)
                break;
        }
        // There is one slot per edge. A slot stays null when the weight is zero or neither anchor
        // is in the set. When both anchors are in the set, the side 1 candidate overwrites the
        // side 0 candidate.
        Candidate[] candidates = new Candidate[edges.size()];
        int candidateCount = 0;
        for (Iterator<Edge> iterator = edges.iterator(); iterator.hasNext();) {
            Edge succ = iterator.next();
            if (debug)
                break;
            Double bxed = (value != null) ? value.get2(succ) : null;
            double weight = (bxed != null) ? bxed.doubleValue() : 1.0D;
            if (weight != 0.0D) {
                Node src = pickAnchor(succ, true, weight);
                Node trg = pickAnchor(succ, false, weight);
                if (cache.contains(src)) {
                    // The position sits below the source, shifted by the target's relative offset.
                    // For example, source y 100 + 40/2 + 30 spacing - offset 10 gives 140.
                    double y = src.getLayout().getY() + src.getLayout().getHeight() / 2.0D
                            + getSpacing()
                            - layout.get2(trg).doubleValue();
                    candidates[candidateCount] = new Candidate(y, (byte) 0);
                }
                if (cache.contains(trg)) {
                    double srch = src.getLayout().getHeight();
                    // The position sits above the target, leaving room for the source height. For
                    // example, target y 300 - 40/2 - 30 - 40 - offset 0 gives 210.
                    double y = trg.getLayout().getY() - trg.getLayout().getHeight() / 2.0D
                            - getSpacing()
                            - srch - layout.get2(src).doubleValue();
                    candidates[candidateCount] = new Candidate(y, (byte) 1);
                }
            }
            candidateCount++;
        }
        // The offset cache is released only after all candidates have read it.
        graph.disposeNodeMap(layout);
        int bestCount = 0;
        double bestY = 0.0D;
        double top = h, bottom = h;
        // Each candidate counts side 1 candidates at or after it and side 0 candidates at or
        // before it, and it counts itself. The nearest such distances become the bottom and top
        // extents. Ties keep the earlier candidate because the comparison is strict.
        for (int i = 0; i < candidates.length; i++) {
            if (debug)
                break;
            Candidate element = candidates[i];
            if (element == null)
                continue;
            double candidate = candidates[i].getPosition();
            int count = 0;
            double ab = h;
            double ascent = h;
            for (int j = 0; j < candidates.length; j++) {
                element = candidates[j];
                if (debug)
                    continue;
                if (element == null)
                    continue;
                if (candidates[j].getPosition() >= candidate
                        && candidates[j].getSide() == Candidate.ABOVE) {
                    double d = candidates[j].getPosition() - candidate;
                    if (d < ab)
                        ab = d;
                    count++;
                }
                if (candidates[j].getPosition() <= candidate
                        && candidates[j].getSide() == Candidate.BELOW) {
                    double d = candidate - candidates[j].getPosition();
                    if (d < ascent)
                        ascent = d;
                    count++;
                }
            }
            if (count > bestCount) {
                bestCount = count;
                bestY = candidate;
                top = ascent;
                bottom = ab;
            }
        }
        // The chosen position is shifted down by half the height of the channel nodes' bounds.
        // With no winner, bestY is just this shift.
        bestY += alignment.height / 2.0D;
        return new LabelPlacement(minX - (maxX - minX), bestY - top, (maxX - minX) * 3.0D,
                top + bottom, new Point(topLeft.x, bestY));
    }

    /**
     * Returns null for zero weight, and a negative weight swaps source and target. Callers here
     * only pass nonzero weights.
     */
    private static Node pickAnchor(Edge e, boolean start, double weight) {
        if (weight == 0.0D)
            return null;
        Node src = weight > 0.0D ? e.getSource() : e.getTarget();
        Node trg = weight > 0.0D ? e.getTarget() : e.getSource();
        return start ? src : trg;
    }

    /**
     * Describes the position for a node label relative to a channel.
     */
    public static final class LabelPlacement implements BoundsProvider {

        /**
         * The anchor can be replaced after construction, while the bounds stay fixed.
         */
        private Point anchor;

        private final Rectangle bounds;

        /**
         * Initializes a new instance of the LabelPlacement class.
         * 
         * @param x
         *            a double.
         * @param y
         *            a double.
         * @param width
         *            a double.
         * @param height
         *            a double.
         * @param anchor
         *            a {@link Point}.
         */
        public LabelPlacement(double x, double y, double width, double height,
                @Nonnull Point anchor) {
            setAnchor(anchor);
            bounds = new Rectangle(x, y, width, height);
        }

        /**
         * Gets the location where the label should be placed.
         * 
         * @return a {@link Point}.
         */
        @Nonnull
        public final Point getAnchor() {
            return anchor;
        }

        /**
         * Sets the location where the label should be placed.
         * 
         * @param value
         *            a {@link Point}.
         */
        public final void setAnchor(@Nonnull Point value) {
            anchor = value;
        }

        /** Same as {@link #getAnchor()}. */
        @Nonnull
        public final Point getCenter() {
            return getAnchor();
        }

        /** Same as {@link #getBounds()}. */
        @Nonnull
        public final Rectangle getArea() {
            return getBounds();
        }

        /**
         * Gets the region where the label needs to fit.
         * 
         * @return a {@link Rectangle}.
         */
        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return bounds;
        }
    }

    /**
     * Side 0 marks a position derived from the source anchor and side 1 one derived from the
     * target. placeNodeLabel compares the side against BELOW and ABOVE.
     */
    static final class Candidate {

        /**
         * The candidate label should be placed left or top of the node.
         */
        public static final byte BELOW = (byte) 0;

        /**
         * The candidate label should be placed right or bottom of the node.
         */
        public static final byte ABOVE = (byte) 1;

        private byte side;

        private double position;

        /**
         * Initializes a new instance of the Candidate class.
         * 
         * @param position
         *            a double.
         * @param side
         *            a byte.
         */
        Candidate(double position, byte side) {
            setSide(side);
            setPosition(position);
        }

        /**
         * Gets whether to place the label vertical or horizontal above or below
         * the node.
         * 
         * @return a byte.
         */
        public final byte getSide() {
            return side;
        }

        /**
         * Sets whether to place the label vertical or horizontal above or below
         * the node.
         * 
         * @param value
         *            a byte.
         */
        public final void setSide(byte value) {
            side = value;
        }

        /**
         * Gets the preferred position of the label.
         * 
         * @return a double.
         */
        public final double getPosition() {
            return position;
        }

        /**
         * Sets the preferred position of the label.
         * 
         * @param value
         *            a double.
         */
        public final void setPosition(double value) {
            position = value;
        }
    }
}
