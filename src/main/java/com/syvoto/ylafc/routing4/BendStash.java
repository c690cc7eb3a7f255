/*
 * Splits locked edges into chains of dummy edges so that only some of their segments are routed
 * again, then merges the routed pieces back into the original edges; it also sets aside and
 * restores the item bindings of group mates around a path search. collectEdgePaths reads the
 * flagged segment indices of each locked edge from its EdgeKeys and builds one EdgePath per edge
 * that is only partly flagged. It replaces the original edge in the graph with pieces joined by
 * bend nodes, moves labels or child nodes onto the pieces, gives locked pieces side bends where
 * they meet unlocked ones, and widens the gaps of locked octilinear pieces. The same list is later
 * passed to shrinkOctilinearBends, which takes the widening back, and to applyPathLayout, which
 * joins the pieces' points into the original edge and removes the bend nodes. The instance field
 * stash is the only state: initialize fills it and restoreBends reads it, so the two must be
 * called as a pair.
 */
package com.syvoto.ylafc.routing4;

import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Path search extension whose two instance hooks handle the binding stash; the static helpers
 * serve the edge splitting and take all their state as parameters.
 */
final class BendStash extends AbstractPathSearchExtension {

    /**
     * Distance by which a port point may lie outside a node's half width or half height, or away
     * from a side, and still count as on that side in findNearestSide.
     */
    private static final double PORT_TOLERANCE = 0.51;
    /**
     * Added to both gaps of locked octilinear pieces in collectEdgePaths and subtracted again in
     * shrinkOctilinearBends, so the two uses must match.
     */
    private static final double OCTILINEAR_OFFSET = 5.0;

    private static final int SIDE_CHECK_DEPTH = 6;

    private static final int DEFAULT_SPACING = 5;

    /**
     * Unregisters the item bindings of every unlocked edge in the routed edge's group, and clears
     * their entries in the BINDINGS map until restoreBends puts them back. The routed edge matches
     * its own group, so its bindings are stashed too when it is unlocked.
     */
    @Override
    protected void initialize() {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        final com.syvoto.ylafc.graph.Edge edge = this.getContext().getEdge();
        final EdgeStyleProvider edgeProvider = this.getConfiguration().getStyleProvider();
        final Object edgeGroup = edgeProvider.getGroup(edge);
        // Reset on each call, so restoreBends does nothing for an edge that forms its own group.
        this.stash = null;
        // Only an edge whose group differs from the edge itself has group mates whose bindings are stashed
        if (edgeGroup != edge) {
            this.stash = new java.util.ArrayList<>();
            final com.syvoto.ylafc.graph.Graph graph = this.getConfiguration().getGraph();
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,java.util.ArrayList<NodeBoundsVisibility.ItemBinding>> bindings =
                    graph.getDataRegistry().getMap(LayoutConfigBuilder.BINDINGS);
            for (final com.syvoto.ylafc.graph.Edge edge1 : graph.edges()) {
                if (edgeProvider.getGroup(edge1) == edgeGroup && !edgeProvider.isLocked(edge1)) {
                    // A null list means the mate has no bindings; it is then skipped and not
                    // stashed.
                    final java.util.ArrayList<NodeBoundsVisibility.ItemBinding> bends = bindings.get2(edge1);
                    if (bends != null) {
                        // Unregister the bindings and keep them for restoreBends
                        for (int i = 0; i < bends.size(); i++) {
                            bends.get(i).unregister();
                            if (debugMode) {
                                break;
                            }
                        }
                        // Clearing the entry keeps the map from exposing bindings that are no
                        // longer registered.
                        bindings.put2(edge1, null);
                        this.stash.add(new BendStash.EdgeBends(edge1, bends));
                    }
                }
                if (debugMode) {
                    break;
                }
            }
        }
    }

    /**
     * Re-registers every stashed binding and stores each list back under its edge in the BINDINGS
     * map, in the order initialize stashed them.
     */
    @Override
    protected void restoreBends() {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (this.stash != null) {
            final com.syvoto.ylafc.graph.Graph graph = this.getContext().getConfiguration().getGraph();
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,java.util.ArrayList<NodeBoundsVisibility.ItemBinding>> s =
                    graph.getDataRegistry().getMap(LayoutConfigBuilder.BINDINGS);
            for (final BendStash.EdgeBends edgeBends : this.stash) {
                for (final Iterator<NodeBoundsVisibility.ItemBinding> it2 = edgeBends.bends.iterator(); it2.hasNext();) {
                    it2.next().register();
                    if (debugMode) {
                        break;
                    }
                }
                s.put2(edgeBends.edge, edgeBends.bends);
                if (debugMode) {
                    break;
                }
            }
        }
    }

    /**
     * Splits each locked edge whose EdgeKeys flag some but not all of its segments, and returns
     * one EdgePath per split edge; an empty list means nothing was split. Flagged runs of segments
     * become locked pieces, and unflagged runs become unlocked pieces that keep their original
     * points. Fixed child nodes are appended to edgeChildNodes under their dummy edge, and the
     * original edge is removed from the graph.
     */
    static java.util.ArrayList<BendStash.EdgePath> collectEdgePaths(
            final com.syvoto.ylafc.graph.Graph graph,
            final LayoutConfigBuilder config,
            final EdgeStyleProvider styleProvider,
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,com.syvoto.ylafc.layout2.ChildNode[]> edgeChildNodes) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        java.util.ArrayList<BendStash.EdgePath> edgePaths = new java.util.ArrayList<>();
        for (final com.syvoto.ylafc.graph.Edge edge
                : com.syvoto.ylafc.util.CollectionUtils2.collect(com.syvoto.ylafc.graph.Edge.class, graph.edges())) {
            if (styleProvider.isLocked(edge)) {
                // Collect segments on path, if any
                final EdgeKeys bends = config.getEdgeKeys(edge);
                // No EdgeKeys, or an empty index list, leaves the edge untouched.
                final java.util.ArrayList<Integer> indices = bends != null ? bends.indices() : null;
                if (indices != null && !com.syvoto.ylafc.util.ListUtils.isEmpty(indices)) {
                    final com.syvoto.ylafc.geometry.Point[] points = com.syvoto.ylafc.graph.EdgePaths.toPointArray(edge);
                    // One flag per segment of the original polyline; a polyline with fewer than
                    // two points has no segments, so every index is then out of range.
                    final boolean[] flaggedSegments = new boolean[com.syvoto.ylafc.graph.EdgePaths.segmentCount(points)];
                    boolean noValidIndex = true;
                    for (final Integer index : indices) {
                        // Negative or too large indices are ignored, and a repeated index only
                        // sets the same flag again.
                        if (index >= 0 && index < com.syvoto.ylafc.graph.EdgePaths.segmentCount(points)) {
                            flaggedSegments[index] = true;
                            noValidIndex = false;
                        }
                    }
                    // Without a single valid segment index the edge is left as it is
                    if (noValidIndex) {
                        continue;
                    }
                    // With every segment flagged, no EdgePath is made; at each end that has a
                    // recorded side, transferBends runs with the edge as its own target, so only
                    // derived port bends are set, and only where none are stored.
                    if (allSegmentsFlagged(flaggedSegments)) {
                        // The edge stays whole, only its end bends are transferred
                        if (bends.sideAt(0) != null) {
                            transferBends(styleProvider, edge, edge, styleProvider.getGaps(edge), true);
                        }
                        if (bends.sideAt(flaggedSegments.length - 1) != null) {
                            transferBends(styleProvider, edge, edge, styleProvider.getGaps(edge), false);
                        }
                    } else {
                        // startIndex is the first segment of the run now being collected, and
                        // prevSource is the node that the next piece starts from.
                        int startIndex = 0;
                        final BendStash.EdgePath edgePath = new BendStash.EdgePath(edge);
                        // The path is registered before its pieces exist; its segments list
                        // receives them in order from source to target.
                        edgePaths.add(edgePath);
                        com.syvoto.ylafc.graph.Node prevSource = edge.getSource();
                        for (int segmentIndex = 0; segmentIndex < com.syvoto.ylafc.graph.EdgePaths.segmentCount(points); segmentIndex++) {
                            final com.syvoto.ylafc.geometry.Segment segment = com.syvoto.ylafc.graph.EdgePaths.segmentAt(points, segmentIndex);
                            // Runs change only from the second segment on, so each flag is
                            // compared with the one before it.
                            if (segmentIndex != 0 || debugMode) {
                                if (flaggedSegments[segmentIndex] != flaggedSegments[segmentIndex - 1]) {
                                    // The bend node sits at the joint between the two runs, which
                                    // is the start point of the current segment.
                                    final com.syvoto.ylafc.graph.Node node = styleProvider.createNode(segment.getStart());
                                    edgePath.bendNodes.add(node);
                                    final com.syvoto.ylafc.graph.Edge e = styleProvider.createEdge(prevSource, node);
                                    // The piece covers segments startIndex through segmentIndex -
                                    // 1, so the ranges of consecutive pieces meet without a gap or
                                    // overlap.
                                    edgePath.segments.add(
                                            new BendStash.DummyEdgeRange(e, startIndex, segmentIndex - 1));
                                    styleProvider.setOrigin(e, edge);
                                    // Each piece gets its own gap settings built from the original
                                    // edge's gaps; the vertical gap and the stored bends are
                                    // cleared, and the horizontal gap stays only on the piece that
                                    // starts at the original source.
                                    final NodeGaps gaps = styleProvider.getGaps(edge).copy();
                                    boolean clearHorizontalGap = true;
                                    // If the source is the same, we can simply transfer the start bends
                                    if (edge.getSource() == e.getSource()) {
                                        // Only the first piece starts at the original source node,
                                        // so only it takes the original source point and start
                                        // bends.
                                        e.setSourcePoint(points[0]);
                                        transferBends(styleProvider, edge, e, gaps, true);
                                        clearHorizontalGap = debugMode;
                                    }
                                    if (clearHorizontalGap) {
                                        gaps.setHorizontalGap(0.0);
                                    }
                                    gaps.setVerticalGap(0.0);
                                    gaps.setBends((Iterable) null);
                                    styleProvider.setGaps(e, gaps);
                                    // The finished run has the opposite flag to the current
                                    // segment, so a flagged current segment means the run just
                                    // closed was unflagged: that piece is unlocked and keeps
                                    // points startIndex through segmentIndex.
                                    if (flaggedSegments[segmentIndex]) {
                                        styleProvider.setLocked(e, false);
                                        setSegmentBends(e, points, startIndex, segmentIndex);
                                        if (debugMode) {
                                            styleProvider.setLocked(e, true);
                                        }
                                    } else {
                                        // A finished flagged run becomes a locked piece without
                                        // copied points.
                                        styleProvider.setLocked(e, true);
                                    }
                                    prevSource = node;
                                    // The next run starts at the joint just created. Example with
                                    // flags F,T,T,F over four segments: joints at points 1 and 3
                                    // give pieces with ranges 0–0 (unlocked), 1–2 (locked) and 3–3
                                    // (unlocked, added below).
                                    startIndex = segmentIndex;
                                }
                                // Last segment
                                if (segmentIndex == com.syvoto.ylafc.graph.EdgePaths.segmentCount(points) - 1) {
                                    // At least one run change always precedes this, because the
                                    // edge has flagged and unflagged segments, so prevSource is a
                                    // bend node here; this also holds when the change happened at
                                    // this same index.
                                    final com.syvoto.ylafc.graph.Edge e = styleProvider.createEdge(prevSource, edge.getTarget());
                                    styleProvider.setOrigin(e, edge);
                                    e.setTargetPoint(points[points.length - 1]);
                                    // The last segment's flag is that of the final run, so the
                                    // same flag-to-lock rule applies as for the earlier pieces.
                                    if (flaggedSegments[segmentIndex]) {
                                        styleProvider.setLocked(e, true);
                                        if (debugMode) {
                                            styleProvider.setLocked(e, false);
                                            setSegmentBends(e, points, startIndex, segmentIndex + 1);
                                        }
                                    } else {
                                        styleProvider.setLocked(e, false);
                                        setSegmentBends(e, points, startIndex, segmentIndex + 1);
                                    }
                                    // Unlike the earlier pieces, the last piece keeps the vertical
                                    // gap of the original edge.
                                    final NodeGaps gaps = styleProvider.getGaps(edge).copy();
                                    boolean clearHorizontalGap = true;
                                    if (edge.getSource() == e.getSource()) {
                                        e.setSourcePoint(points[0]);
                                        transferBends(styleProvider, edge, e, gaps, true);
                                        clearHorizontalGap = debugMode;
                                    }
                                    if (clearHorizontalGap) {
                                        gaps.setHorizontalGap(0.0);
                                    }
                                    // The target end bends are always transferred to the last piece
                                    transferBends(styleProvider, edge, e, gaps, false);
                                    gaps.setBends((Iterable) null);
                                    styleProvider.setGaps(e, gaps);
                                    // Complete path
                                    edgePath.segments.add(new BendStash.DummyEdgeRange(e, startIndex, segmentIndex));
                                }
                            }
                            if (debugMode) {
                                break;
                            }
                        }
                    }
                }
                if (debugMode) {
                    break;
                }
            }
        }
        // The second phase runs only when at least one edge was split.
        if (!com.syvoto.ylafc.util.ListUtils.isEmpty(edgePaths)) {
            // Expose the child nodes of the dummy edges, falling back to the stored ones
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,com.syvoto.ylafc.layout2.ChildNode[]> d =
                    graph.getDataRegistry().getOrCreateMap(com.syvoto.ylafc.routing.LayoutKeys.CHILD_NODES);
            if (config.childNodesEnabled) {
                graph.getDataRegistry().setEdgeValueSink(
                        com.syvoto.ylafc.layout2.ChildNode[].class,
                        com.syvoto.ylafc.routing.LayoutKeys.CHILD_NODES,
                        edge1 -> {
                            // Dummy edges that received fixed child nodes are answered from
                            // edgeChildNodes; all other edges fall back to the CHILD_NODES map.
                            com.syvoto.ylafc.layout2.ChildNode[] result = edgeChildNodes.get2(edge1);
                            if (result != null) {
                                return result;
                            }
                            return d != null ? d.get2(edge1) : null;
                        },
                        (com.syvoto.ylafc.util.KeyValueSink) null);
            }
            for (final BendStash.EdgePath path : edgePaths) {
                // Move the child nodes or the labels of the original edge onto its dummy edges
                if (config.labelsEnabled()) {
                    final EdgeKeys bends = config.getEdgeKeys(path.edge);
                    boolean transferLabels = true;
                    // With child nodes enabled, labels are never copied onto the pieces; child
                    // nodes from the CHILD_NODES map are moved instead, and if the edge has no
                    // entry there, nothing is moved.
                    if (config.childNodesEnabled) {
                        transferLabels = false;
                        if (d != null && d.get2(path.edge) != null) {
                            final com.syvoto.ylafc.layout2.ChildNode[] childNodes = d.get2(path.edge);
                            if (childNodes.length > 0) {
                                attachDummyEdges(styleProvider, edgeChildNodes, path, childNodes, bends);
                            }
                            transferLabels = debugMode;
                        }
                    }
                    if (transferLabels && config.labelsEnabled()) {
                        final com.syvoto.ylafc.graph.Label[] labels =
                                com.syvoto.ylafc.util.CollectionUtils2.toArray(com.syvoto.ylafc.graph.Label.class, path.edge.getLabelList());
                        if (labels.length > 0) {
                            attachEdgeNodes(styleProvider, bends, path, labels);
                        }
                    }
                }
                // Removal comes only after the label and child node transfer, which read the
                // labels and keys of the original edge.
                graph.removeEdge(path.edge);
                BendStash.DummyEdgeRange prev = null;
                for (int i = 0; i < path.segments.size(); i++) {
                    final BendStash.DummyEdgeRange segment = path.segments.get(i);
                    final com.syvoto.ylafc.graph.Edge e = segment.edge;
                    // The original edge's keys are indexed by original segment indices, which is
                    // why each DummyEdgeRange keeps its start and end index.
                    final EdgeKeys keys = config.getEdgeKeys(path.edge);
                    // Where a locked piece meets an unlocked one, the locked side gets bends that leave
                    // in the recorded direction or along the neighbouring segment
                    if (prev != null) {
                        // Unlocked piece followed by a locked one: the direction comes from the
                        // locked piece's first original segment, the alignment from the unlocked
                        // piece's last segment, and the bends go on the start of the locked piece.
                        if (!styleProvider.isLocked(prev.edge) && styleProvider.isLocked(e)) {
                            final com.syvoto.ylafc.geometry.Point[] points = com.syvoto.ylafc.graph.EdgePaths.toPointArray(prev.edge);
                            final com.syvoto.ylafc.geometry.Segment segment0 = com.syvoto.ylafc.graph.EdgePaths.segmentAt(points, com.syvoto.ylafc.graph.EdgePaths.segmentCount(points) - 1);
                            java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> bends;
                            final com.syvoto.ylafc.layout2.Direction3 predecessor = keys.sideAt(segment.startIndex);
                            if (predecessor != null) {
                                bends = createAlignedBends(predecessor, segment0, false,
                                        styleProvider.getGaps(e).getMetrics().getMinDistance());
                                if (debugMode) {
                                    bends = createSegmentBends(segment0, false, styleProvider.getGaps(e));
                                }
                            } else {
                                // Just align vertical or horizontal, with some spacing
                                bends = createSegmentBends(segment0, false, styleProvider.getGaps(e));
                            }
                            styleProvider.setBends(e, bends, true);
                        }
                        // Locked piece followed by an unlocked one: the direction recorded at the
                        // locked piece's last segment is reversed, because the bends belong to the
                        // end of the locked piece, not its start.
                        if (styleProvider.isLocked(prev.edge) && !styleProvider.isLocked(e)) {
                            final com.syvoto.ylafc.geometry.Segment segment0 = com.syvoto.ylafc.graph.EdgePaths.firstSegment(e);
                            final com.syvoto.ylafc.layout2.Direction3 predecessor = keys.sideAt(prev.endIndex);
                            java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> bends;
                            if (predecessor != null) {
                                final EdgeMetrics metrics = styleProvider.getGaps(e).getMetrics();
                                bends = createAlignedBends(com.syvoto.ylafc.layout2.Directions.opposite(predecessor), segment0, true,
                                        metrics.getMinDistance());
                                if (debugMode) {
                                    bends = createSegmentBends(segment0, true, styleProvider.getGaps(prev.edge));
                                }
                            } else {
                                // Just align vertical or horizontal
                                bends = createSegmentBends(segment0, true, styleProvider.getGaps(prev.edge));
                            }
                            styleProvider.setBends(prev.edge, bends, false);
                        }
                    }
                    prev = segment;
                    // Widen the gaps of locked octilinear pieces; shrinkOctilinearBends undoes this
                    if (styleProvider.isLocked(e)) {
                        final NodeGaps gaps = styleProvider.getGaps(e);
                        // Only locked pieces with octilinear style are widened;
                        // shrinkOctilinearBends checks the same two conditions.
                        if (gaps.getStyle() == RoutingStyle2.OCTILINEAR) {
                            gaps.setHorizontalGap(gaps.getHorizontalGap() + OCTILINEAR_OFFSET);
                            gaps.setVerticalGap(gaps.getVerticalGap() + OCTILINEAR_OFFSET);
                        }
                    }
                    if (debugMode) {
                        break;
                    }
                }
            }
        }
        return edgePaths;
    }

    /**
     * Copies the stored bends of one end of edge to the same end of targetEdge. With no stored
     * bends, it derives bends from the port's position on the node, and sets nothing if the port
     * lies on no side.
     */
    private static void transferBends(
            final EdgeStyleProvider styleProvider,
            final com.syvoto.ylafc.graph.Edge edge,
            final com.syvoto.ylafc.graph.Edge targetEdge,
            final NodeGaps gaps,
            final boolean start) {
        final Iterable<com.syvoto.ylafc.layout2.LabelSet> sideBends = styleProvider.getBends(edge, start);
        // Without stored bends, derive them from the port position
        if (sideBends == null) {
            final java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> endBends = createEndBends(edge, gaps, start);
            if (endBends != null) {
                styleProvider.setBends(targetEdge, endBends, start);
            }
            if (!AbstractPathSearchExtension.debugMode) {
                return;
            }
        }
        // Copying onto the edge itself would change nothing, so stored bends are only written to a
        // different target.
        if (targetEdge != edge) {
            styleProvider.setBends(targetEdge, sideBends, start);
        }
    }

    /**
     * Returns null when the port point lies on no side of its node; otherwise it returns a side
     * bend at the port point, added only when the minimum distance is positive, followed by an ANY
     * bend at that distance.
     */
    private static java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> createEndBends(
            final com.syvoto.ylafc.graph.Edge edge,
            final NodeGaps gaps,
            final boolean start) {
        // The port point is compared against the node's half width and half height, so
        // findNearestSide reads it relative to the node's centre.
        final com.syvoto.ylafc.geometry.Point point = start ? edge.sourcePoint() : edge.targetPoint();
        final com.syvoto.ylafc.layout2.PortSide portSide =
                findNearestSide(
                        start ? edge.getSource().getBounds() : edge.getTarget().getBounds(),
                        point);
        // No bends if the port lies on no side of the node
        final java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> portBends = com.syvoto.ylafc.layout2.PortSide.forValue(-1).equals(portSide)
                ? null
                : new java.util.ArrayList<>(2);
        if (portBends != null) {
            if (gaps.getMetrics().getMinDistance() > 0.0) {
                portBends.add(com.syvoto.ylafc.layout2.LabelSet.of(portSide, point, 0.0, 1, null));
            }
            portBends.add(com.syvoto.ylafc.layout2.LabelSet.of(com.syvoto.ylafc.layout2.PortSide.ANY, gaps.getMetrics().getMinDistance(), 1, null));
        }
        return portBends;
    }

    /**
     * Never returns null; the value for -1 is returned when the point lies on no side.
     */
    @Nonnull
    private static com.syvoto.ylafc.layout2.PortSide findNearestSide(final com.syvoto.ylafc.graph.BoundsRect bounds, @Nonnull final com.syvoto.ylafc.geometry.Point point) {
        final double left = -bounds.getWidth() * 0.5;
        final double right = bounds.getWidth() * 0.5;
        final double top = -bounds.getHeight() * 0.5;
        final double bottom = bounds.getHeight() * 0.5;
        // Points outside the node's box grown by PORT_TOLERANCE on every side belong to no side.
        if (Math.abs(point.x) > bounds.getWidth() * 0.5 + PORT_TOLERANCE
                || Math.abs(point.y) > bounds.getHeight() * 0.5 + PORT_TOLERANCE) {
            return com.syvoto.ylafc.layout2.PortSide.forValue(-1);
        }
        // Exact matches are tried in the order TOP, RIGHT, BOTTOM, LEFT, so a corner point such as
        // (right, top) yields TOP.
        if (point.y == top) {
            return com.syvoto.ylafc.layout2.PortSide.TOP;
        }
        if (point.x == right) {
            return com.syvoto.ylafc.layout2.PortSide.RIGHT;
        }
        if (point.y == bottom) {
            return com.syvoto.ylafc.layout2.PortSide.BOTTOM;
        }
        if (point.x == left) {
            return com.syvoto.ylafc.layout2.PortSide.LEFT;
        }
        // Otherwise pick the nearest side, if it lies within the tolerance
        com.syvoto.ylafc.layout2.PortSide side = com.syvoto.ylafc.layout2.PortSide.TOP;
        double d_min = Math.abs(top - point.y);
        final double d_r = Math.abs(right - point.x);
        if (d_r < d_min) {
            d_min = d_r;
            side = com.syvoto.ylafc.layout2.PortSide.RIGHT;
        }
        final double d_b = Math.abs(bottom - point.y);
        if (d_b < d_min) {
            d_min = d_b;
            side = com.syvoto.ylafc.layout2.PortSide.BOTTOM;
        }
        final double d_l = Math.abs(left - point.x);
        if (d_l < d_min) {
            d_min = d_l;
            side = com.syvoto.ylafc.layout2.PortSide.LEFT;
        }
        // Example with a node 20 wide and 10 high: point (9.8, 0) is 0.2 from the right side and
        // gives RIGHT, while the centre (0, 0) is 5 from top and bottom and gives no side.
        return d_min < PORT_TOLERANCE ? side : com.syvoto.ylafc.layout2.PortSide.forValue(-1);
    }

    /**
     * Creates simple port bends by perpendicular or horizontal alignment.
     */
    private static java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> createAlignedBends(
            @Nonnull final com.syvoto.ylafc.layout2.Direction3 direction,
            final com.syvoto.ylafc.geometry.Segment segment,
            final boolean clockwiseAtSuccessor,
            final double spacing) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        final java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> bends = new java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet>(3);
        // Vertical directions start with a zero-distance bend on TOP for UP or BOTTOM for DOWN.
        if (com.syvoto.ylafc.layout2.Direction3.UP.equals(direction) || com.syvoto.ylafc.layout2.Direction3.DOWN.equals(direction)) {
            final boolean up = com.syvoto.ylafc.layout2.Direction3.UP.equals(direction);
            bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    up
                            ? com.syvoto.ylafc.layout2.PortSide.TOP
                            : com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
            // For a horizontal segment, one sideways bend is chosen by comparing whether the
            // segment runs toward positive x with clockwiseAtSuccessor, then the vertical side
            // opposite the first bend is added at the spacing distance.
            if (segment.isHorizontal(1.0E-8)) {
                // Example: a segment running toward positive x with clockwiseAtSuccessor false
                // gives TOP at 0, RIGHT and BOTTOM at the spacing distance for UP.
                if (segment.getDeltaX() > 0.0 == clockwiseAtSuccessor) {
                    bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                    if (debugMode) {
                        bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                                com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                    }
                } else {
                    bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                }
                bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        up
                                ? com.syvoto.ylafc.layout2.PortSide.BOTTOM
                                : com.syvoto.ylafc.layout2.PortSide.TOP, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                if (debugMode) {
                    bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                    bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                }
            } else {
                // A segment that is not horizontal allows both LEFT and RIGHT at the spacing
                // distance.
                bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
            }
            if (!debugMode) {
                return bends;
            }
        }
        // Any direction other than UP, DOWN or RIGHT is treated like LEFT.
        bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                com.syvoto.ylafc.layout2.Direction3.RIGHT.equals(direction)
                        ? com.syvoto.ylafc.layout2.PortSide.RIGHT
                        : com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
        // Same pattern turned by a quarter: for a vertical segment, the sign of its y delta
        // against clockwiseAtSuccessor picks TOP or BOTTOM, then the horizontal side opposite the
        // first bend is added.
        if (segment.isVertical(1.0E-8)) {
            if (segment.getDeltaY() > 0.0 == clockwiseAtSuccessor) {
                bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.TOP, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                if (debugMode) {
                    bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
                }
            } else {
                bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
            }
            bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    com.syvoto.ylafc.layout2.Direction3.RIGHT.equals(direction)
                            ? com.syvoto.ylafc.layout2.PortSide.LEFT
                            : com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
            if (!debugMode) {
                return bends;
            }
        }
        // A segment that is not vertical allows both BOTTOM and TOP at the spacing distance.
        bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
        bends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                com.syvoto.ylafc.layout2.PortSide.TOP, com.syvoto.ylafc.geometry.Point.ZERO, spacing, 1, null));
        return bends;
    }

    /**
     * Child node i belongs to label i of the original edge and to the piece covering
     * bends.indexAt(i). A fixed child node on a locked piece is attached to that piece's entry in
     * edgeChildNodes, and any other child node gets a copy of its label on the piece.
     */
    private static void attachDummyEdges(
            final EdgeStyleProvider styleProvider,
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,com.syvoto.ylafc.layout2.ChildNode[]> edgeChildNodes,
            final BendStash.EdgePath edgePath,
            final com.syvoto.ylafc.layout2.ChildNode[] sideNodes,
            final EdgeKeys bends) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        final com.syvoto.ylafc.graph.Edge originalEdge = edgePath.edge;
        for (int i = 0; i < sideNodes.length; i++) {
            final com.syvoto.ylafc.layout2.ChildNode n = sideNodes[i];
            // findSegment throws an IllegalStateException when the index lies outside every
            // piece's range.
            final BendStash.DummyEdgeRange segment = edgePath.findSegment(bends.indexAt(i));
            boolean copyLabel = true;
            if (bends.isFixed(i) && styleProvider.isLocked(segment.edge)) {
                // Keep the child node with the locked dummy edge
                appendEdgeBends(segment.edge, n, edgeChildNodes);
                copyLabel = debugMode;
            }
            if (copyLabel) {
                // Copy the label onto the dummy edge and align the child node with it
                final com.syvoto.ylafc.graph.Label label = com.syvoto.ylafc.util.CollectionUtils2.toArray(com.syvoto.ylafc.graph.Label.class, originalEdge.getLabelList())[i];
                final com.syvoto.ylafc.geometry.Bounds bounds = label.getBounds();
                final com.syvoto.ylafc.graph.Label clone = segment.edge.addLabel(bounds);
                styleProvider.setLabelData(clone, styleProvider.getLabelData(label));
                clone.setBounds(bounds);
                // The child node takes the original label's shape, so it lines up with the copy
                // placed on the dummy edge.
                n.setBounds(label.getShape());
            }
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * Arrays in edgeChildNodes are replaced rather than grown: with [a, b] stored, appending c
     * stores a new array [a, b, c].
     */
    private static void appendEdgeBends(
            final com.syvoto.ylafc.graph.Edge target,
            final com.syvoto.ylafc.layout2.ChildNode item,
            final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Edge,com.syvoto.ylafc.layout2.ChildNode[]> edgeChildNodes) {
        if (edgeChildNodes.get2(target) == null) {
            edgeChildNodes.put2(target, new com.syvoto.ylafc.layout2.ChildNode[] { item});
            if (!AbstractPathSearchExtension.debugMode) {
                return;
            }
        }
        final com.syvoto.ylafc.layout2.ChildNode[] items = edgeChildNodes.get2(target);
        final com.syvoto.ylafc.layout2.ChildNode[] bends = new com.syvoto.ylafc.layout2.ChildNode[items.length + 1];
        System.arraycopy(items, 0, bends, 0, items.length);
        bends[bends.length - 1] = item;
        edgeChildNodes.put2(target, bends);
    }

    /**
     * Copies each label whose segment index is not a flagged index onto the piece covering that
     * index, and records the original label on the piece so applyPathLayout can copy the routed
     * bounds back. Labels on flagged segments are not copied.
     */
    private static void attachEdgeNodes(
            final EdgeStyleProvider edgeProvider,
            final EdgeKeys bends,
            final BendStash.EdgePath edgePath,
            final com.syvoto.ylafc.graph.Label[] labels) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        // The flagged indices go into a set so each label needs only one lookup.
        final HashSet<Integer> bendIndices = com.syvoto.ylafc.util.CollectionUtils.toHashSet(bends.indices());
        for (int i = 0; i < labels.length; i++) {
            final com.syvoto.ylafc.graph.Label l = labels[i];
            if (!bendIndices.contains(bends.indexAt(i))) {
                final BendStash.DummyEdgeRange segment = edgePath.findSegment(bends.indexAt(i));
                final com.syvoto.ylafc.geometry.Bounds bounds = l.getBounds();
                final com.syvoto.ylafc.graph.Label label = segment.edge.addLabel(bounds);
                edgeProvider.setLabelData(label, edgeProvider.getLabelData(l));
                label.setBounds(bounds);
                // The copy and the original are added in the same order, so label i of the dummy
                // edge matches nodes entry i.
                segment.addNode(l);
            }
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * Sets e's points to points[startIndex] through points[endIndex], so endIndex works as an
     * exclusive segment bound; for example 1 and 3 take segments 1 and 2 and give three points.
     * The callers always pass endIndex greater than startIndex.
     */
    private static void setSegmentBends(
            final com.syvoto.ylafc.graph.Edge e,
            final com.syvoto.ylafc.geometry.Point[] points,
            final int startIndex,
            final int endIndex) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.geometry.Point> bendList = new com.syvoto.ylafc.util.NodeList<>();
        for (int i = startIndex; i < endIndex; i++) {
            final com.syvoto.ylafc.geometry.Segment segment = com.syvoto.ylafc.graph.EdgePaths.segmentAt(points, i);
            bendList.add(segment.getStart());
            if (debugMode) {
                return;
            }
            if (i == endIndex - 1) {
                bendList.add(segment.getEnd());
            }
            if (debugMode) {
                break;
            }
        }
        com.syvoto.ylafc.graph.EdgePaths.setAllPoints(e, bendList);
    }

    private static java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> createSegmentBends(
            final com.syvoto.ylafc.geometry.Segment segment,
            final boolean clockwiseAtSuccessor,
            final NodeGaps gaps) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        // Example: padding 2 with octilinear style gives 2 + max(4, 5) = 7 on the far sides,
        // padding 4 gives 4 + 8 = 12, and any other style keeps just the padding.
        final double spacing = gaps.getMetrics().getPadding();
        final double segmentSpacing = spacing + (gaps.getStyle() == RoutingStyle2.OCTILINEAR
                ? Math.max(spacing * 2.0, 5.0)
                : 0.0);
        final java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet> segmentBends =
                new java.util.ArrayList<com.syvoto.ylafc.layout2.LabelSet>(3);
        // A horizontal span is tested first. A segment that is neither a horizontal nor a vertical
        // span gets a single ANY bend.
        if (SegmentUtil.isHorizontalSpan(segment, 1.0E-6)) {
            // The near side is picked as in createAlignedBends, but at distance 0, while both
            // perpendicular sides get the wider segment spacing.
            if (segment.getDeltaX() > 0.0 == clockwiseAtSuccessor) {
                segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
                if (debugMode) {
                    segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
                }
            } else {
                segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
            }
            segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    com.syvoto.ylafc.layout2.PortSide.TOP, com.syvoto.ylafc.geometry.Point.ZERO, segmentSpacing, 1, null));
            segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, segmentSpacing, 1, null));
            if (!debugMode) {
                return segmentBends;
            }
        }
        if (SegmentUtil.isVerticalSpan(segment, 1.0E-6)) {
            if (segment.getDeltaY() > 0.0 == clockwiseAtSuccessor) {
                segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.TOP, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
                if (debugMode) {
                    segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                            com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
                }
            } else {
                segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                        com.syvoto.ylafc.layout2.PortSide.BOTTOM, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
            }
            segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    com.syvoto.ylafc.layout2.PortSide.RIGHT, com.syvoto.ylafc.geometry.Point.ZERO, segmentSpacing, 1, null));
            segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                    com.syvoto.ylafc.layout2.PortSide.LEFT, com.syvoto.ylafc.geometry.Point.ZERO, segmentSpacing, 1, null));
            if (!debugMode) {
                return segmentBends;
            }
        }
        segmentBends.add(com.syvoto.ylafc.layout2.LabelSet.of(
                com.syvoto.ylafc.layout2.PortSide.ANY, com.syvoto.ylafc.geometry.Point.ZERO, 0.0, 1, null));
        return segmentBends;
    }

    /**
     * Subtracts OCTILINEAR_OFFSET from the gaps of every locked octilinear piece, taking back the
     * widening done by collectEdgePaths. It must be given the same paths while each piece has the
     * same lock state, and each path only once, or the gaps end up changed.
     */
    static void shrinkOctilinearBends(final EdgeStyleProvider edgeProvider, final java.util.ArrayList<BendStash.EdgePath> edgePaths) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (edgePaths != null && !com.syvoto.ylafc.util.ListUtils.isEmpty(edgePaths)) {
            for (final BendStash.EdgePath path : edgePaths) {
                for (int pathEdgeIndex = 0; pathEdgeIndex < path.segments.size(); pathEdgeIndex++) {
                    final com.syvoto.ylafc.graph.Edge e = path.segments.get(pathEdgeIndex).edge;
                    final boolean locked = edgeProvider.isLocked(e);
                    if (locked || debugMode) {
                        final NodeGaps gaps = edgeProvider.getGaps(e);
                        if (gaps.getStyle() == RoutingStyle2.OCTILINEAR) {
                            gaps.setHorizontalGap(gaps.getHorizontalGap() - OCTILINEAR_OFFSET);
                            gaps.setVerticalGap(gaps.getVerticalGap() - OCTILINEAR_OFFSET);
                        }
                        if (debugMode) {
                            break;
                        }
                    }
                }
                if (debugMode) {
                    break;
                }
            }
        }
    }

    /**
     * Merges the dummy edges of each path back into the original edge and removes the bend nodes.
     */
    static void applyPathLayout(
            final com.syvoto.ylafc.graph.Graph graph,
            final EdgeStyleProvider styleProvider,
            final java.util.ArrayList<BendStash.EdgePath> edgePaths) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (edgePaths != null && !com.syvoto.ylafc.util.ListUtils.isEmpty(edgePaths)) {
            // For each path, the pieces' points are joined into the original edge, the routed
            // label bounds are copied back, and the bend nodes are removed.
            for (final BendStash.EdgePath path : edgePaths) {
                final com.syvoto.ylafc.graph.Edge edge = path.edge;
                graph.detach(edge);
                final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.geometry.Point> bends = new com.syvoto.ylafc.util.NodeList<>();
                for (int pathEdgeIndex = 0; pathEdgeIndex < path.segments.size(); pathEdgeIndex++) {
                    final com.syvoto.ylafc.graph.Edge e = path.segments.get(pathEdgeIndex).edge;
                    // Each piece is expected to have at least two points, because the joint check
                    // below reads the second point.
                    final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.geometry.Point> points = com.syvoto.ylafc.graph.EdgePaths.allPoints(e);
                    // Remove collinear bends of locked pieces
                    if (styleProvider.isLocked(e)) {
                        removeCollinearPoints(points);
                    }
                    // The joint shared with the previous piece appears once, and not at all if it lies on a straight line
                    if (bends.count != 0) {
                        bends.removeLast();
                        if (isRedundant(bends.getLast(), points.getFirst(), points.firstNode().getNextLink().getValue())) {
                            points.removeFirst();
                        }
                    }
                    bends.addAll(points);
                    if (debugMode) {
                        break;
                    }
                }
                // The joined list replaces all points of the original edge.
                com.syvoto.ylafc.graph.EdgePaths.setAllPoints(edge, bends);
                // Copy the label bounds of the dummy edges back to the original labels
                for (int pathEdgeIndex = 0; pathEdgeIndex < path.segments.size(); pathEdgeIndex++) {
                    final BendStash.DummyEdgeRange segment = path.segments.get(pathEdgeIndex);
                    final com.syvoto.ylafc.graph.Edge e = segment.edge;
                    // Only pieces that got labels from attachEdgeNodes have nodes; the dummy
                    // edge's labels and these nodes share the same order.
                    if (segment.nodes != null) {
                        final com.syvoto.ylafc.graph.Label[] labels =
                                com.syvoto.ylafc.util.CollectionUtils2.toArray(com.syvoto.ylafc.graph.Label.class, e.getLabelList());
                        for (int i = 0; i < labels.length; i++) {
                            final com.syvoto.ylafc.geometry.Bounds bounds = labels[i].getBounds();
                            segment.nodes.get(i).setBounds(bounds);
                            if (debugMode) {
                                break;
                            }
                        }
                    }
                    if (debugMode) {
                        break;
                    }
                }
                // Bend nodes need to be removed from the graph, too.
                for (final com.syvoto.ylafc.graph.Node bendNode : path.bendNodes) {
                    graph.removeNode(bendNode);
                    if (debugMode) {
                        break;
                    }
                    if (debugMode) {
                        break;
                    }
                }
                if (debugMode) {
                    break;
                }
            }
        }
    }

    /**
     * Removes the inner points of a polyline that lie on a line with their neighbours; the first
     * and last points are never removed, and lists with fewer than three points are left as they
     * are.
     */
    static void removeCollinearPoints(final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.geometry.Point> points) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (points.size() < 3) {
            return;
        }
        com.syvoto.ylafc.util.Node2<com.syvoto.ylafc.geometry.Point> before = points.firstNode();
        com.syvoto.ylafc.util.Node2<com.syvoto.ylafc.geometry.Point> middle = before.getNextLink();
        com.syvoto.ylafc.util.Node2<com.syvoto.ylafc.geometry.Point> after = middle.getNextLink();
        while (after != null) {
            final com.syvoto.ylafc.util.Node2<com.syvoto.ylafc.geometry.Point> following = after.getNextLink();
            // After a removal, before stays in place, so a run of collinear points is cut down to
            // its ends. Example: (0,0),(1,0),(2,0),(2,1) loses only (1,0).
            if (isRedundant(before.getValue(), middle.getValue(), after.getValue())) {
                points.removeNode(middle);
                if (debugMode) {
                    before = middle;
                }
            } else {
                before = middle;
            }
            // Advance the window by one point
            middle = after;
            after = following;
            if (debugMode) {
                break;
            }
        }
    }

    private static boolean isRedundant(@Nonnull final com.syvoto.ylafc.geometry.Point a, @Nonnull final com.syvoto.ylafc.geometry.Point b, @Nonnull final com.syvoto.ylafc.geometry.Point c) {
        // Counts as collinear under the exact test or under the precision-based test with
        // precision argument 6.
        return com.syvoto.ylafc.geometry.LineGeometry.isCollinear(a, b, c) || com.syvoto.ylafc.geometry.LineGeometry.isCollinearAtPrecision(a, b, c, 6);
    }

    /**
     * Returns true if all segments are flagged.
     */
    private static boolean allSegmentsFlagged(final boolean[] flagged) {
        final boolean debugMode = AbstractPathSearchExtension.debugMode;
        // Returns false at the first unflagged segment; an empty array gives true, but callers
        // pass one only after finding a valid index.
        for (int i = 0; i < flagged.length; i++) {
            final boolean flag = flagged[i];
            if (debugMode) {
                return flag;
            }
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    /**
     * Group mates whose bindings initialize unregistered, or null when the routed edge forms its
     * own group.
     */
    private java.util.ArrayList<BendStash.EdgeBends> stash;

    /**
     * The dummy edges and bend nodes that replace a split edge.
     */
    static final class EdgePath {

        /**
         * The original edge, which is out of the graph between collectEdgePaths and
         * applyPathLayout.
         */
        final com.syvoto.ylafc.graph.Edge edge;

        /**
         * Pieces in order from source to target; their index ranges cover every segment of the
         * original edge once.
         */
        final java.util.ArrayList<BendStash.DummyEdgeRange> segments;

        /**
         * The joint nodes between consecutive pieces, in creation order, removed again by
         * applyPathLayout.
         */
        final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> bendNodes;

        EdgePath(final com.syvoto.ylafc.graph.Edge e) {
            this.segments = new java.util.ArrayList<>(4);
            this.bendNodes = new com.syvoto.ylafc.util.NodeList<>();
            this.edge = e;
        }

        /**
         * Linear search that returns the first piece whose inclusive range contains segmentIndex,
         * and throws if none does.
         */
        final BendStash.DummyEdgeRange findSegment(final int segmentIndex) {
            final boolean debugMode = AbstractPathSearchExtension.debugMode;
            for (int i = 0; i < this.segments.size(); i++) {
                final BendStash.DummyEdgeRange segment = this.segments.get(i);
                if (segmentIndex >= segment.startIndex && segmentIndex <= segment.endIndex) {
                    return segment;
                }
                if (debugMode) {
                    break;
                }
            }
            throw new IllegalStateException("No dummy edge found for segment index " + segmentIndex);
        }
    }

    /**
     * One piece of a split edge, covering original segments startIndex through endIndex, both
     * inclusive.
     */
    static final class DummyEdgeRange {

        com.syvoto.ylafc.graph.Edge edge;

        int startIndex;

        int endIndex;

        /**
         * Original labels whose copies sit on this dummy edge, in the same order; created on the
         * first addNode and null until then.
         */
        java.util.ArrayList<com.syvoto.ylafc.graph.Label> nodes;

        DummyEdgeRange(final com.syvoto.ylafc.graph.Edge e, final int s, final int t) {
            this.edge = e;
            this.startIndex = s;
            this.endIndex = t;
        }

        final void addNode(final com.syvoto.ylafc.graph.Label node) {
            if (this.nodes == null) {
                this.nodes = new java.util.ArrayList<com.syvoto.ylafc.graph.Label>(3);
            }
            this.nodes.add(node);
        }
    }

    /**
     * A group mate together with the bindings taken from it, so restoreBends can register them
     * again and put them back under the same edge.
     */
    private static final class EdgeBends {

        public final com.syvoto.ylafc.graph.Edge edge;

        public final java.util.ArrayList<NodeBoundsVisibility.ItemBinding> bends;

        public EdgeBends(final com.syvoto.ylafc.graph.Edge edge, final java.util.ArrayList<NodeBoundsVisibility.ItemBinding> bends) {
            this.edge = edge;
            this.bends = bends;
        }
    }
}
