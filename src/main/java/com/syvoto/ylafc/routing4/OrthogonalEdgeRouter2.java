package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Per-run state (segmentsByEdge, nodeInfos, endpointHelper, the layout-data maps) is only valid
 * between a routeEdges call and the following clearState; getSegments, getNodeInfo and the checks
 * built on them read that state and must not be called outside that window.
 */
final class OrthogonalEdgeRouter2 {

    /**
     * Coordinates closer than this count as equal, so a segment from (10, 0) to (10.4, 50) is
     * vertical. EndpointHelper uses the constant; the helpers below repeat the same value as a
     * literal.
     */
    static final double AXIS_TOLERANCE = 0.51;
    /**
     * Used by hasValidSegmentAngles both as a coordinate difference and as an angle difference in
     * radians.
     */
    private static final double ANGLE_TOLERANCE = 0.01;
    /**
     * Layout-data key for the per-edge cache: each entry is an Object[2] whose slot 0 markRouted
     * sets to true and whose slot 1 computeSegmentRanges fills with a Pair2 range.
     */
    static final DefaultValueProperty<Object[]> LAYOUT_DATA_KEY = LayoutDataKeys.ytfAutoScopeInfo;
    private static final int MIN_SEGMENT_LENGTH = 30;

    /**
     * Set from the context's obstacle flag; when true, node labels are left out of the sweep,
     * while node obstacles are added regardless.
     */
    private boolean ignoreObstacles;
    /**
     * Set from the context's handle flag; when true, edge labels are not turned into
     * EdgeCandidates, so no label collisions are checked and allowsBendChanges depends on
     * allowPortMoves alone.
     */
    private boolean ignoreHandles;
    /**
     * True when the context timeout is below one second; adjustEndpoints then moves ends whose end
     * segment is not horizontal or vertical.
     */
    private boolean shortTimeout;
    /**
     * When true, a colliding edge label is flagged on its EdgeKeys instead of marking the segment
     * it collides with.
     */
    private boolean allowPortMoves;
    /**
     * Cleared by prepareRouting; routeWithRules does nothing while it is true.
     */
    private boolean routingComplete;
    /**
     * Grid used by checkGridAlignment; a spacing of 0 or below switches the grid test off.
     */
    private Point gridOrigin;
    private double gridSpacing;
    /**
     * Set whenever a label candidate is flagged instead of a segment being marked; clearState
     * resets it.
     */
    boolean segmentsChanged;
    /**
     * Indexed by edge.getIndex(); createSegments replaces an edge's row whenever its path changes,
     * which also discards the changed marks of the old segments.
     */
    private RouteSegment[][] segmentsByEdge;
    /**
     * One EdgeKeys per edge, created in routeEdges and removed from the graph by clearState;
     * getNodeInfo returns null outside that span.
     */
    private ValueMap2<Edge, EdgeKeys> nodeInfos;
    /**
     * Created per routeEdges run for the graph being routed and dropped by clearState.
     */
    private EndpointHelper endpointHelper;
    /**
     * Both cache fields hold the same layout-data map; when the graph has none, they stay null and
     * markRouted and computeSegmentRanges write nothing.
     */
    private ValueMap2<Edge, Object[]> pathCache;
    private ValueMap2<Edge, Object[]> pathCacheView;
    /**
     * The four group maps come from layout data under keys whose names differ from the field names
     * (see routeEdges); canMergeRouteSegments compares their values to decide whether two edges
     * may share a path.
     */
    private ValueMap2<Edge, Object> sourcePortData;
    private ValueMap2<Edge, Object> targetPortData;
    private ValueMap2<Edge, Object> sourceLabelData;
    private ValueMap2<Edge, Object> targetLabelData;
    private final LayoutConfigBuilder context;
    /**
     * Tolerance for the grid test, for the self-crossing test and for shrinking label boxes in
     * canAssignBounds.
     */
    final double epsilon;
    /**
     * Backbone settings per edge; mergeOverlappingSegments may replace this with a view that hides
     * dropped edges, and isSameSegmentEndpoints reads the current map.
     */
    private ValueMap2<Edge, BackboneSettings> routeOverrides;
    /**
     * Keeps the map that prepareRouting read, so the original overrides stay reachable after
     * routeOverrides is wrapped.
     */
    private ValueMap2<Edge, BackboneSettings> baseOverrides;
    private static final double ANGLE_135 = 2.356194490192345;
    private static final double ANGLE_90 = 1.5707963267948966;
    private static final double ANGLE_180 = 3.141592653589793;
    private static final double ANGLE_360 = 6.283185307179586;

    /**
     * The grid origin starts at a default Point and is replaced by prepareRouting when the context
     * has a spacing policy.
     */
    OrthogonalEdgeRouter2(LayoutConfigBuilder context) {
        this.gridOrigin = new Point();
        this.context = context;
        this.epsilon = 1e-06;
    }

    /**
     * Returns null before routeEdges has created the edge map and after clearState, so callers
     * must run inside a routing run.
     */
    final EdgeKeys getNodeInfo(Edge edge) {
        return nodeInfos != null ? nodeInfos.get2(edge) : null;
    }

    /**
     * Dereferences the EdgeKeys directly, so it needs a record for the edge; within routeEdges
     * every edge gets one in the first loop before any rule reads the style.
     */
    @Nonnull
    final RoutingStyle2 getRoutingStyle(Edge edge) {
        return getNodeInfo(edge).gaps.getRoutingStyle();
    }

    /**
     * Returns null when no edge selected by okSinks allows rerouting; otherwise a map that is true
     * for each edge selected by okSinks whose EdgeKeys ended dirty or with changed indices. The
     * order matters: segments and label candidates must exist before the style rules mark
     * anything, the sweep runs on the marked state so fixed segments are skipped, and the later
     * passes read the marks the sweep produced.
     */
    final ValueMap2<Edge, Boolean> routeEdges(Graph graph, ValueMap2<Edge, Boolean> okSinks) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (!this.prepareRouting(graph, okSinks)) {
            return null;
        }
        // Rows are addressed by edge index, so edge indices must lie below the edge count.
        this.segmentsByEdge = new RouteSegment[graph.getEdges().size()][];
        this.endpointHelper = new EndpointHelper(graph, this);
        // The same EdgeKeys map is handed to the context, which therefore sees the records created
        // here.
        this.nodeInfos = graph.createEdgeMap(EdgeKeys.class, null);
        this.context.setEdgeKeys(this.nodeInfos);
        // Optional cache from earlier runs; absent means no ranges or routed flags are stored.
        ValueMap2 layoutData = graph.getLayoutData().get(LAYOUT_DATA_KEY);
        if (layoutData != null) {
            this.pathCacheView = layoutData;
            this.pathCache = layoutData;
        }

        // Everything the sweep must compare goes into one list: label candidates, segments of
        // clean edges, node obstacles and node labels. The two flags let the sweep be skipped when
        // there are no segments or nothing besides segments.
        NodeList intersectionItems = new NodeList<>();
        int hasEdgeSegments = 0;
        int hasOtherItems = 0;
        // Created once for the whole run and used both by the style rules per edge and by apply
        // after all collisions are known.
        PortConstraintResolver resolver = new PortConstraintResolver(graph);
        Iterator edgeIterator = graph.getEdges().iterator();
        OrthogonalEdgeRouter2 router;
        while (true) {
            if (edgeIterator.hasNext()) {
                Edge edge = (Edge) edgeIterator.next();
                int edgeIndex = edge.getIndex();
                router = this;
                if (debugMode) {
                    break;
                }
                // The record is built once from the context's gaps, bend cost and routing style
                // plus the edge's okSinks value, which must be non-null for every edge.
                if (router.getNodeInfo(edge) == null) {
                    this.nodeInfos.put2(edge, new EdgeKeys(this.context.getGaps(edge), this.context.getBendCost(edge), this.context.getRoutingStyle(edge), okSinks.get2(edge).booleanValue()));
                }
                EdgeKeys info = this.getNodeInfo(edge);
                // Segments must exist before labels are tied to them and before the style rules,
                // which mark segments by index.
                this.createSegments(edge);
                labelBlock: {
                    if (!this.ignoreHandles) {
                        // Each label becomes an EdgeCandidate whose sweep bounds are the
                        // axis-parallel box around its oriented layout bounds; the list is stored
                        // on the EdgeKeys so later steps can find the edge's labels by position.
                        Label[] labels = CollectionUtils2.toArray(Label.class, edge.getLabels());
                        if (labels.length > 0) {
                            ArrayList labelCandidates = new ArrayList<>(labels.length);
                            int i = 0;
                            while (true) {
                                if (i < labels.length) {
                                    Bounds b = labels[i].getLayoutBounds();
                                    EdgeCandidate c = new EdgeCandidate(edge, labels[i], OrientedRectangles.bounds(b), b, i);
                                    intersectionItems.add(c);
                                    labelCandidates.add(c);
                                    i++;
                                    if (debugMode) {
                                        break;
                                    }
                                    if (!debugMode) {
                                        continue;
                                    }
                                }
                                info.setCandidates(labelCandidates);
                                hasOtherItems = 1;
                                break;
                            }
                            int k = 0;
                            do {
                                if (k >= labelCandidates.size()) {
                                    break;
                                }
                                // Each label is tied to the segment nearest to it; a later
                                // collision of the label is ignored when that segment is already
                                // fixed, since the segment will be rerouted anyway.
                                info.setCandidateIndex(k, findClosestSegment(((EdgeCandidate) labelCandidates.get(k)).getLayoutBounds(), this.segmentsByEdge[edgeIndex]));
                                k++;
                                if (debugMode) {
                                    break labelBlock;
                                }
                            } while (!debugMode);
                        }
                    }
                    // Only eligible edges get the style rules and the grid check; both may move an
                    // end, rebuild the edge's segments and mark segments.
                    if (info.isEligible()) {
                        this.routeWithRules(edge, resolver);
                        this.checkGridAlignment(edge, graph, resolver);
                    }
                }
                // Segments of dirty edges are not swept: the whole edge is rerouted, so its
                // collisions do not matter.
                if (!info.isDirty()) {
                    int i = 0;
                    while (true) {
                        if (i < this.segmentsByEdge[edgeIndex].length) {
                            intersectionItems.add(this.segmentsByEdge[edgeIndex][i]);
                            i++;
                            if (debugMode) {
                                break;
                            }
                            if (!debugMode) {
                                continue;
                            }
                        }
                        hasEdgeSegments = 1;
                        break;
                    }
                }
                if (!debugMode) {
                    continue;
                }
            }
            // These run once the edge iterator is exhausted; the group maps are read from keys
            // whose names differ from the fields, for example sourcePortData comes from
            // TARGET_PORT_GROUP_ID_KEY.
            this.sourcePortData = graph.getLayoutData().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
            this.targetPortData = graph.getLayoutData().get(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
            this.sourceLabelData = graph.getLayoutData().get(LayoutDefaults.NODE_MARGIN_KEY);
            router = this;
            break;
        }
        router.targetLabelData = graph.getLayoutData().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        // Optional node insets map; getObstacleBounds falls back to zero insets for nodes without
        // an entry.
        ValueMap2 nodeInsets = graph.getLayoutData().get(LayoutDefaults.NODE_INSETS_PROVIDER);
        nodes: for (Node node : graph.getNodes()) {
            boolean groupNode = graph.isGroupNode(node);
            // The outer box grows by the obstacle margin less 0.51, so a margin of 10 widens each
            // side by 9.49 and a margin of 0.51 or less adds nothing; the inner box is the node
            // plus its insets.
            Rectangle outerBounds = getObstacleBounds(node, nodeInsets, this.context.getObstacleMargin() > 0.51 ? this.context.getObstacleMargin() - 0.51 : 0.0);
            Rectangle innerBounds = getObstacleBounds(node, nodeInsets, 0.0);
            // The fourth argument, isEndpoint, gets the group-node flag, so the endpoint rules in
            // the collector and in checkPortConstraint apply to group nodes.
            intersectionItems.add(new NodeObstacle(node, outerBounds, innerBounds, groupNode));
            hasOtherItems = 1;
            // Node labels are only obstacles when obstacle handling is on.
            if (!this.ignoreObstacles) {
                Iterator labelIterator = node.getLabels().iterator();
                do {
                    if (!labelIterator.hasNext()) {
                        break;
                    }
                    Bounds labelBounds = ((NodeLabel) labelIterator.next()).getLayoutBounds();
                    intersectionItems.add(new NodeLabelObstacle(labelBounds));
                    hasOtherItems = 1;
                    if (debugMode) {
                        continue nodes;
                    }
                } while (!debugMode);
            }
            if (debugMode) {
                break;
            }
        }
        // The collector receives the pairs reported by the sweep; it marks segment conflicts
        // directly and only records label collisions, which are settled in the loop below.
        PortEntry2Collector collector = new PortEntry2Collector(this);
        if (hasOtherItems != 0 && hasEdgeSegments != 0) {
            Intersections.intersect(intersectionItems, collector);
        }
        Iterator iterator;
        Object current = null;
        int pending;
        process: {
            // labelHits may list a candidate once per collision; the first visit processes all its
            // collisions and clears them, so later visits find null and skip. For each candidate
            // whose nearest segment is not fixed, the first collision that canAssign accepts
            // either flags the label (when ports may move) or marks the colliding segment; a
            // non-segment collision without port moves ends the scan with no effect.
            if (!ListUtils.isEmpty(collector.getLabelHits())) {
                iterator = collector.getLabelHits().iterator();
                candidates: while (true) {
                    boolean hasNext = iterator.hasNext();
                    hits: while (hasNext) {
                        EdgeCandidate candidate = (EdgeCandidate) iterator.next();
                        ArrayList collisions = candidate.getCollisions();
                        current = collisions;
                        if (!debugMode) {
                            if (current != null) {
                                Edge edge = candidate.getOwner();
                                EdgeKeys info = this.getNodeInfo(edge);
                                int segmentIndex = info.getCandidateIndex(candidate.getIndex());
                                if (this.isFixed(this.segmentsByEdge[edge.getIndex()][segmentIndex]) && !debugMode) {
                                    continue candidates;
                                }
                                for (BoundsProvider other : (ArrayList<BoundsProvider>) collisions) {
                                    hasNext = this.canAssign(candidate, other);
                                    if (debugMode) {
                                        continue hits;
                                    }
                                    if (hasNext) {
                                        if (this.allowPortMoves) {
                                            info.setCandidateFlag(candidate.getIndex(), true);
                                            this.segmentsChanged = true;
                                            if (!debugMode) {
                                                break;
                                            }
                                        }
                                        if (!(other instanceof RouteSegment)) {
                                            break;
                                        }
                                        this.markSegmentModified((RouteSegment) other);
                                        if (!debugMode) {
                                            break;
                                        }
                                    }
                                    if (debugMode) {
                                        break;
                                    }
                                }
                                candidate.clearCollisions();
                            }
                            if (debugMode) {
                                break;
                            }
                            continue candidates;
                        }
                        pending = 1;
                        break process;
                    }
                    break;
                }
            }
            // The resolver applies its port decisions before the marks are widened.
            // adjustAdjacentSegments then records changed indices, and adjustParallelEdges,
            // mergeOverlappingSegments and finalizeCurvedEdges all treat an edge with indices or a
            // dirty flag as changed, so they must run after it.
            resolver.apply(graph, this);
            this.adjustAdjacentSegments();
            this.adjustParallelEdges(graph);
            this.mergeOverlappingSegments(graph);
            this.finalizeCurvedEdges(graph);
            iterator = graph.getEdges().iterator();
            pending = 0;
        }
        // Calls refreshSegmentFlags once for every edge, after all marks are final, so each
        // label's flags reflect the final state of its segment.
        while (true) {
            if (pending != 0) {
                this.refreshSegmentFlags((Edge) current);
                if (!debugMode) {
                    pending = 0;
                    continue;
                }
            } else if (iterator.hasNext()) {
                current = iterator.next();
                pending = 1;
                continue;
            }
            break;
        }
        // Edges not selected by okSinks stay false even when they were marked, because only the
        // selected edges are reported.
        ValueMap2 result = ValueMaps.create(Boolean.class, false);
        ValueMap2 returned;
        for (Edge edge : graph.getEdges()) {
            returned = okSinks;
            if (debugMode) {
                return returned;
            }
            if ((Boolean) returned.get2(edge)) {
                EdgeKeys info = this.getNodeInfo(edge);
                if (info.isDirty() || info.getIndices() != null) {
                    result.put2(edge, Boolean.valueOf(true));
                }
            }
            if (debugMode) {
                break;
            }
        }
        // Ranges are written last, once every edge's indices and dirty flag are final.
        this.computeSegmentRanges(graph);
        returned = result;
        return returned;
    }

    /**
     * When true, moving an end re-evaluates the labels on the moved end segment through
     * applyPortOffsets.
     */
    private boolean allowsBendChanges() {
        return this.allowPortMoves || !this.ignoreHandles;
    }

    /**
     * Reads the context flags and grid into fields and returns whether at least one edge with a
     * true filter value has routing style PATH_AS_NEEDED or SEGMENTS_AS_NEEDED; the scan stops at
     * the first such edge. The filter must hold a non-null Boolean for every edge it visits.
     */
    private boolean prepareRouting(Graph graph, ValueMap2<Edge, Boolean> filter) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        this.ignoreHandles = !this.context.isHandlesEnabled();
        this.ignoreObstacles = !this.context.isObstaclesEnabled();
        this.routingComplete = false;
        this.allowPortMoves = this.context.isPortMovesAllowed();
        // A timeout of 999 ms sets shortTimeout; 1000 ms or more clears it.
        if (this.context.getTimeout().toMillis() < 1000L) {
            this.shortTimeout = true;
            if (debugMode) {
                this.shortTimeout = false;
            }
        } else {
            this.shortTimeout = false;
        }

        // Without a spacing policy the grid test is off; with one, both spacing and origin come
        // from the policy.
        SpacingPolicy spacing = this.context.getSpacingPolicy();
        if (spacing != null) {
            this.gridSpacing = spacing.getSpacing();
            this.gridOrigin = new Point(spacing.getOriginX(), spacing.getOriginY());
            if (debugMode) {
                this.gridSpacing = 0.0;
            }
        } else {
            this.gridSpacing = 0.0;
        }

        boolean routable = false;
        Iterator edgeIterator = graph.getEdges().iterator();
        boolean included;
        while (true) {
            search: {
                if (edgeIterator.hasNext()) {
                    Edge edge = (Edge) edgeIterator.next();
                    included = filter.get2(edge).booleanValue();
                    if (debugMode) {
                        break;
                    }
                    if (!included && !debugMode) {
                        continue;
                    }
                    RoutingStyle style = this.context.getRoutingStyle(edge);
                    if (Objects.equals(style, RoutingStyle.PATH_AS_NEEDED) || Objects.equals(style, RoutingStyle.SEGMENTS_AS_NEEDED)) {
                        routable = true;
                        if (!debugMode) {
                            break search;
                        }
                    }
                    if (!debugMode) {
                        continue;
                    }
                }
            }
            included = routable;
            break;
        }

        if (!included) {
            return false;
        }
        // Backbone settings are only read when routing goes ahead; the same map is kept in both
        // fields.
        this.routeOverrides = graph.getLayoutData().get(LayoutConfigBuilder.BACKBONE_KEY);
        this.baseOverrides = this.routeOverrides;
        return true;
    }

    /**
     * For each group of edges that BackboneCollector places under one backbone setting, edges
     * already changed become fully dirty, ineligible edges go to one list, and eligible edges
     * whose path matches the backbone (or whose backbone has no points) go to the other; eligible
     * edges that do not match also become dirty. collectUnroutableEdges then decides which edges
     * leave the chain.
     */
    private void mergeOverlappingSegments(Graph graph) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        DefaultHashMap backboneEdges = new DefaultHashMap<>(NodeList.class, null);
        List backbones = BackboneCollector.collect(graph, backboneEdges);
        // No backbone groups means nothing to check.
        if (backbones.isEmpty()) {
            return;
        }
        Iterator backboneIterator = backbones.iterator();
        outer: while (true) {
            boolean hasNext = backboneIterator.hasNext();
            while (hasNext) {
                BackboneSettings backboneStyle = (BackboneSettings) backboneIterator.next();
                NodeList edges = (NodeList) backboneEdges.get(backboneStyle);
                Point[] backbonePoints = backboneStyle.getBackboneSegments();
                NodeList mergeable = new NodeList<>();
                NodeList keepable = new NodeList<>();
                Iterator edgeIterator = edges.iterator();
                while (true) {
                    if (edgeIterator.hasNext()) {
                        Edge edge = (Edge) edgeIterator.next();
                        EdgeKeys keys = this.getNodeInfo(edge);
                        hasNext = keys.isDirty();
                        if (debugMode) {
                            break;
                        }
                        check: {
                            // An edge that is dirty or has changed indices is made fully dirty,
                            // because a partly rerouted edge cannot keep a shared backbone.
                            if (hasNext || keys.getIndices() != null) {
                                keys.setDirty(true);
                                if (!debugMode) {
                                    break check;
                                }
                            }
                            if (!keys.isEligible()) {
                                mergeable.add(edge);
                                if (!debugMode) {
                                    break check;
                                }
                            }
                            // No backbone points means any path is accepted for the group.
                            if (backbonePoints == null || isPathSameAsBackbone(EdgePaths.toPointArray(edge), backbonePoints)) {
                                keepable.add(edge);
                                if (debugMode) {
                                    keys.setDirty(true);
                                }
                            } else {
                                keys.setDirty(true);
                            }
                        }
                        if (!debugMode) {
                            continue;
                        }
                    }
                    // Edges dropped from the chain lose their settings through a view that returns
                    // null for them. The view wraps the previous overrides, so earlier drops are
                    // kept, and it is written back to layout data.
                    HashSet changedEdges = this.collectUnroutableEdges(mergeable, keepable);
                    if (changedEdges != null && !HashSets.isEmpty(changedEdges)) {
                        ValueMap2<Edge, BackboneSettings> previous = this.routeOverrides;
                        this.routeOverrides = ValueMap2.fromFunction(e -> {
                            return changedEdges.contains(e) ? null : previous.get2((Edge) e);
                        }, (KeyValueSink) null);
                        graph.getLayoutData().set(BackboneSettings.class, LayoutConfigBuilder.BACKBONE_KEY, this.routeOverrides);
                    }
                    if (debugMode) {
                        return;
                    }
                    continue outer;
                }
            }
            return;
        }
    }

    /**
     * True when the sweep reports some path segment and some backbone segment of the same
     * orientation as a pair. The tags keep pairs within the path or within the backbone from
     * counting; two segments of one path never count however they overlap.
     */
    private static boolean isPathSameAsBackbone(Point[] path, Point[] backbone) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        NodeList segments = new NodeList<>();
        Iterator segmentIterator = EdgePaths.segmentsOf(path).iterator();
        while (true) {
            if (segmentIterator.hasNext()) {
                Segment s = (Segment) segmentIterator.next();
                segments.add(new TaggedSegment(s, "p1"));
                if (debugMode) {
                    break;
                }
                if (!debugMode) {
                    continue;
                }
            }
            segmentIterator = EdgePaths.segmentsOf(backbone).iterator();
            break;
        }

        while (segmentIterator.hasNext()) {
            Segment s = (Segment) segmentIterator.next();
            segments.add(new TaggedSegment(s, "p2"));
            if (debugMode) {
                break;
            }
        }

        PortEntry2Checker checker = new PortEntry2Checker();
        Intersections.intersect(segments, checker);
        return checker.hasConflict();
    }

    /**
     * True when edgeA has backbone settings and edgeB has equal settings; an edge without settings
     * never matches.
     */
    private boolean isSameSegmentEndpoints(Edge edgeA, Edge edgeB) {
        return this.routeOverrides != null && this.routeOverrides.get2(edgeA) != null && this.routeOverrides.get2(edgeA).equals(this.routeOverrides.get2(edgeB));
    }

    /**
     * Removes the EdgeKeys map from the graph and drops per-run state; getNodeInfo returns null
     * afterwards, so call this only after all readers of the run are done.
     */
    final void clearState(Graph graph) {
        if (this.nodeInfos != null) {
            graph.removeEdgeMap(this.nodeInfos);
            this.nodeInfos = null;
        }

        this.segmentsByEdge = (RouteSegment[][]) null;
        this.endpointHelper = null;
        this.segmentsChanged = false;
    }

    /**
     * A curved edge with any change, dirty or with changed indices, becomes fully dirty, so curved
     * edges are only rerouted as a whole.
     */
    private void finalizeCurvedEdges(Graph graph) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        Iterator edgeIterator = graph.getEdges().iterator();

        while (edgeIterator.hasNext()) {
            Edge edge = (Edge) edgeIterator.next();
            if (this.getRoutingStyle(edge) == RoutingStyle2.CURVED) {
                EdgeKeys keys = this.getNodeInfo(edge);
                if (keys.isDirty() || keys.getIndices() != null) {
                    keys.setDirty(true);
                }
            }

            if (debugMode) {
                return;
            }
        }
    }

    /**
     * Groups edge ends at each node by port key. Source keys come from TARGET_PORT_GROUP_ID_KEY with
     * NODE_MARGIN_KEY as fallback; target keys from TARGET_EDGE_GROUP_ID_KEY with
     * SOURCE_PORT_GROUP_ID_KEY as fallback. Returns at once when neither key map exists.
     */
    final void adjustParallelEdges(Graph graph) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        ValueMap2 sourcePorts = combineMaps(graph.getLayoutData().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY), graph.getLayoutData().get(LayoutDefaults.NODE_MARGIN_KEY));
        ValueMap2 targetPorts = combineMaps(graph.getLayoutData().get(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY), graph.getLayoutData().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY));
        if (sourcePorts == null && targetPorts == null) {
            return;
        }

        // For each node, each port group with at least two ends is checked: ends on edges that are
        // dirty or already changed become fully dirty and drop out, and when at least two clean
        // ends remain, their end segments are compared by resolveSegmentOverlaps.
        Iterator nodeIterator = graph.getNodes().iterator();
        outer: while (true) {
            Iterator current = nodeIterator;
            while (current.hasNext()) {
                // Groups come from collectPortGroups and hold only keys shared by two or more edge
                // ends at this node.
                List[] groups = collectPortGroups((Node) nodeIterator.next(), sourcePorts, targetPorts);
                int i = 0;
                while (true) {
                    if (i < groups.length) {
                        List overlapEntries = new ArrayList<>();
                        current = groups[i].iterator();
                        if (debugMode) {
                            break;
                        }
                        Iterator entryIterator = current;
                        int count;
                        while (true) {
                            if (entryIterator.hasNext()) {
                                PortEntry e = (PortEntry) entryIterator.next();
                                EdgeKeys keys = this.getNodeInfo(e.node);
                                count = keys.isDirty() ? 1 : 0;
                                if (debugMode) {
                                    break;
                                }
                                // Any change to an edge in a shared port group makes the whole
                                // edge dirty, so edges sharing a port move together.
                                if (count != 0 || keys.getIndices() != null) {
                                    keys.setDirty(true);
                                    if (debugMode) {
                                        overlapEntries.add(e);
                                    }
                                } else {
                                    overlapEntries.add(e);
                                }
                                if (!debugMode) {
                                    continue;
                                }
                            }
                            count = overlapEntries.size();
                            break;
                        }
                        if (count > 1) {
                            this.resolveSegmentOverlaps(overlapEntries);
                        }
                        i++;
                        if (!debugMode) {
                            continue;
                        }
                    }
                    if (debugMode) {
                        return;
                    }
                    continue outer;
                }
            }
            return;
        }
    }

    /**
     * Builds an auxiliary graph with one node per clean end segment, links nodes whose segments
     * have the same orientation and are paired by the sweep, and keeps the largest component;
     * eligible edges in all other components become dirty. Example: three entries whose end
     * segments are two overlapping verticals and one horizontal give components of sizes 2 and 1,
     * and the horizontal segment's edge becomes dirty if eligible.
     */
    private void resolveSegmentOverlaps(List<PortEntry> entries) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        NodeList segmentItems = new NodeList<>();
        Graph segGraph = Graph.create();
        ValueMap2 segmentOwners = segGraph.createNodeMap(PortEntry.class, null);
        Iterator entryIterator = entries.iterator();
        while (true) {
            if (entryIterator.hasNext()) {
                PortEntry entry = (PortEntry) entryIterator.next();
                if (debugMode) {
                    break;
                }
                // A source entry uses the edge's first segment, a target entry its last.
                Segment s = entry.isSource ? EdgePaths.firstSegment(entry.node) : EdgePaths.lastSegment(entry.node);
                EdgeKeys sourceKeys = this.getNodeInfo(entry.node);
                // An eligible edge whose end segment is neither horizontal nor vertical becomes
                // dirty and takes no part in the comparison.
                if (sourceKeys.isEligible() && !isHorizontal(s) && !isVertical(s)) {
                    sourceKeys.setDirty(true);
                    if (!debugMode) {
                        continue;
                    }
                }
                Node segNode = segGraph.createNode((Node) null, (Rectangle) null);
                segmentOwners.put2(segNode, entry);
                segmentItems.add(new RouteSegment(entry.node, s, segNode));
                if (!debugMode) {
                    continue;
                }
            }
            Intersections.intersect(segmentItems, new SegmentOrderer(segGraph));
            break;
        }
        // With one component or none all ends agree and nothing more is marked.
        NodeList[] components = BiconnectedComponents.nodeComponents(segGraph, (ValueMap2) null);
        if (components.length <= 1) {
            return;
        }
        // Finds the largest component; the strict comparison keeps the earliest one on a tie.
        int largest = 0;
        int index = 1;
        int size = 0;
        int bound = 0;
        int removing;
        while (true) {
            if (index < components.length) {
                size = components[index].size();
                bound = components[largest].size();
                if (debugMode) {
                    removing = 1;
                    break;
                }
                if (size > bound) {
                    largest = index;
                }
                index++;
                if (!debugMode) {
                    continue;
                }
            }
            index = 0;
            removing = 0;
            break;
        }
        // Walks every component except the largest; each eligible edge found there becomes dirty,
        // while ineligible edges are left as they are.
        while (true) {
            remove: {
                if (removing != 0) {
                    if (size < bound) {
                        if (index != largest) {
                            Iterator nodeIterator = components[index].iterator();
                            do {
                                if (!nodeIterator.hasNext()) {
                                    break;
                                }
                                EdgeKeys keys = this.getNodeInfo(((PortEntry) segmentOwners.get2((Node) nodeIterator.next())).node);
                                size = keys.isEligible() ? 1 : 0;
                                if (debugMode) {
                                    break remove;
                                }
                                if (size != 0) {
                                    keys.setDirty(true);
                                }
                            } while (!debugMode);
                        }
                        index++;
                        if (!debugMode) {
                            removing = 0;
                            continue;
                        }
                    }
                    return;
                }
                size = index;
            }
            bound = components.length;
            removing = 1;
        }
    }

    /**
     * Groups the edge ends at the node by key: out-edges are keyed by sourceKeys, in-edges by
     * targetKeys, and ends without a key are skipped. Both ends share one key table, so an
     * out-edge and an in-edge with equal keys land in one group. A group enters the result when it
     * reaches two entries and keeps growing afterwards, so each result group has at least two
     * entries and appears once.
     */
    private static List<PortEntry>[] collectPortGroups(Node node, ValueMap2<Edge, Object> sourceKeys, ValueMap2<Edge, Object> targetKeys) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        ArrayList groups = new ArrayList<>();
        DefaultHashMap entriesByKey = new DefaultHashMap<>(List.class, null);
        Iterator edgeIterator = node.getOutEdges().iterator();
        Edge edge = null;
        ValueMap2 keyMap = null;
        int pending;
        while (true) {
            if (edgeIterator.hasNext()) {
                edge = (Edge) edgeIterator.next();
                keyMap = sourceKeys;
                if (debugMode) {
                    pending = 1;
                    break;
                }
                Object key = keyMap == null ? null : sourceKeys.get2(edge);
                if (key == null && !debugMode) {
                    continue;
                }
                if (!entriesByKey.containsKey(key)) {
                    entriesByKey.put(key, new ArrayList<>());
                }
                List group = (List) entriesByKey.get(key);
                group.add(new PortEntry(edge, true));
                if (group.size() == 2) {
                    groups.add(group);
                }
                if (!debugMode) {
                    continue;
                }
            }
            // Switches the same loop state over to the in-edges, whose keys come from targetKeys.
            edgeIterator = node.getInEdges().iterator();
            pending = 0;
            break;
        }
        while (true) {
            if (pending != 0) {
                Object key = keyMap == null ? null : targetKeys.get2(edge);
                if (key == null && !debugMode) {
                    pending = 0;
                    continue;
                }
                if (!entriesByKey.containsKey(key)) {
                    entriesByKey.put(key, new ArrayList<>());
                }
                List group = (List) entriesByKey.get(key);
                group.add(new PortEntry(edge, false));
                if (group.size() == 2) {
                    groups.add(group);
                }
                if (!debugMode) {
                    pending = 0;
                    continue;
                }
            } else if (edgeIterator.hasNext()) {
                edge = (Edge) edgeIterator.next();
                keyMap = targetKeys;
                pending = 1;
                continue;
            }
            return (List[]) groups.toArray(new List[groups.size()]);
        }
    }

    /**
     * Returns a view where the first map's value wins and the second map fills in nulls; when one
     * map is null the other is returned as it is, and null when both are.
     */
    private static <K, V> ValueMap2<K, V> combineMaps(ValueMap2<K, V> first, ValueMap2<K, V> second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return ValueMap2.fromFunction(key -> {
            Object value = first.get2((K) key);
            return value != null ? value : second.get2((K) key);
        }, (KeyValueSink) null);
    }

    // Node bounds grown by the node's insets and the given margin on every side.
    @Nonnull
    private static Rectangle getObstacleBounds(Node node, ValueMap2<Node, InsetsD> insetsMap, double margin) {
        BoundsRect layout = node.getLayout();
        // Example: a node at (0, 0) of size 100 by 50 with insets of 5 on all sides and margin 2
        // gives the rectangle (-7, -7) of size 114 by 64.
        InsetsD insets = insetsMap != null && insetsMap.get2(node) != null ? insetsMap.get2(node) : InsetsD.ZERO;
        return new Rectangle(layout.getX() - insets.left - margin, layout.getY() - insets.top - margin,
                layout.getWidth() + insets.left + insets.right + margin * 2.0,
                layout.getHeight() + insets.top + insets.bottom + margin * 2.0);
    }

    /**
     * Marks every horizontal segment whose y and every vertical segment whose x is off the grid.
     * The first segment is exempt when its source port is fixed and the last when its target port
     * is fixed; a single-segment edge is exempt when either end is fixed. Segments that are
     * neither horizontal nor vertical within 1e-08 are not tested. An unsettled edge becomes dirty
     * at the first mark, so the loop stops there.
     */
    private void checkGridAlignment(Edge edge, Graph graph, PortConstraintResolver resolver) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        // A spacing of 0 or below means no grid.
        if (this.gridSpacing <= 0.0) {
            return;
        }
        boolean settled = this.getNodeInfo(edge).isSettled();
        Point[] path = EdgePaths.toPointArray(edge);
        RouteSegment[] segments = this.getSegments(edge);
        int i = 0;
        while (i < segments.length) {
            RouteSegment segment = segments[i];
            Segment geometry = segment.geometry;
            if ((i != 0 || !resolver.isPortFixed(edge, graph, path, true))
                    && (i != segments.length - 1 || !resolver.isPortFixed(edge, graph, path, false) || debugMode)
                    && (geometry.isHorizontal(1e-08) && !this.isAlignedOnGridY(geometry.getStart())
                            || geometry.isVertical(1e-08) && !this.isBlockedOnSide(geometry.getStart()))) {
                this.markSegmentModified(segment);
                if (!settled) {
                    return;
                }
            }
            i++;
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * True when x lies a whole number of spacings from the origin. With origin 0 and spacing 10, x
     * = 30 gives 3.0 and passes, while x = 30.5 gives 3.05 and fails. A value just below 30 lies
     * within epsilon of 3 and also passes.
     */
    private boolean isBlockedOnSide(@Nonnull Point p) {
        double val = Math.abs(p.x - this.gridOrigin.x) / this.gridSpacing;
        return Math.abs(val - Math.rint(val)) < this.epsilon;
    }

    /**
     * Same test as isBlockedOnSide for y. With origin y 5 and spacing 20, y = 45 gives 2.0 and
     * passes, while y = 50 gives 2.25 and fails.
     */
    private boolean isAlignedOnGridY(@Nonnull Point p) {
        double val = Math.abs(p.y - this.gridOrigin.y) / this.gridSpacing;
        return Math.abs(val - Math.rint(val)) < this.epsilon;
    }

    /**
     * Records for each label of the edge whether its nearest segment ended fixed, flags the label
     * when it did, and then drops the candidate list, so this runs once per edge after all marking
     * is done.
     */
    private void refreshSegmentFlags(Edge edge) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        EdgeKeys keys = this.getNodeInfo(edge);
        RouteSegment[] segments = this.getSegments(edge);
        ArrayList candidates = keys.getCandidates();
        if (candidates != null && !ListUtils.isEmpty(candidates)) {
            int i = 0;
            do {
                if (i >= candidates.size()) {
                    break;
                }
                boolean fixed = this.isFixed(segments[keys.getCandidateIndex(i)]);
                keys.setCandidateOk(i, fixed);
                if (debugMode) {
                    return;
                }
                if (fixed) {
                    keys.setCandidateFlag(i, true);
                }
                i++;
            } while (!debugMode);
        }

        keys.setCandidates((ArrayList) null);
    }

    /**
     * Rebuilds the edge's row from its current path, one RouteSegment per path segment with its
     * index and the edge's eligibility; each segment's sweep box grows by the edge spacing on
     * every side. Example: a segment from (0, 0) to (100, 0) with spacing 10 gets the box (-10,
     * -10) of size 120 by 20. Marks on the previous row are lost.
     */
    private void createSegments(Edge edge) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        int idx = edge.getIndex();
        Point[] path = EdgePaths.toPointArray(edge);
        EdgeKeys keys = this.getNodeInfo(edge);
        boolean eligible = keys.isEligible();
        this.segmentsByEdge[idx] = new RouteSegment[EdgePaths.segmentCount(path)];
        // The spacing comes from the edge's gaps, so the EdgeKeys record must exist before
        // segments are created.
        double spacing = keys.gaps.getSpacing().getValue();
        int i = 0;

        while (i < EdgePaths.segmentCount(path)) {
            Segment geom = EdgePaths.segmentAt(path, i);
            this.segmentsByEdge[idx][i] = new RouteSegment(edge, geom, eligible, i, spacing);
            i++;
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * For each edge with changes, stores a pair in the cache entry. The pair is the lowest changed
     * index and lastIndex minus the highest, where lastIndex = bendCount. For example, 5 bends
     * with changed indices {1, 3} give (1, 2). Dirty edges without indices get (0, 0).
     */
    private void computeSegmentRanges(Graph graph) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (this.pathCache == null) {
            return;
        }
        for (Object item : graph.getEdges()) {
            entry: while (true) {
                Edge edge = (Edge) item;
                EdgeKeys keys = this.getNodeInfo(edge);
                // Edges without any change keep their cache entry unchanged.
                if (!keys.isDirty() && keys.getIndices() == null) {
                    break;
                }
                Object[] cacheEntry = this.getOrCreateCacheEntry(edge);
                if (cacheEntry == null) {
                    break;
                }
                // The pair counts unchanged segments at each end: with 5 bends there are 6
                // segments, indices 0 to 5, and changed indices {1, 3} leave one unchanged segment
                // before and two after.
                ArrayList changed = keys.getIndices();
                if (changed != null && !ListUtils.isEmpty(changed)) {
                    int lastIndex = edge.getBendCount();
                    Integer minIdx = null;
                    Integer maxIdx = null;
                    for (Integer index : (ArrayList<Integer>) changed) {
                        int idx = index;
                        item = minIdx;
                        if (debugMode) {
                            continue entry;
                        }
                        if (item == null || idx < minIdx.intValue()) {
                            minIdx = idx;
                        }
                        if (maxIdx == null || idx > maxIdx.intValue()) {
                            maxIdx = idx;
                        }
                        if (debugMode) {
                            break;
                        }
                    }
                    // Only reached with a non-empty list, so maxIdx is set by the loop.
                    cacheEntry[1] = Pair2.of(minIdx, Integer.valueOf(lastIndex - maxIdx.intValue()));
                    if (!debugMode) {
                        break;
                    }
                }
                cacheEntry[1] = Pair2.of(Integer.valueOf(0), Integer.valueOf(0));
                break;
            }
            if (debugMode) {
                return;
            }
        }
    }

    /**
     * Returns the edge's existing cache entry, or creates an empty two-slot entry and stores it;
     * returns null when the graph has no cache.
     */
    private Object[] getOrCreateCacheEntry(Edge edge) {
        if (this.pathCache == null) {
            return null;
        }
        Object[] entry;
        if (this.pathCacheView.get2(edge) != null) {
            entry = this.pathCacheView.get2(edge);
            if (!AbstractPathSearchExtension.debugMode) {
                return entry;
            }
        }

        entry = new Object[2];
        this.pathCache.put2(edge, entry);
        return entry;
    }

    /**
     * Decides whether a label collision is a real conflict. Another label counts unless it belongs
     * to a different edge whose nearest segment is fixed, and then only when the shrunk boxes
     * overlap. A segment of the label's own edge never counts. An unfixed segment of another edge
     * counts when the two edges may not share a path and the segment touches the label within a
     * tolerance of -0.51. A group node where checkPortConstraint allows the crossing does not
     * count. Everything else counts when its box meets the label box shrunk by 0.51.
     */
    private boolean canAssign(EdgeCandidate candidate, BoundsProvider other) {
        if (other instanceof EdgeCandidate) {
            EdgeCandidate locator = (EdgeCandidate) other;
            Edge otherEdge = locator.getOwner();
            if (otherEdge != candidate.getOwner()) {
                int segIdx = this.getNodeInfo(otherEdge).getCandidateIndex(locator.getIndex());
                if (this.isFixed(this.getSegments(otherEdge)[segIdx])) {
                    return false;
                }
            }
            return this.canAssignBounds(getNodeBox(candidate), locator.getLayoutBounds());
        }
        if (other instanceof RouteSegment) {
            RouteSegment otherSeg = (RouteSegment) other;
            if (otherSeg.getEdge() == candidate.getOwner()) {
                return false;
            }
            if (!this.isFixed(otherSeg)) {
                return !this.canMergeRouteSegments(otherSeg.getEdge(), candidate.getOwner()) && Geometry.segmentTouches(candidate.getLayoutBounds(), otherSeg.getGeometry(), -0.51);
            }
            if (!AbstractPathSearchExtension.debugMode) {
                return OrientedRectangles.intersects(getNodeBox(candidate), new OrientedRectangle(other.getBounds()), 0.0);
            }
        }
        if (other instanceof NodeObstacle && ((NodeObstacle) other).isEndpoint && this.checkPortConstraint(candidate, (NodeObstacle) other)) {
            return false;
        }
        return OrientedRectangles.intersects(getNodeBox(candidate), new OrientedRectangle(other.getBounds()), 0.0);
    }

    /**
     * Equal bounds conflict at once. Otherwise b1 is shrunk by 2·epsilon in width and height
     * around its centre, so boxes that only touch do not conflict; they conflict when either holds
     * all corners of the other or a side of b2 crosses the shrunk box.
     */
    private boolean canAssignBounds(Bounds b1, Bounds b2) {
        if (b1.equals(b2)) {
            return true;
        }
        OrientedRectangle r1 = Geometry.orientedRect(0.0, 0.0, b1.getWidth() - 2.0 * this.epsilon, b1.getHeight() - 2.0 * this.epsilon, b1.getMaxX(), b1.getMaxY());
        r1.setCenter(OrientedRectangles.center(b1));
        Point[] path1 = Geometry.corners(r1);
        Point[] path2 = Geometry.corners(b2);
        if (!containsAllCorners(r1, path2) && !containsAllCorners(b2, path1)) {
            Point p1 = path2[1];
            Point p2 = path2[2];
            Point p3 = path2[3];
            Point p4 = path2[0];
            if (!OrientedRectangles.intersectsSegment(r1, path2[0], p1, 0.0) && !OrientedRectangles.intersectsSegment(r1, path2[1], p2, 0.0) && !OrientedRectangles.intersectsSegment(r1, path2[2], p3, 0.0) && !OrientedRectangles.intersectsSegment(r1, path2[3], p4, 0.0)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Tests the four corners with zero tolerance; corners must all lie inside for a true result.
     */
    private static boolean containsAllCorners(Bounds bounds, Point[] corners) {
        return Geometry.containsPoint(bounds, corners[0], 0.0) && Geometry.containsPoint(bounds, corners[1], 0.0) && Geometry.containsPoint(bounds, corners[2], 0.0) && Geometry.containsPoint(bounds, corners[3], 0.0);
    }

    /**
     * Returns true when the label may overlap the group node, so canAssign ignores the collision.
     * A zero lead gap ignores it outright. A self-loop on the node counts. An edge with neither
     * end at the node is ignored unless both end nodes lie outside the node's inner bounds. An
     * edge with one end at the node is ignored when its other end node lies inside.
     */
    private boolean checkPortConstraint(EdgeCandidate segment, NodeObstacle obstacle) {
        Edge edge = segment.getOwner();
        if ((this.getNodeInfo(edge).gaps.getMetrics().getLeadGap() > 0.0 ? 1 : 0) == 0) {
            return true;
        }
        Rectangle bbox = obstacle.getInnerBounds();
        boolean fromMatch = edge.getSource() == obstacle.node;
        boolean toMatch = edge.getTarget() == obstacle.node;
        if (fromMatch && toMatch) {
            return false;
        }
        if (!fromMatch && !toMatch) {
            return this.countEndpointsOutside(edge, bbox) != 2;
        }
        return this.containsNode(fromMatch ? edge.getTarget() : edge.getSource(), bbox);
    }

    /**
     * True when the two edges may run together, which makes their overlaps and label collisions
     * acceptable. That holds when they share a source with equal source group values, share a
     * target with equal target group values, meet head to tail with equal values across the source
     * and target maps, or have equal backbone settings. Each map is tested on its own, so a match
     * in either the port map or its companion map is enough.
     */
    private boolean canMergeRouteSegments(Edge edge1, Edge edge2) {
        if (edge1.getSource().equals(edge2.getSource())) {
            if (this.sourcePortData != null && this.sourcePortData.get2(edge1) != null && this.sourcePortData.get2(edge1).equals(this.sourcePortData.get2(edge2))) {
                return true;
            }

            if (this.sourceLabelData != null && this.sourceLabelData.get2(edge1) != null && this.sourceLabelData.get2(edge1).equals(this.sourceLabelData.get2(edge2))) {
                return true;
            }
        }

        if (edge1.getTarget().equals(edge2.getTarget())) {
            if (this.targetPortData != null && this.targetPortData.get2(edge1) != null && this.targetPortData.get2(edge1).equals(this.targetPortData.get2(edge2))) {
                return true;
            }

            if (this.targetLabelData != null && this.targetLabelData.get2(edge1) != null && this.targetLabelData.get2(edge1).equals(this.targetLabelData.get2(edge2))) {
                return true;
            }
        }

        if (edge1.getSource().equals(edge2.getTarget())) {
            if (this.sourcePortData != null && this.targetPortData != null && this.sourcePortData.get2(edge1) != null && this.sourcePortData.get2(edge1).equals(this.targetPortData.get2(edge2))) {
                return true;
            }

            if (this.sourceLabelData != null && this.targetLabelData != null && this.sourceLabelData.get2(edge1) != null && this.sourceLabelData.get2(edge1).equals(this.targetLabelData.get2(edge2))) {
                return true;
            }
        }

        if (edge1.getTarget().equals(edge2.getSource())) {
            if (this.sourcePortData != null && this.targetPortData != null && this.targetPortData.get2(edge1) != null && this.targetPortData.get2(edge1).equals(this.sourcePortData.get2(edge2))) {
                return true;
            }

            if (this.sourceLabelData != null && this.targetLabelData != null && this.targetLabelData.get2(edge1) != null && this.targetLabelData.get2(edge1).equals(this.sourceLabelData.get2(edge2))) {
                return true;
            }
        }

        if (this.isSameSegmentEndpoints(edge1, edge2)) {
            return true;
        }
        return false;
    }

    /**
     * True when the two segments overlap in a way that counts as a conflict. At least one edge
     * needs a bottom gap above 0, both segments must be horizontal or vertical with overlapping
     * extents, and the edges must not be allowed to share a path. The allowed distance is the
     * larger spacing of the edges whose top gap is above 0, and 0 for end segments of different
     * edges at the same node. Example: horizontals at y = 0 and y = 5 with overlapping x ranges
     * and a spacing of 10 conflict.
     */
    final boolean canMergeSegments(RouteSegment segA, RouteSegment segB) {
        NodeGaps boundsA = this.getNodeInfo(segA.getEdge()).gaps;
        NodeGaps boundsB = this.getNodeInfo(segB.getEdge()).gaps;
        if (boundsA.getMetrics().getBottomGap() <= 0.0 && boundsB.getMetrics().getBottomGap() <= 0.0) {
            return false;
        }
        if (isAxisAlignedSegment(segA) && isAxisAlignedSegment(segB) && this.segmentsOverlapAxis(segA, segB)) {
            if (!this.canMergeRouteSegments(segA.getEdge(), segB.getEdge())) {
                double mergeDist = Math.max(boundsA.getMetrics().getTopGap() > 0.0 ? boundsA.getSpacing().getValue() : 0.0, boundsB.getMetrics().getTopGap() > 0.0 ? boundsB.getSpacing().getValue() : 0.0);
                if (segA.getEdge() != segB.getEdge() && this.sharesNodeSide(segA, segB)) {
                    mergeDist = 0.0;
                }
                return isParallelWithin(segA.getGeometry(), segB.getGeometry(), mergeDist);
            }
            return false;
        }
        return false;
    }

    /**
     * Compares only the extents along the shared axis; the distance across is left to
     * isParallelWithin. Ranges that touch count, so x ranges 0 to 10 and 10 to 20 overlap.
     */
    private boolean segmentsOverlapAxis(RouteSegment segA, RouteSegment segB) {
        Segment sa = segA.getGeometry();
        Segment sb = segB.getGeometry();
        if (isHorizontal(sa) && isHorizontal(sb)) {
            double minA = Math.min(sa.getStart().x, sa.getEnd().x);
            double minB = Math.min(sb.getStart().x, sb.getEnd().x);
            double maxA = Math.max(sa.getStart().x, sa.getEnd().x);
            return minA <= Math.max(sb.getStart().x, sb.getEnd().x) && maxA >= minB;
        }
        if (isVertical(sa) && isVertical(sb)) {
            double minA = Math.min(sa.getStart().y, sa.getEnd().y);
            double minB = Math.min(sb.getStart().y, sb.getEnd().y);
            double maxA = Math.max(sa.getStart().y, sa.getEnd().y);
            return minA <= Math.max(sb.getStart().y, sb.getEnd().y) && maxA >= minB;
        }
        return false;
    }

    /**
     * True when one end of each segment's edge is the same node and both segments are the end
     * segments at that node, for example segA first at source a and segB last at target d with a
     * == d.
     */
    private boolean sharesNodeSide(RouteSegment segA, RouteSegment segB) {
        Node a = segA.getEdge().getSource();
        Node b = segA.getEdge().getTarget();
        Node c = segB.getEdge().getSource();
        Node d = segB.getEdge().getTarget();
        boolean sharesSide = a == c && this.isFirstSegment(segA) && this.isFirstSegment(segB);
        if (a == d && this.isFirstSegment(segA) && this.isLastSegment(segB)) {
            sharesSide = true;
        }

        if (b == c && this.isLastSegment(segA) && this.isFirstSegment(segB)) {
            sharesSide = true;
        }

        if (b == d && this.isLastSegment(segA) && this.isLastSegment(segB)) {
            sharesSide = true;
        }

        return sharesSide;
    }

    /**
     * True for segments that do not intersect, are parallel or opposite within 0.01 radians (the
     * windows around 0, π and 2π), are not chained end to start, and lie closer than the
     * tolerance. The distance is the smallest endpoint-to-segment distance, which for non-crossing
     * segments equals their distance; a tolerance of 0 accepts only a distance of exactly 0.
     */
    private static boolean isParallelWithin(Segment s1, Segment s2, double tolerance) {
        Point p1 = s1.getStart();
        Point p2 = s1.getEnd();
        Point p3 = s2.getStart();
        Point p4 = s2.getEnd();
        if (LineGeometry.segmentsIntersect(p1, p2, p3, p4)) {
            return false;
        }
        double angle = Vector2D.angle(s1.getDirection(), s2.getDirection());
        if (angle < 0.01 && angle > -0.01 || angle < 6.293185307179586 && angle > 6.2731853071795864
                || angle < 3.151592653589793 && angle > 3.1315926535897933) {
            if (!p1.equals(p4) && !p2.equals(p3)) {
                double dist = segmentDistance(p1, p2, p3, p4, false);
                return dist == 0.0 || dist < tolerance;
            }
            return false;
        }
        return false;
    }

    /**
     * The label box shrunk by 0.51 in width and height and kept on the same centre, so items that
     * only touch the label do not count as overlapping.
     */
    private static OrientedRectangle getNodeBox(EdgeCandidate candidate) {
        Bounds candidateBounds = candidate.getLayoutBounds();
        OrientedRectangle result = Geometry.orientedRect(0.0, 0.0, candidateBounds.getWidth() - 0.51, candidateBounds.getHeight() - 0.51, candidateBounds.getMaxX(), candidateBounds.getMaxY());
        result.setCenter(OrientedRectangles.center(candidateBounds));
        return result;
    }

    /**
     * For each settled edge that is not dirty, spreads the marks over the changed run: every
     * segment between the first and last changed one, plus one neighbour on each side, or two when
     * the first neighbour is not horizontal or vertical. Example: six segments with changed {2,
     * 4}, all axis-parallel, mark 1, 3 and 5, giving indices [1, 2, 3, 4, 5]. The indices and the
     * current path are stored on the EdgeKeys, and each row must hold at least one segment.
     */
    private void adjustAdjacentSegments() {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        int i = 0;
        while (i < this.segmentsByEdge.length) {
            RouteSegment[] segments = this.segmentsByEdge[i];
            Edge edge = segments[0].getEdge();
            EdgeKeys keys = this.getNodeInfo(edge);
            edgeBlock: {
                if (keys.isSettled() && (!keys.isDirty() || debugMode)) {
                    // Stays at Integer.MAX_VALUE when no segment is changed, which skips the
                    // widening.
                    int minVisible = Integer.MAX_VALUE;
                    int maxVisible = -1;
                    int j = 0;
                    int found;
                    while (true) {
                        if (j < segments.length) {
                            found = segments[j].isChanged() ? 1 : 0;
                            if (debugMode) {
                                break;
                            }
                            if (found != 0 || debugMode) {
                                if (j < minVisible) {
                                    minVisible = j;
                                }
                                maxVisible = j;
                            }
                            j++;
                            if (!debugMode) {
                                continue;
                            }
                        }
                        found = minVisible;
                        break;
                    }
                    if (found < Integer.MAX_VALUE) {
                        before: {
                            if (minVisible > 0) {
                                RouteSegment seg = segments[minVisible - 1];
                                seg.markChanged();
                                // A neighbour that is horizontal or vertical bounds the change, so
                                // the widening stops there; its direction is kept when it is long.
                                if (isAxisAlignedSegment(seg)) {
                                    setDirectionIfLong(seg, keys);
                                    if (!debugMode) {
                                        break before;
                                    }
                                }
                                if (minVisible > 1) {
                                    RouteSegment further = segments[minVisible - 2];
                                    further.markChanged();
                                    if (isAxisAlignedSegment(further)) {
                                        setDirectionIfLong(further, keys);
                                    }
                                }
                            }
                        }
                        after: {
                            if (maxVisible < segments.length - 1) {
                                RouteSegment seg = segments[maxVisible + 1];
                                seg.markChanged();
                                if (isAxisAlignedSegment(seg)) {
                                    setDirectionIfLong(seg, keys);
                                    if (!debugMode) {
                                        break after;
                                    }
                                }
                                if (maxVisible < segments.length - 2) {
                                    RouteSegment further = segments[maxVisible + 2];
                                    further.markChanged();
                                    if (isAxisAlignedSegment(further)) {
                                        setDirectionIfLong(further, keys);
                                    }
                                }
                            }
                        }
                        int k = minVisible + 1;
                        do {
                            if (k >= maxVisible) {
                                break;
                            }
                            segments[k].markChanged();
                            k++;
                            if (debugMode) {
                                break edgeBlock;
                            }
                        } while (!debugMode);
                    }
                    // Indices are collected after widening, so they include the neighbours; edges
                    // with no changed segment get no indices and keep their old path record.
                    ArrayList changed = new ArrayList<>();
                    int k = 0;
                    boolean flag;
                    while (true) {
                        if (k < segments.length) {
                            RouteSegment seg = segments[k];
                            flag = seg.isChanged();
                            if (debugMode) {
                                break;
                            }
                            if (flag) {
                                changed.add(seg);
                            }
                            k++;
                            if (!debugMode) {
                                continue;
                            }
                        }
                        flag = ListUtils.isEmpty(changed);
                        break;
                    }
                    if (!flag) {
                        ArrayList indices = new ArrayList<>(changed.size());
                        int n = 0;
                        while (true) {
                            if (n < changed.size()) {
                                indices.add(Integer.valueOf(((RouteSegment) changed.get(n)).getIndex()));
                                n++;
                                if (debugMode) {
                                    break;
                                }
                                if (!debugMode) {
                                    continue;
                                }
                            }
                            keys.setIndices(indices);
                            break;
                        }
                        keys.setPath(EdgePaths.toPointArray(edge));
                    }
                }
                i++;
            }
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * Keeps the direction of segments longer than 30; the length test also rules out zero-length
     * segments, for which getDirection throws.
     */
    private static void setDirectionIfLong(RouteSegment seg, EdgeKeys keys) {
        if (seg.geometry.getLength() > 30.0) {
            keys.setDirection(seg.getIndex(), seg.getDirection());
        }
    }

    /**
     * Returns the row as built by the most recent createSegments, which replaces it whenever an
     * end moves.
     */
    final RouteSegment[] getSegments(Edge edge) {
        return this.segmentsByEdge[edge.getIndex()];
    }

    /**
     * Both ends are first pulled onto the node border where that is possible. Orthogonal edges
     * with a diagonal segment get their ends adjusted and every diagonal segment marked;
     * octilinear edges get their ends adjusted and their angles checked. A curved edge becomes
     * dirty when its path already looks straight-lined: passing the strict angle check, all
     * horizontal or vertical, or a single segment. Other styles only get the end adjustments.
     */
    private void routeWithRules(Edge edge, PortConstraintResolver resolver) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (this.routingComplete) {
            return;
        }

        this.adjustTargetEnd(edge, true);
        this.adjustTargetEnd(edge, false);
        RoutingStyle2 style = this.getRoutingStyle(edge);
        if (style == RoutingStyle2.ORTHOGONAL) {
            // A fully horizontal-and-vertical orthogonal path needs nothing more.
            if (this.allSegmentsAxisAligned(edge)) {
                return;
            }

            this.adjustEndpoints(edge, this.shortTimeout, resolver);
            this.straightenSegments(edge);
            if (!debugMode) {
                return;
            }
        }

        if (style == RoutingStyle2.OCTILINEAR) {
            this.adjustEndpoints(edge, this.shortTimeout, resolver);
            this.hasValidSegmentAngles(edge, false);
            if (!debugMode) {
                return;
            }
        }

        if (style == RoutingStyle2.CURVED && (this.hasValidSegmentAngles(edge, true) || this.allSegmentsAxisAligned(edge) || this.getSegments(edge).length == 1)) {
            this.getNodeInfo(edge).setDirty(true);
        }
    }

    /**
     * Marks each segment that is neither horizontal nor vertical; an unsettled edge becomes dirty
     * at the first mark, so the loop ends there.
     */
    private void straightenSegments(Edge edge) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        RouteSegment[] segments = this.getSegments(edge);
        int i = 0;

        while (i < segments.length) {
            RouteSegment segment = segments[i];
            if (!isAxisAligned(segment.getGeometry().getStart(), segment.getGeometry().getEnd())) {
                this.markSegmentModified(segment);
                if (!this.getNodeInfo(edge).isSettled()) {
                    return;
                }
            }

            i++;
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * In strict mode only reports whether the path is valid; otherwise marks offending segments
     * and returns false as soon as an unsettled edge turns dirty. The first and last segments must
     * be horizontal or vertical, each later segment must be horizontal, vertical or at 45 degrees
     * within 0.01, and each turn must be within 0.01 of 90, 135, 180 or 360 degrees. Example: (0,
     * 0) to (10, 10) passes the shape test, (0, 0) to (10, 5) fails it.
     */
    private boolean hasValidSegmentAngles(Edge edge, boolean strictCheck) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        RouteSegment[] segments = this.getSegments(edge);
        boolean settled = this.getNodeInfo(edge).isSettled();
        if (!isAxisAlignedSegment(segments[0])) {
            if (strictCheck) {
                return false;
            }
            this.markSegmentModified(segments[0]);
            if (!settled) {
                return false;
            }
        }

        if (!isAxisAlignedSegment(segments[segments.length - 1])) {
            if (strictCheck) {
                return false;
            }
            this.markSegmentModified(segments[segments.length - 1]);
            if (!settled) {
                return false;
            }
        }

        Vector2D prevDir = new Vector2D(segments[0].getGeometry().getEnd(), segments[0].getGeometry().getStart());
        int i = 1;
        int result;
        while (i < segments.length) {
            RouteSegment segment = segments[i];
            Segment geom = segment.getGeometry();
            double dx = Math.abs(geom.getStart().x - geom.getEnd().x);
            double dy = Math.abs(geom.getStart().y - geom.getEnd().y);
            result = dx < ANGLE_TOLERANCE ? -1 : dx == ANGLE_TOLERANCE ? 0 : 1;
            if (debugMode) {
                return (result & 1) != 0;
            }
            // straight is 0 only when both dx and dy reach 0.01, meaning the segment is diagonal
            // and must then have dx and dy within 0.01 of each other.
            int straight = result >= 0 && !(dy < ANGLE_TOLERANCE) ? 0 : 1;
            // Segments shorter than 0.01 on both axes are skipped and do not replace the previous
            // direction.
            if (dx > ANGLE_TOLERANCE || dy > ANGLE_TOLERANCE) {
                if (straight == 0 && Math.abs(dx - dy) > ANGLE_TOLERANCE) {
                    if (strictCheck) {
                        return false;
                    }
                    this.markSegmentModified(segment);
                    if (!settled) {
                        return false;
                    }
                }

                Vector2D currDir = new Vector2D(geom.getEnd(), geom.getStart());
                double angle = Vector2D.angle(currDir, new Vector2D(-prevDir.getX(), -prevDir.getY()));
                // Folds angles above π back, so a turn and its mirror compare the same.
                double normalized = angle > ANGLE_180 ? ANGLE_360 - angle : angle;
                if (Math.abs(normalized - ANGLE_90) >= ANGLE_TOLERANCE && Math.abs(normalized - ANGLE_135) >= ANGLE_TOLERANCE
                        && Math.abs(normalized - ANGLE_180) >= ANGLE_TOLERANCE && Math.abs(normalized - ANGLE_360) >= ANGLE_TOLERANCE) {
                    if (strictCheck) {
                        return false;
                    }
                    this.markSegmentModified(segment);
                    if (!settled) {
                        return false;
                    }
                }

                prevDir = currDir;
            }

            i++;
            if (debugMode) {
                break;
            }
        }

        result = 1;
        return (result & 1) != 0;
    }

    /**
     * Under a short timeout, ends whose end segment is diagonal are moved. Orthogonal edges
     * without labels, or with label handling and port moves both off, then get ends moved wherever
     * the resolver finds them invalid and the port is not fixed; a move rebuilds the segments and
     * marks the edge routed, without re-evaluating labels.
     */
    private void adjustEndpoints(Edge edge, boolean forceAdjust, PortConstraintResolver resolver) {
        RouteSegment[] segments = this.getSegments(edge);
        RouteSegment firstSeg = segments[0];
        if (forceAdjust && !isAxisAlignedSegment(firstSeg)) {
            this.adjustSourceEnd(edge, true);
        }

        RouteSegment lastSeg = segments[segments.length - 1];
        if (forceAdjust && !isAxisAlignedSegment(lastSeg)) {
            this.adjustSourceEnd(edge, false);
        }

        if (this.getRoutingStyle(edge) == RoutingStyle2.ORTHOGONAL && (!this.allowsBendChanges() || !edge.getLabels().iterator().hasNext()) && this.endpointHelper.canRelocate(edge, resolver)) {
            this.createSegments(edge);
            this.markRouted(edge);
        }
    }

    /**
     * Moves the end only when it has no port constraint; after a move the row is rebuilt, the
     * cache notes the route change, and labels on the moved end segment are re-evaluated. The
     * index range is taken before the rebuild; the rebuild keeps the point count because only the
     * end point moves.
     */
    private void adjustSourceEnd(Edge edge, boolean preferSource) {
        if (this.endpointHelper.canRelocateEnd(edge, preferSource)) {
            int from = preferSource ? 0 : this.getSegments(edge).length - 1;
            int to = preferSource ? 0 : this.getSegments(edge).length - 1;
            this.createSegments(edge);
            this.markRouted(edge);
            if (this.allowsBendChanges()) {
                this.applyPortOffsets(edge, from, to);
            }
        }
    }

    /**
     * For an end segment that is horizontal or vertical and starts inside the end node, moves the
     * end onto the node border, then rebuilds and re-evaluates labels like adjustSourceEnd.
     */
    private void adjustTargetEnd(Edge edge, boolean preferSource) {
        RouteSegment[] segments = this.getSegments(edge);
        RouteSegment targetSeg = segments[preferSource ? 0 : segments.length - 1];
        if (isAxisAlignedSegment(targetSeg) && this.endpointHelper.canRelocateTo(edge, targetSeg.getGeometry(), preferSource)) {
            int from = preferSource ? 0 : this.getSegments(edge).length - 1;
            int to = preferSource ? 0 : this.getSegments(edge).length - 1;
            this.createSegments(edge);
            this.markRouted(edge);
            if (this.allowsBendChanges()) {
                this.applyPortOffsets(edge, from, to);
            }
        }
    }

    /**
     * For each label: when ports may move and its segment lies in the given range, the label is
     * flagged; otherwise its layout bounds are written back to the label. Its nearest segment is
     * then recomputed against the rebuilt row, keeping the stored indices in range. Callers pass
     * one index for both bounds, so only labels on the moved end segment can be flagged.
     */
    private void applyPortOffsets(Edge edge, int fromSeg, int toSeg) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        EdgeKeys keys = this.getNodeInfo(edge);
        ArrayList candidates = keys.getCandidates();
        if (candidates != null) {
            int i = 0;
            do {
                if (i >= candidates.size()) {
                    return;
                }
                EdgeCandidate ps = (EdgeCandidate) candidates.get(i);
                int segIdx = keys.getCandidateIndex(i);
                Bounds b;
                if (this.allowPortMoves && segIdx >= fromSeg && segIdx <= toSeg) {
                    keys.setCandidateFlag(i, true);
                    this.segmentsChanged = true;
                    if (debugMode) {
                        b = ps.getLayoutBounds();
                        ps.getHandle().setBounds(b);
                    }
                } else {
                    b = ps.getLayoutBounds();
                    ps.getHandle().setBounds(b);
                }

                keys.setCandidateIndex(i, findClosestSegment(ps.getLayoutBounds(), this.getSegments(edge)));
                i++;
            } while (!debugMode);
        }
    }

    /**
     * Slot 0 of the cache entry records that an end of this edge moved during this run.
     */
    private void markRouted(Edge edge) {
        Object[] entry = this.getOrCreateCacheEntry(edge);
        if (entry != null) {
            entry[0] = true;
        }
    }

    /**
     * Decides which edges leave a backbone chain, using filter graphs whose nodes are edges and
     * whose links are overlapping segments. With uncache empty, cached edges outside the largest
     * chain component, or with paths neither orthogonal nor octilinear, become dirty and null is
     * returned. With both lists non-empty, the uncache edges are reduced to their largest
     * component first, the cached edges are added to the same graph, the component holding a
     * surviving node is kept, cached edges outside it become dirty, and the uncache edges dropped
     * in the first pass are returned.
     */
    private HashSet<Edge> collectUnroutableEdges(NodeList<Edge> uncache, NodeList<Edge> cached) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        Graph filterGraph = Graph.create();
        ValueMap2 edgeToSegments = filterGraph.createNodeMap(RouteSegment[].class, null);
        HashSet result = null;
        if (uncache.count == 0) {
            HashSet filtered = this.buildSegmentSet(cached, filterGraph, edgeToSegments);
            this.unrouteSubset(filterGraph, edgeToSegments, null, filtered);
            if (!HashSets.isEmpty(filtered)) {
                Iterator edgeIterator = cached.iterator();
                do {
                    if (!edgeIterator.hasNext()) {
                        break;
                    }
                    Edge edge = (Edge) edgeIterator.next();
                    if (filtered.contains(edge)) {
                        this.getNodeInfo(edge).setDirty(true);
                    }
                } while (!debugMode);
            }
            if (!debugMode) {
                filterGraph.removeMap(edgeToSegments);
                return result;
            }
        }
        HashSet returned;
        if (cached.count != 0) {
            result = this.buildSegmentSet(uncache, filterGraph, edgeToSegments);
            this.unrouteSubset(filterGraph, edgeToSegments, null, result);
            // Nodes still in the graph after the first pass; unrouteSubset prefers the component
            // whose first node is one of them.
            HashSet remainingNodes = CollectionUtils.toHashSet(CollectionUtils2.collect(Node.class, filterGraph.getNodes()));
            HashSet filtered = this.buildSegmentSet(cached, filterGraph, edgeToSegments);
            this.unrouteSubset(filterGraph, edgeToSegments, remainingNodes, filtered);
            if (!HashSets.isEmpty(filtered)) {
                Iterator edgeIterator = cached.iterator();
                do {
                    if (!edgeIterator.hasNext()) {
                        break;
                    }
                    Edge edge = (Edge) edgeIterator.next();
                    returned = filtered;
                    if (debugMode) {
                        return returned;
                    }
                    if (returned.contains(edge)) {
                        this.getNodeInfo(edge).setDirty(true);
                    }
                } while (!debugMode);
            }
        }
        filterGraph.removeMap(edgeToSegments);
        returned = result;
        return returned;
    }

    /**
     * Adds one filter-graph node per edge, holding its segments; axis-parallel paths are used as
     * they are and octilinear paths as returned by SegmentUtil.splitEdgeSegments, while edges that
     * are neither go into the returned set and get no node. The sweep then runs over the segments
     * of every node in the graph, including nodes added by earlier calls, and ChainOrderer links
     * nodes whose segments are paired.
     */
    private HashSet<Edge> buildSegmentSet(NodeList<Edge> edges, Graph filterGraph, ValueMap2<Node, RouteSegment[]> nodeToSegments) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        HashSet result = new HashSet<>();
        edgeLoop: for (Object item : edges) {
            retry: while (true) {
                Edge edge = (Edge) item;
                Point[] path = null;
                if (this.allSegmentsAxisAligned(edge)) {
                    path = EdgePaths.toPointArray(edge);
                } else if (this.hasValidSegmentAngles(edge, true)) {
                    path = SegmentUtil.splitEdgeSegments(edge, this.epsilon, (Double) null, (List) null);
                } else {
                    result.add(edge);
                }
                // Null or empty paths add nothing.
                if (path == null || path.length == 0 && !debugMode) {
                    continue edgeLoop;
                }
                Node node = filterGraph.createNode((Node) null, (Rectangle) null);
                RouteSegment[] segs = new RouteSegment[path.length - 1];
                Point prev = null;
                int count = 0;
                Point[] points = path;
                int length = points.length;
                int i = 0;
                while (i < length) {
                    Point p = points[i];
                    item = prev;
                    if (debugMode) {
                        continue retry;
                    }
                    if (item != null) {
                        RouteSegment seg = new RouteSegment(edge, new Segment(prev, p), node);
                        segs[count++] = seg;
                    }
                    prev = p;
                    i++;
                    if (debugMode) {
                        break;
                    }
                }
                nodeToSegments.put2(node, segs);
                if (debugMode) {
                    break;
                }
                continue edgeLoop;
            }
            break;
        }

        NodeList allSegments = new NodeList<>();
        nodeLoop: for (Node node : filterGraph.getNodes()) {
            RouteSegment[] segs = nodeToSegments.get2(node);
            if (!debugMode) {
                int i = 0;
                while (i < segs.length) {
                    allSegments.add(segs[i]);
                    i++;
                    if (debugMode) {
                        continue nodeLoop;
                    }
                    if (debugMode) {
                        break;
                    }
                }
                if (debugMode) {
                    break;
                }
                continue;
            }
            return result;
        }
        Intersections.intersect(allSegments, new ChainOrderer(filterGraph));
        return result;
    }

    // Keeps one component (the one holding a preferred node, else the largest) and removes the others.
    private void unrouteSubset(Graph filterGraph, ValueMap2<Node, RouteSegment[]> nodeToSegments, HashSet<Node> filtered, HashSet<Edge> unroutableEdges) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        NodeList[] components = BiconnectedComponents.nodeComponents(filterGraph, (ValueMap2) null);
        if (components.length <= 1) {
            return;
        }

        int preferIndex = -1;
        int found;
        search: {
            if (filtered != null && !HashSets.isEmpty(filtered)) {
                int i = 0;
                do {
                    if (i >= components.length) {
                        break;
                    }
                    found = filtered.contains(components[i].getFirst()) ? 1 : 0;
                    if (debugMode) {
                        break search;
                    }
                    if (found != 0) {
                        preferIndex = i;
                        if (!debugMode) {
                            break;
                        }
                    }
                    i++;
                } while (!debugMode);
            }
            found = preferIndex;
        }
        int index;
        int size = 0;
        int bound = 0;
        int removing;
        largest: {
            if (found < 0) {
                preferIndex = 0;
                index = 1;
                do {
                    if (index >= components.length) {
                        break;
                    }
                    size = components[index].size();
                    bound = components[preferIndex].size();
                    if (debugMode) {
                        removing = 1;
                        break largest;
                    }
                    if (size > bound) {
                        preferIndex = index;
                    }
                    index++;
                } while (!debugMode);
            }
            index = 0;
            removing = 0;
        }
        while (true) {
            if (removing != 0) {
                if (size < bound) {
                    remove: {
                        if (index != preferIndex) {
                            Iterator nodeIterator = components[index].iterator();
                            do {
                                if (!nodeIterator.hasNext()) {
                                    break;
                                }
                                Node node = (Node) nodeIterator.next();
                                unroutableEdges.add(nodeToSegments.get2(node)[0].getEdge());
                                filterGraph.removeNode(node);
                                if (debugMode) {
                                    break remove;
                                }
                            } while (!debugMode);
                        }
                        index++;
                    }
                    if (!debugMode) {
                        removing = 0;
                        continue;
                    }
                }
                return;
            }
            size = index;
            bound = components.length;
            removing = 1;
        }
    }

    /**
     * A segment whose ends differ by less than 0.51 in x counts as vertical, so a short stub from
     * (0, 0) to (0.3, 0.2) is both vertical and horizontal.
     */
    static boolean isVertical(Segment s) {
        return isSameX(s.getStart(), s.getEnd());
    }

    static boolean isHorizontal(Segment s) {
        return isSameY(s.getStart(), s.getEnd());
    }

    /**
     * Two y values closer than 0.51 count as equal.
     */
    static boolean isSameY(@Nonnull Point p1, @Nonnull Point p2) {
        return Math.abs(p1.y - p2.y) < 0.51;
    }

    static boolean isSameX(@Nonnull Point p1, @Nonnull Point p2) {
        return Math.abs(p1.x - p2.x) < 0.51;
    }

    /**
     * True when the two points share x or y within 0.51.
     */
    static boolean isAxisAligned(@Nonnull Point p1, @Nonnull Point p2) {
        return isSameY(p1, p2) || isSameX(p1, p2);
    }

    private static boolean isAxisAlignedSegment(RouteSegment segment) {
        return isAxisAligned(segment.getGeometry().getStart(), segment.getGeometry().getEnd());
    }

    /**
     * Returns true for an edge whose row is empty, and false at the first segment that is neither
     * horizontal nor vertical.
     */
    private boolean allSegmentsAxisAligned(Edge edge) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        RouteSegment[] segments = this.getSegments(edge);
        int i = 0;
        boolean aligned;
        while (i < segments.length) {
            aligned = isAxisAlignedSegment(segments[i]);
            if (debugMode) {
                return aligned;
            }
            if (!aligned) {
                return false;
            }
            i++;
            if (debugMode) {
                break;
            }
        }
        aligned = true;
        return aligned;
    }

    /**
     * Returns the index of the first segment with the smallest distance to the box, so ties keep
     * the earlier segment; an empty row gives 0.
     */
    private static int findClosestSegment(Bounds b, RouteSegment[] segments) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        int result = 0;
        double best = Double.MAX_VALUE;
        int i = 0;
        int comparison;
        while (i < segments.length) {
            double v = minDistanceToSegment(b, segments[i].getGeometry());
            comparison = v < best ? -1 : v == best ? 0 : 1;
            if (debugMode) {
                return comparison;
            }
            if (comparison < 0) {
                best = v;
                result = i;
            }
            i++;
            if (debugMode) {
                break;
            }
        }
        comparison = result;
        return comparison;
    }

    /**
     * Smallest distance from the four sides of the box to the segment, ending early at 0 when a
     * side touches it. A segment lying wholly inside the box without touching a side still gets a
     * positive distance.
     */
    private static double minDistanceToSegment(Bounds b, Segment s) {
        Point[] corners = Geometry.corners(b);
        Point start = s.getStart();
        Point end = s.getEnd();
        double dist = segmentDistance(corners[0], corners[1], start, end, true);
        if (dist == 0.0) {
            return 0.0;
        }
        dist = Math.min(dist, segmentDistance(corners[1], corners[2], start, end, true));
        if (dist == 0.0) {
            return 0.0;
        }
        dist = Math.min(dist, segmentDistance(corners[2], corners[3], start, end, true));
        if (dist == 0.0) {
            return 0.0;
        }
        return Math.min(dist, segmentDistance(corners[3], corners[0], start, end, true));
    }

    /**
     * Smallest of the four endpoint-to-segment distances; with checkIntersection, crossing
     * segments give 0 first. For non-crossing segments in the plane this equals the distance
     * between them.
     */
    private static double segmentDistance(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3, @Nonnull Point p4, boolean checkIntersection) {
        if (checkIntersection && LineGeometry.segmentsIntersect(p1, p2, p3, p4)) {
            return 0.0;
        } else {
            double dist = p1.distanceToSegment(p3, p4);
            if (dist == 0.0) {
                return 0.0;
            } else {
                double dist2 = p2.distanceToSegment(p3, p4);
                dist = Math.min(dist, dist2);
                if (dist == 0.0) {
                    return 0.0;
                } else {
                    dist2 = p3.distanceToSegment(p1, p2);
                    dist = Math.min(dist, dist2);
                    if (dist == 0.0) {
                        return 0.0;
                    } else {
                        dist2 = p4.distanceToSegment(p1, p2);
                        return Math.min(dist, dist2);
                    }
                }
            }
        }
    }

    /**
     * An unsettled edge becomes dirty as a whole; a settled edge only gets this segment marked,
     * which adjustAdjacentSegments later widens.
     */
    final void markSegmentModified(RouteSegment segment) {
        EdgeKeys keys = this.getNodeInfo(segment.getEdge());
        if (!keys.isSettled()) {
            keys.setDirty(true);
        }

        segment.markChanged();
    }

    /**
     * A fixed segment will be rerouted anyway, so further conflicts on it are ignored.
     */
    final boolean isFixed(RouteSegment segment) {
        return this.getNodeInfo(segment.getEdge()).isDirty() || segment.isChanged();
    }

    /**
     * Compares with the length of the edge's current row, so it only holds for segments built by
     * createSegments.
     */
    final boolean isLastSegment(RouteSegment segment) {
        return this.getSegments(segment.getEdge()).length - 1 == segment.getIndex();
    }

    final boolean isFirstSegment(RouteSegment segment) {
        return segment.getIndex() == 0;
    }

    /**
     * Points closer than 0.51 count as the same point.
     */
    final boolean isNearPoint(@Nonnull Point a, @Nonnull Point b) {
        return Point.distance(a, b) < 0.51;
    }

    /**
     * True when both segment ends lie in the rectangle, which for an axis-parallel rectangle means
     * the whole segment does.
     */
    final boolean containsSegment(@Nonnull Rectangle rect, RouteSegment segment) {
        Segment geometry = segment.geometry;
        return Geometry.rectangleContains(rect, geometry.getStart()) && Geometry.rectangleContains(rect, geometry.getEnd());
    }

    final boolean containsNode(Node node, @Nonnull Rectangle rect) {
        return Geometry.rectangleContainsRect(rect, node.getLayout().toRectangle());
    }

    /**
     * Counts the end nodes, 0 to 2, whose layout box is not wholly inside the rectangle; for a
     * self-loop both counts come from the same node.
     */
    final int countEndpointsOutside(Edge edge, @Nonnull Rectangle bbox) {
        int count = 0;
        if (!this.containsNode(edge.getSource(), bbox)) {
            count++;
        }
        if (!this.containsNode(edge.getTarget(), bbox)) {
            count++;
        }
        return count;
    }

    /**
     * Receives the sweep's pairs. Two segments are checked for self-crossing or overlap, a segment
     * and another item are checked against the gap rules of the segment's edge, and pairs without
     * a segment only record label collisions.
     */
    private static final class PortEntry2Collector implements Intersections.IntersectionHandler {
        private final ArrayList<EdgeCandidate> labelHits;
        private final OrthogonalEdgeRouter2 router;

        final ArrayList<EdgeCandidate> getLabelHits() {
            return labelHits;
        }

        /**
         * The order of the pair is not known, so the segment, if any, is taken from either side.
         */
        @Override
        public final void accept(Object first, Object second) {
            boolean debugMode = AbstractPathSearchExtension.debugMode;
            RouteSegment segment = null;
            RouteSegment otherSegment = null;
            BoundsProvider other = null;
            if (first instanceof RouteSegment) {
                segment = (RouteSegment) first;
                if (second instanceof RouteSegment) {
                    otherSegment = (RouteSegment) second;
                } else {
                    other = (BoundsProvider) second;
                }
            } else if (second instanceof RouteSegment) {
                segment = (RouteSegment) second;
                other = (BoundsProvider) first;
            }
            if (segment != null && otherSegment != null) {
                // Pairs with a fixed segment, or with two ineligible segments, need no decision.
                if (router.isFixed(segment) || router.isFixed(otherSegment) || !segment.isEligible() && !otherSegment.isEligible()) {
                    return;
                }
                // Two segments of the same edge only matter for self-crossing; they are never
                // compared for overlap.
                if (segment.getEdge() == otherSegment.getEdge()) {
                    EdgeKeys keys = router.getNodeInfo(segment.getEdge());
                    if (keys.gaps.getMetrics().getSelfGap() > 0.0 && crossesItself(segment, otherSegment)) {
                        keys.setDirty(true);
                    }
                    if (!debugMode) {
                        return;
                    }
                }
                if (!router.canMergeSegments(segment, otherSegment)) {
                    return;
                }
                // Marks the other segment when it is eligible and either this one is not or this
                // edge has more segments; otherwise marks this one. Example: both eligible, this
                // edge with 5 segments and the other with 3, so the 3-segment edge's segment is
                // marked.
                if (otherSegment.isEligible() && (!segment.isEligible() || router.getSegments(segment.getEdge()).length > router.getSegments(otherSegment.getEdge()).length)) {
                    router.markSegmentModified(otherSegment);
                    if (!debugMode) {
                        return;
                    }
                }
                router.markSegmentModified(segment);
                if (!debugMode) {
                    return;
                }
            }
            if (segment != null && other != null) {
                // Ineligible or fixed segments are not tested against obstacles, and their label
                // collisions are not recorded either.
                if (!segment.isEligible() || router.isFixed(segment)) {
                    return;
                }
                EdgeKeys keys = router.getNodeInfo(segment.getEdge());
                EdgeMetrics metrics = keys.gaps.getMetrics();
                handled: {
                    if (other instanceof NodeObstacle) {
                        NodeObstacle obstacle = (NodeObstacle) other;
                        Edge edge = segment.getEdge();
                        obstacleCheck: {
                            // isEndpoint holds the group-node flag, so these rules cover edges
                            // near group nodes: a self-loop on the node is marked when it hits the
                            // node and a lead gap is set.
                            if (obstacle.isEndpoint) {
                                int leadGap = metrics.getLeadGap() > 0.0 ? 1 : 0;
                                Rectangle innerBounds = obstacle.getInnerBounds();
                                int atSource = edge.getSource() == obstacle.node ? 1 : 0;
                                int atTarget = edge.getTarget() == obstacle.node ? 1 : 0;
                                endpointCheck: {
                                    if (atSource != 0 && atTarget != 0) {
                                        if (leadGap == 0 || !hitsObstacle(segment, obstacle, false)) {
                                            break endpointCheck;
                                        }
                                        router.markSegmentModified(segment);
                                        if (!debugMode) {
                                            break endpointCheck;
                                        }
                                    }
                                    // With one end at the node and a lead gap: when the other end
                                    // node lies outside, a hit is marked; when it lies inside, a
                                    // strict edge is marked if the segment leaves the inner
                                    // bounds.
                                    if (atSource != 0 || atTarget != 0) {
                                        if (leadGap == 0) {
                                            break endpointCheck;
                                        }
                                        Node opposite = atSource != 0 ? edge.getTarget() : edge.getSource();
                                        oppositeCheck: {
                                            if (!router.containsNode(opposite, innerBounds)) {
                                                if (!hitsObstacle(segment, obstacle, false)) {
                                                    break oppositeCheck;
                                                }
                                                router.markSegmentModified(segment);
                                                if (!debugMode) {
                                                    break oppositeCheck;
                                                }
                                            }
                                            if (keys.gaps.isStrict() && !router.containsSegment(innerBounds, segment)) {
                                                router.markSegmentModified(segment);
                                            }
                                        }
                                        if (!debugMode) {
                                            break endpointCheck;
                                        }
                                    }
                                    // With neither end at the node: both end nodes inside means
                                    // the segment must stay inside when a lead gap is set; both
                                    // outside means it must avoid the inner bounds with a lead
                                    // gap, or the outer bounds with a group gap; one inside and
                                    // one outside marks nothing.
                                    int outside = router.countEndpointsOutside(edge, innerBounds);
                                    if (outside == 0) {
                                        if (leadGap == 0 || router.containsSegment(innerBounds, segment)) {
                                            break endpointCheck;
                                        }
                                        router.markSegmentModified(segment);
                                        if (!debugMode) {
                                            break endpointCheck;
                                        }
                                    }
                                    if (outside == 2 && (leadGap != 0 && hitsObstacle(segment, obstacle, false) || metrics.getGroupGap() > 0.0 && hitsObstacle(segment, obstacle, true))) {
                                        router.markSegmentModified(segment);
                                    }
                                }
                                if (!debugMode) {
                                    break obstacleCheck;
                                }
                            }
                            // Ordinary nodes: a node gap forbids touching the inner bounds, a top
                            // gap the outer bounds.
                            if (metrics.getNodeGap() > 0.0 && hitsObstacle(segment, obstacle, false) || metrics.getTopGap() > 0.0 && hitsObstacle(segment, obstacle, true)) {
                                router.markSegmentModified(segment);
                            }
                        }
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    boolean isCandidate = other instanceof EdgeCandidate;
                    EdgeCandidate candidate = isCandidate ? (EdgeCandidate) other : null;
                    if (isCandidate) {
                        // Label collisions are only recorded, not marked, and only when the
                        // segment's edge has a label gap; the loop in routeEdges settles them
                        // through canAssign.
                        if (!(metrics.getLabelGap() > 0.0)) {
                            break handled;
                        }
                        labelHits.add(candidate);
                        candidate.addCollision(segment);
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    if (other instanceof NodeLabelObstacle && metrics.getNodeLabelGap() > 0.0 && hitsNodeLabel(segment, (NodeLabelObstacle) other)) {
                        router.markSegmentModified(segment);
                    }
                }
                if (!debugMode) {
                    return;
                }
            }
            // Without a segment, each label candidate in the pair records the other item, such as
            // a node, a node label or another label.
            boolean firstIsCandidate = first instanceof EdgeCandidate;
            EdgeCandidate firstCandidate = firstIsCandidate ? (EdgeCandidate) first : null;
            if (firstIsCandidate) {
                labelHits.add(firstCandidate);
                firstCandidate.addCollision((BoundsProvider) second);
            }
            boolean secondIsCandidate = second instanceof EdgeCandidate;
            EdgeCandidate secondCandidate = secondIsCandidate ? (EdgeCandidate) second : null;
            if (secondIsCandidate) {
                labelHits.add(secondCandidate);
                secondCandidate.addCollision((BoundsProvider) first);
            }
        }

        /**
         * Consecutive segments share a bend, so their touching is not a crossing.
         */
        private boolean areNeighbors(RouteSegment segment, RouteSegment other) {
            return Math.abs(segment.index - other.index) <= 1;
        }

        /**
         * True when two non-consecutive segments cross at a point more than 0.51 away from all
         * four of their ends; touching at an end does not count.
         */
        private boolean crossesItself(RouteSegment segment, RouteSegment other) {
            if (areNeighbors(segment, other)) {
                return false;
            }
            Segment geometry = segment.geometry;
            Segment otherGeometry = other.geometry;
            Point crossing = Segment.intersection(geometry, otherGeometry, 1e-08);
            if (crossing == null) {
                return false;
            }
            return !router.isNearPoint(crossing, geometry.getStart()) && !router.isNearPoint(crossing, geometry.getEnd())
                    && !router.isNearPoint(crossing, otherGeometry.getStart()) && !router.isNearPoint(crossing, otherGeometry.getEnd());
        }

        /**
         * The first segment at the edge's own source counts as a hit only when it misses the
         * source port and that end has a port constraint, and the last segment likewise at the
         * target; an end segment at its own node is not tested against the node's box. Other
         * segments hit when they cross the inner box, or the outer box when useOuterBounds is set,
         * except a curved edge near its own end node.
         */
        private boolean hitsObstacle(RouteSegment segment, NodeObstacle obstacle, boolean useOuterBounds) {
            Edge edge = segment.getEdge();
            Node node = obstacle.getNode();
            Segment geometry = segment.getGeometry();
            if (router.isFirstSegment(segment) && node == edge.getSource()) {
                if (!router.endpointHelper.isSegmentAtPort(edge, geometry, true) && router.endpointHelper.hasPortConstraint(edge, true)) {
                    return true;
                }
                return false;
            }
            if (router.isLastSegment(segment) && node == edge.getTarget()) {
                if (!router.endpointHelper.isSegmentAtPort(edge, geometry, false) && router.endpointHelper.hasPortConstraint(edge, false)) {
                    return true;
                }
                return false;
            }
            if (geometry.intersects(obstacle.getInnerBounds())) {
                return true;
            }
            if (useOuterBounds && geometry.intersects(obstacle.getBounds())) {
                if (router.getRoutingStyle(edge) == RoutingStyle2.CURVED && (node == edge.getSource() || node == edge.getTarget())) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Tests the oriented label bounds, not the axis-parallel sweep box.
         */
        private boolean hitsNodeLabel(RouteSegment segment, NodeLabelObstacle label) {
            return Geometry.segmentTouches(label.getLabelBounds(), segment.getGeometry(), router.epsilon);
        }

        public PortEntry2Collector(OrthogonalEdgeRouter2 router) {
            this.router = router;
            labelHits = new ArrayList<>();
        }
    }

    /**
     * Two kinds share this class: routing segments built by createSegments carry eligibility,
     * index and a box grown by the edge spacing, while filter segments carry a filter-graph node
     * and the bare segment box, with eligibility false and index 0.
     */
    static final class RouteSegment implements BoundsProvider {
        final Segment geometry;
        private final Edge edge;
        private boolean eligible;
        int index;
        Object node;
        private boolean changed;
        private final Rectangle bounds;

        RouteSegment(Edge edge, Segment geometry, boolean eligible, int index, double spacing) {
            this.edge = edge;
            this.eligible = eligible;
            this.geometry = geometry;
            this.index = index;
            Point start = geometry.getStart();
            Point end = geometry.getEnd();
            double minX = Math.min(start.x, end.x) - spacing;
            double minY = Math.min(start.y, end.y) - spacing;
            double maxX = Math.max(start.x, end.x) + spacing;
            double maxY = Math.max(start.y, end.y) + spacing;
            this.bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        }

        RouteSegment(Edge edge, Segment geometry, Object node) {
            this.edge = edge;
            this.geometry = geometry;
            this.node = node;
            this.bounds = geometry.getBounds();
        }

        final void markChanged() {
            changed = true;
        }

        final boolean isChanged() {
            return changed;
        }

        final boolean isEligible() {
            return eligible;
        }

        final Edge getEdge() {
            return edge;
        }

        final int getIndex() {
            return index;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return bounds;
        }

        final Segment getGeometry() {
            return geometry;
        }

        /**
         * Uses the 0.51 tolerance across the axis; a segment that is diagonal or has zero length
         * has no direction and the method throws.
         */
        @Nonnull
        final Direction3 getDirection() {
            Point start = geometry.getStart();
            Point end = geometry.getEnd();
            if (start.x < end.x && Math.abs(start.y - end.y) < 0.51) {
                return Direction3.RIGHT;
            }
            if (start.y < end.y && Math.abs(start.x - end.x) < 0.51) {
                return Direction3.DOWN;
            }
            if (end.x < start.x && Math.abs(start.y - end.y) < 0.51) {
                return Direction3.LEFT;
            }
            if (end.y < start.y && Math.abs(start.x - end.x) < 0.51) {
                return Direction3.UP;
            }
            throw new IllegalArgumentException("Can not compute Direction of non-orthogonal segment");
        }

        final boolean hasSameOrientation(RouteSegment other) {
            return OrthogonalEdgeRouter2.isVertical(geometry) && OrthogonalEdgeRouter2.isVertical(other.geometry)
                    || OrthogonalEdgeRouter2.isHorizontal(geometry) && OrthogonalEdgeRouter2.isHorizontal(other.geometry);
        }

        /**
         * Only meaningful for filter segments, whose node is set.
         */
        final boolean hasDifferentNode(RouteSegment other) {
            return !node.equals(other.node);
        }
    }

    /**
     * getBounds gives the axis-parallel box used by the sweep, getLayoutBounds the oriented label
     * bounds used by the precise tests; collisions is null until the collector records one and
     * again after routeEdges processes them.
     */
    private static final class EdgeCandidate implements BoundsProvider {
        private final Edge owner;
        private final Label label;
        private final Bounds layoutBounds;
        private final int index;
        private ArrayList<BoundsProvider> collisions;
        private final Rectangle bounds;

        EdgeCandidate(Edge owner, Label label, @Nonnull Rectangle bounds, Bounds layoutBounds, int index) {
            this.owner = owner;
            this.label = label;
            this.bounds = bounds;
            this.layoutBounds = layoutBounds;
            this.index = index;
        }

        final Edge getOwner() {
            return owner;
        }

        final Label getHandle() {
            return label;
        }

        final Bounds getLayoutBounds() {
            return layoutBounds;
        }

        final int getIndex() {
            return index;
        }

        final void addCollision(BoundsProvider other) {
            if (collisions == null) {
                collisions = new ArrayList<>();
            }
            collisions.add(other);
        }

        final void clearCollisions() {
            collisions = null;
        }

        final ArrayList<BoundsProvider> getCollisions() {
            return collisions;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return bounds;
        }
    }

    /**
     * The sweep uses the enclosing axis-parallel box, while hitsNodeLabel tests the oriented label
     * bounds.
     */
    private static final class NodeLabelObstacle implements BoundsProvider {
        private final Rectangle bounds;
        private final Bounds labelBounds;

        NodeLabelObstacle(Bounds labelBounds) {
            this.labelBounds = labelBounds;
            this.bounds = OrientedRectangles.bounds(labelBounds);
        }

        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return bounds;
        }

        public final Bounds getLabelBounds() {
            return labelBounds;
        }
    }

    /**
     * getBounds is the outer box, widened by the obstacle margin, used by the sweep; innerBounds
     * is the node plus its insets.
     */
    private static final class NodeObstacle implements BoundsProvider {
        final Node node;
        final boolean isEndpoint;
        private final Rectangle innerBounds;
        private final Rectangle bounds;

        NodeObstacle(Node node, @Nonnull Rectangle bounds, @Nonnull Rectangle innerBounds, boolean isEndpoint) {
            this.node = node;
            this.innerBounds = innerBounds;
            this.bounds = bounds;
            this.isEndpoint = isEndpoint;
        }

        @Nonnull
        public final Rectangle getInnerBounds() {
            return innerBounds;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return bounds;
        }

        public final Node getNode() {
            return node;
        }
    }

    /**
     * Links the filter nodes of two different edges whose segments are paired by the sweep, so
     * components become groups of edges whose paths overlap, directly or through others.
     */
    private static final class ChainOrderer implements Intersections.IntersectionHandler {
        private final Graph graph;

        ChainOrderer(Graph graph) {
            this.graph = graph;
        }

        @Override
        public final void accept(Object first, Object second) {
            RouteSegment segment = (RouteSegment) first;
            RouteSegment other = (RouteSegment) second;
            if (segment.hasDifferentNode(other)) {
                graph.createEdge((Node) segment.node, (Node) other.node, (Edge) null,
                        Side.AFTER, (Edge) null, Side.AFTER);
            }
        }
    }

    /**
     * One edge end in a port group: node holds the edge, and isSource tells which end.
     */
    private static final class PortEntry {
        final Edge node;
        final boolean isSource;

        PortEntry(Edge node, boolean isSource) {
            this.node = node;
            this.isSource = isSource;
        }
    }

    /**
     * Links the nodes of two paired end segments of the same orientation; a horizontal and a
     * vertical segment crossing each other stay unlinked.
     */
    private static final class SegmentOrderer implements Intersections.IntersectionHandler {
        private final Graph graph;

        public SegmentOrderer(Graph graph) {
            this.graph = graph;
        }

        @Override
        public final void accept(Object first, Object second) {
            RouteSegment segment = (RouteSegment) first;
            RouteSegment other = (RouteSegment) second;
            if (segment.hasSameOrientation(other)) {
                graph.createEdge((Node) segment.node, (Node) other.node, (Edge) null,
                        Side.AFTER, (Edge) null, Side.AFTER);
            }
        }
    }

    private static final class TaggedSegment implements BoundsProvider {
        private final Segment segment;
        private final Object tag;

        TaggedSegment(Segment segment, Object tag) {
            this.segment = segment;
            this.tag = tag;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds() {
            return segment.getBounds();
        }

        final boolean hasSameOrientation(TaggedSegment other) {
            return OrthogonalEdgeRouter2.isVertical(segment) && OrthogonalEdgeRouter2.isVertical(other.segment)
                    || OrthogonalEdgeRouter2.isHorizontal(segment) && OrthogonalEdgeRouter2.isHorizontal(other.segment);
        }

        final boolean hasDifferentTag(TaggedSegment other) {
            return !tag.equals(other.tag);
        }
    }

    /**
     * Records whether any pair with the same orientation and different tags was reported; the flag
     * never resets.
     */
    private static final class PortEntry2Checker implements Intersections.IntersectionHandler {
        private boolean conflict;

        @Override
        public final void accept(Object first, Object second) {
            TaggedSegment segment = (TaggedSegment) first;
            TaggedSegment other = (TaggedSegment) second;
            if (segment.hasSameOrientation(other) && segment.hasDifferentTag(other)) {
                conflict = true;
            }
        }

        final boolean hasConflict() {
            return conflict;
        }
    }

    /**
     * Tells the orthogonal edge router whether the ends of an edge are tied to ports, and moves ends
     * that are not, so that the end segments become horizontal or vertical or end at the node border.
     * A moved end changes the path of the edge; the router rebuilds its segments afterwards.
     */
    static final class EndpointHelper {
        /**
         * Coordinates closer than this count as equal (the router's tolerance).
         */
        private static final double TOLERANCE = OrthogonalEdgeRouter2.AXIS_TOLERANCE;

        private final Graph graph;
        private final ValueMap2<Node, NodeLabelValue> nodePorts;
        private final ValueMap2<Edge, ElementList> sourcePorts;
        private final ValueMap2<Edge, ElementList> targetPorts;

        /**
         * Reads the port candidates of the nodes and of the edge ends from the graph, as
         * PortConstraintResolver does.
         */
        EndpointHelper(Graph graph, OrthogonalEdgeRouter2 router) {
            this.graph = graph;
            this.nodePorts = graph.getDataRegistry().lookup(NodeLabelValue.KEY);
            this.sourcePorts = graph.getDataRegistry().lookup(ElementList.NODE_TYPE);
            this.targetPorts = graph.getDataRegistry().lookup(ElementList.EDGE_TYPE);
        }

        /**
         * Whether the end of the edge is tied to a port: a fixed port, port candidates of the edge end or
         * port candidates of the end node.
         */
        final boolean hasPortConstraint(Edge edge, boolean atSource) {
            if (hasFixedPort(edge, atSource)) {
                return true;
            }
            ValueMap2<Edge, ElementList> edgePorts = atSource ? sourcePorts : targetPorts;
            ElementList candidates = edgePorts != null ? edgePorts.get2(edge) : null;
            if (candidates != null && !candidates.entries.isEmpty()) {
                return true;
            }
            // Node-level candidates are checked last, on the end node of the side being asked
            // about.
            NodeLabelValue candidatesAtNode = nodePorts != null ? nodePorts.get2(atSource ? edge.getSource() : edge.getTarget()) : null;
            return candidatesAtNode != null && candidatesAtNode.size() > 0;
        }

        /**
         * Whether the segment passes through the port of the edge at that end, within the tolerance.
         */
        final boolean isSegmentAtPort(Edge edge, Segment segment, boolean atSource) {
            Point port = atSource ? edge.getSourcePoint() : edge.getTargetPoint();
            // Uses the router's 0.51 tolerance, so a port just off the segment still counts as on
            // it.
            return segment.containsPoint(port, TOLERANCE);
        }

        /**
         * Moves the end of the edge when it has no port constraint and its end segment is neither
         * horizontal nor vertical (see moveEnd). Returns whether the path changed.
         */
        final boolean canRelocateEnd(Edge edge, boolean atSource) {
            return !hasPortConstraint(edge, atSource) && moveEnd(edge, atSource);
        }

        /**
         * Moves both ends of the edge whose end segments are neither horizontal nor vertical, except ends
         * with a fixed port and ends that the resolver finds valid as they are. Returns whether the path
         * changed.
         */
        final boolean canRelocate(Edge edge, PortConstraintResolver resolver) {
            boolean moved = false;
            // The path is re-read for each end because a move at the source changes it before the
            // target is checked.
            for (int end = 0; end < 2; end++) {
                boolean atSource = end == 0;
                Point[] path = EdgePaths.toPointArray(edge);
                if (!hasFixedPort(edge, atSource) && !resolver.isEndpointValid(edge, graph, path, atSource)) {
                    moved |= moveEnd(edge, atSource);
                }
            }
            return moved;
        }

        /**
         * For a horizontal or vertical end segment that starts inside the end node and leaves it, moves
         * the end along the segment onto the node border. Ends with a port constraint stay. Returns
         * whether the path changed.
         */
        final boolean canRelocateTo(Edge edge, Segment segment, boolean atSource) {
            if (hasPortConstraint(edge, atSource)) {
                return false;
            }
            // Example: node at (0, 0) of size 100 by 50 and a vertical end segment from (50, 25)
            // to (50, -40): the end lies inside, the other point is above, so the end moves to
            // (50, 0) on the top side.
            Point port = atSource ? segment.getStart() : segment.getEnd();
            Point other = atSource ? segment.getEnd() : segment.getStart();
            BoundsRect box = (atSource ? edge.getSource() : edge.getTarget()).getLayout();
            double minX = box.getX();
            double minY = box.getY();
            double maxX = minX + box.getWidth();
            double maxY = minY + box.getHeight();
            if (!(port.x > minX + TOLERANCE && port.x < maxX - TOLERANCE && port.y > minY + TOLERANCE && port.y < maxY - TOLERANCE)) {
                // already on the border or outside the node
                return false;
            }
            Point border;
            if (Math.abs(port.x - other.x) < TOLERANCE) {
                // vertical segment: leaves through the top or the bottom side
                if (other.y <= minY) {
                    border = new Point(port.x, minY);
                } else if (other.y >= maxY) {
                    border = new Point(port.x, maxY);
                } else {
                    return false;
                }
            } else if (Math.abs(port.y - other.y) < TOLERANCE) {
                // horizontal segment: leaves through the left or the right side
                if (other.x <= minX) {
                    border = new Point(minX, port.y);
                } else if (other.x >= maxX) {
                    border = new Point(maxX, port.y);
                } else {
                    return false;
                }
            } else {
                return false;
            }
            setEnd(edge, atSource, border);
            return true;
        }

        /**
         * Whether the end has a port whose position is fixed.
         */
        private static boolean hasFixedPort(Edge edge, boolean atSource) {
            LabelSet port = atSource ? edge.getSourceLabels() : edge.getTargetLabels();
            return port != null && port.isFixed();
        }

        /**
         * Makes the end segment vertical or horizontal by moving the end within the node: to the x of the
         * next point if that lies within the node's x range, else to the y of the next point if that lies
         * within its y range. Returns whether the end moved.
         */
        private boolean moveEnd(Edge edge, boolean atSource) {
            Point[] path = EdgePaths.toPointArray(edge);
            if (path.length < 2) {
                return false;
            }
            // Example: node at (0, 0) of size 100 by 50, end (50, 25) and next point (80, -40): 80
            // lies within the x range, so the end moves to (80, 25) and the end segment becomes
            // vertical.
            Point port = atSource ? path[0] : path[path.length - 1];
            Point next = atSource ? path[1] : path[path.length - 2];
            if (Math.abs(port.x - next.x) < TOLERANCE || Math.abs(port.y - next.y) < TOLERANCE) {
                // already horizontal or vertical
                return false;
            }
            BoundsRect box = (atSource ? edge.getSource() : edge.getTarget()).getLayout();
            Point moved;
            if (next.x >= box.getX() && next.x <= box.getX() + box.getWidth()) {
                moved = new Point(next.x, port.y);
            } else if (next.y >= box.getY() && next.y <= box.getY() + box.getHeight()) {
                moved = new Point(port.x, next.y);
            } else {
                return false;
            }
            setEnd(edge, atSource, moved);
            return true;
        }

        /**
         * Writes the new point to the edge itself; the router's segments stay stale until the
         * caller runs createSegments.
         */
        private void setEnd(Edge edge, boolean atSource, Point p) {
            if (atSource) {
                edge.setSourcePoint(p);
            } else {
                edge.setTargetPoint(p);
            }
        }
    }
}
