/*
 * Holds, for one edge being routed, the port candidates allowed at its source end and at its
 * target end, and answers routing queries against them. Either constructor fetches the two
 * end-node bounds, the port lists and any port indexes, then assignLayouts stores them and
 * updateEdgeLists derives the candidate lists, their visible subsets and the target cost
 * distances. Query methods filter these lists by side alignment, anchor position and port
 * location. fireEdgeChanged and fireEdgesUpdated write back into the same port indexes that
 * computeEdges reads. Many branches test the static AbstractPathSearchExtension.debugMode flag;
 * the comments below describe the flow with that flag off.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortCandidates;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

final class EdgeLayoutState {
    /**
     * Shared unmodifiable empty results, so returned lists may be these constants and callers must
     * not add to them.
     */
    public static final List<LabelSet> EMPTY_PORTS = Collections.unmodifiableList(new ArrayList());
    public static final List<PortCandidates.Candidate> EMPTY_EDGES = Collections.unmodifiableList(new ArrayList());
    /**
     * Tolerance for every coordinate comparison here: isAligned, isReachable and intersects.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * End-node rectangles. Port locations are their centres shifted by a port offset (see
     * createBounds).
     */
    private Rectangle sourceBounds = new Rectangle();
    private Rectangle targetBounds = new Rectangle();
    /**
     * Candidates at the source end; sourceVisibleEdges is the subset whose isVisible is true.
     */
    private List<PortCandidates.Candidate> sourceEdges;
    private List<PortCandidates.Candidate> sourceVisibleEdges;
    private List<PortCandidates.Candidate> targetEdges;
    private List<PortCandidates.Candidate> targetVisibleEdges;
    /**
     * Resolved port lists per end; null means the end has neither ports nor an index, and
     * updateEdgeLists then uses EMPTY_EDGES.
     */
    private List<LabelSet> sourcePorts;
    private List<LabelSet> targetPorts;
    /**
     * Optional per-end port index; when present, candidates come from computeEdges and path
     * changes are reported to it.
     */
    private EdgePortIndex sourceLayout;
    private EdgePortIndex targetLayout;
    /**
     * Target candidate cost minus the lowest target cost; stays null until computeDistances runs,
     * which happens only when target ports exist.
     */
    private ValueMap2<PortCandidates.Candidate, Double> distances;
    /**
     * When set, the next updateEdgeLists call makes this the only source candidate; setting it
     * alone does not rebuild the lists.
     */
    private PortCandidates.Candidate selectedEdge;

    EdgeLayoutState(Edge edge, EdgeStyleProvider styleProvider) {
        this.distances = null;
        this.initFromGraph(edge, styleProvider);
    }

    EdgeLayoutState(RouteContext context) {
        this.distances = null;
        this.initFromSource(context);
    }

    /**
     * Reads ports and port indexes from the style provider for both ends of the graph edge; a
     * provider returning null ports leaves that end's list null.
     */
    public final void initFromGraph(Edge edge, EdgeStyleProvider styleProvider) {
        this.sourceBounds = edge.getSource().getLayout().getBounds();
        this.targetBounds = edge.getTarget().getLayout().getBounds();
        List<LabelSet> sourcePortList = this.collectPorts(edge, styleProvider, true);
        List<LabelSet> targetPortList = this.collectPorts(edge, styleProvider, false);
        EdgePortIndex sourceIndex = styleProvider.getPortIndex(edge.getSource());
        EdgePortIndex targetIndex = styleProvider.getPortIndex(edge.getTarget());
        this.assignLayouts(sourcePortList, targetPortList, sourceIndex, targetIndex);
    }

    public final void initFromSource(RouteContext context) {
        this.sourceBounds = context.getSourceCost().getBounds();
        this.targetBounds = context.getTargetCost().getBounds();
        Collection sourceSides = context.getSourceSides();
        List sourcePortList = sourceSides != null ? CollectionUtils.toList(sourceSides) : null;
        Collection targetSides = context.getTargetSides();
        List targetPortList = targetSides != null ? CollectionUtils.toList(targetSides) : null;
        // A port index is fetched only when the context marks that side as lying at an edge;
        // otherwise the end is resolved without an index.
        EdgePortIndex sourceIndex = context.isSourceSideAtEdge() ? context.getConstraintSet().getPortIndex(context.getSourceCost().getNode()) : null;
        EdgePortIndex targetIndex = context.isTargetSideAtEdge() ? context.getConstraintSet().getPortIndex(context.getTargetCost().getNode()) : null;
        this.assignLayouts(sourcePortList, targetPortList, sourceIndex, targetIndex);
    }

    /**
     * Order matters: both assignPorts calls must store ports and indexes before updateEdgeLists
     * reads them.
     */
    private void assignLayouts(List<LabelSet> sourcePortList, List<LabelSet> targetPortList, EdgePortIndex sourceIndex, EdgePortIndex targetIndex) {
        this.assignPorts(sourcePortList, sourceIndex, true);
        this.assignPorts(targetPortList, targetIndex, false);
        this.updateEdgeLists();
    }

    private List<LabelSet> collectPorts(Edge edge, EdgeStyleProvider styleProvider, boolean source) {
        Iterable ports = styleProvider.getPorts(edge, source);
        return ports != null ? CollectionUtils.toList(ports) : null;
    }

    /**
     * Resolves one end's ports: a non-empty list is kept as is; an empty or null list becomes null
     * without an index, or a single ANY-side default port with an index. For example, an empty
     * list plus an index yields one default port, so the index still gets candidates.
     */
    private void assignPorts(List<LabelSet> ports, EdgePortIndex portIndex, boolean source) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        List resolved;
        resolve: {
            if (ports != null && ports.size() > 0) {
                resolved = ports;
                if (!debug) {
                    break resolve;
                }
            }
            if (portIndex == null) {
                resolved = null;
                if (!debug) {
                    break resolve;
                }
            }
            // no ports given but a port index exists: fall back to a single port on any side
            ArrayList defaultPorts = new ArrayList();
            defaultPorts.add(LabelSet.create(PortSide.ANY, 0.0, 1, null));
            resolved = defaultPorts;
        }

        // The source flag chooses which pair of fields receives the result; ports and index are
        // always stored together.
        if (source) {
            this.sourcePorts = resolved;
            this.sourceLayout = portIndex;
            if (!debug) {
                return;
            }
        }

        this.targetPorts = resolved;
        this.targetLayout = portIndex;
    }

    /**
     * Builds candidates for one end from the index's nodes and drops redundant ones, yet never
     * turns a non-empty result empty.
     */
    private List<PortCandidates.Candidate> computeEdges(boolean sourceEdges, List<LabelSet> ports, EdgePortIndex portIndex) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        // With no available nodes, the index graph's full candidate list is used instead.
        ArrayList nodes = portIndex.getAvailableNodes();
        if (nodes.size() == 0) {
            nodes = portIndex.getGraph().candidates;
        }
        ArrayList candidates = PortCandidates.collect(null, sourceEdges, nodes, ports, node -> node.getLocation(), true);
        ArrayList accepted = new ArrayList();
        for (PortCandidates.Candidate candidate : (ArrayList<PortCandidates.Candidate>) candidates) {
            if (debug) {
                return candidates;
            }
            LabelSet preferred;
            // Drops a candidate that pairs a flexible preferred port with a fixed candidate port
            // when the index already holds a port at that fixed offset.
            if ((preferred = candidate.getPreferredPort()) != null && !preferred.isFixed() && candidate.getCandidatePort().isFixed()
                    && portIndex.hasPortAt(candidate.getCandidatePort().getOffset()) && !debug) {
                continue;
            }
            accepted.add(candidate);
            if (debug) {
                break;
            }
        }
        // If every candidate was dropped, all of them are returned instead, so the end keeps at
        // least what collect produced.
        if (accepted.size() > 0) {
            return accepted;
        }
        return candidates;
    }

    /**
     * Rebuilds every candidate list from the stored ports, indexes and selection; call it again
     * after setSelectedEdge or a port change.
     */
    public final void updateEdgeLists() {
        final boolean debug = AbstractPathSearchExtension.debugMode;
        if (this.sourcePorts != null) {
            sourceSelection: {
                // The source end takes its candidates from the first case that applies: the
                // selected edge, then the index, then one index-free candidate per port.
                if (this.getSelectedEdge() != null) {
                    ArrayList selected = new ArrayList();
                    selected.add(this.getSelectedEdge());
                    this.sourceEdges = selected;
                    if (!debug) {
                        break sourceSelection;
                    }
                }
                if (this.sourceLayout != null) {
                    this.sourceEdges = this.computeEdges(true, this.sourcePorts, this.sourceLayout);
                    if (!debug) {
                        break sourceSelection;
                    }
                }
                this.sourceEdges = CollectionUtils.toList(CollectionUtils.map(this.sourcePorts, port -> new PortCandidates.Candidate(null, port)));
            }

            // The visible subset is always recomputed from the final list, including a single
            // selected edge.
            this.sourceVisibleEdges = this.filterVisible(this.sourceEdges);
            if (debug) {
                this.sourceEdges = EMPTY_EDGES;
                this.sourceVisibleEdges = EMPTY_EDGES;
            }
        } else {
            this.sourceEdges = EMPTY_EDGES;
            this.sourceVisibleEdges = EMPTY_EDGES;
        }

        // The target end has no selection case; only the index or the plain port wrapping applies.
        if (this.targetPorts != null) {
            targetSelection: {
                if (this.targetLayout != null) {
                    this.targetEdges = this.computeEdges(false, this.targetPorts, this.targetLayout);
                    if (!debug) {
                        break targetSelection;
                    }
                }
                this.targetEdges = CollectionUtils.toList(CollectionUtils.map(this.targetPorts, port -> new PortCandidates.Candidate(null, port)));
            }

            this.targetVisibleEdges = this.filterVisible(this.targetEdges);
            // Distances come only from target candidates, so getDistance is meaningful for those
            // after this call.
            this.computeDistances(this.targetEdges);
            if (!debug) {
                return;
            }
        }

        this.targetEdges = EMPTY_EDGES;
        this.targetVisibleEdges = EMPTY_EDGES;
    }

    /**
     * Stores each candidate's cost minus the smallest cost in the list. For example, costs 5, 3
     * and 8 give minimum 3 and distances 2, 0 and 5.
     */
    private void computeDistances(List<PortCandidates.Candidate> edges) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        // The map is recreated on each call, so stale entries from an earlier list do not survive.
        this.distances = ValueMaps.withDefault(Double.class, Double.valueOf(0.0));
        double minCost = Double.MAX_VALUE;
        Iterator iterator = edges.iterator();
        int result = 0;
        int phase;

        // first pass finds the smallest cost, second pass stores each cost relative to it
        while (true) {
            if (iterator.hasNext()) {
                PortCandidates.Candidate edge = (PortCandidates.Candidate) iterator.next();
                double cost = edge.getCost();
                result = cost < minCost ? -1 : cost == minCost ? 0 : 1;
                if (debug) {
                    phase = 1;
                    break;
                }
                if (result < 0) {
                    minCost = edge.getCost();
                }
                if (!debug) {
                    continue;
                }
            }
            // A fresh iterator restarts the list for the storing pass; the first one is exhausted.
            iterator = edges.iterator();
            phase = 0;
            break;
        }

        // Alternates two phases: phase 0 records whether another candidate exists, phase 1 stores
        // it or returns when the list is exhausted. An empty list stores nothing.
        while (true) {
            if (phase != 0) {
                if (result != 0) {
                    PortCandidates.Candidate edge = (PortCandidates.Candidate) iterator.next();
                    this.distances.put2(edge, Double.valueOf(edge.getCost() - minCost));
                    if (!debug) {
                        phase = 0;
                        continue;
                    }
                }
                return;
            }
            result = iterator.hasNext() ? 1 : 0;
            phase = 1;
        }
    }

    final PortCandidates.Candidate getSelectedEdge() {
        return this.selectedEdge;
    }

    final void setSelectedEdge(PortCandidates.Candidate edge) {
        this.selectedEdge = edge;
    }

    /**
     * Reads the map built by computeDistances, so updateEdgeLists must have run with non-null
     * target ports.
     */
    public final double getDistance(PortCandidates.Candidate edge) {
        return this.distances.get2(edge).doubleValue();
    }

    /**
     * Returns a new list of the visible candidates in their original order; a null input gives
     * EMPTY_EDGES.
     */
    public final List<PortCandidates.Candidate> filterVisible(List<PortCandidates.Candidate> edges) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        if (edges == null) {
            return EMPTY_EDGES;
        }
        ArrayList visible = new ArrayList(edges.size());
        for (PortCandidates.Candidate edge : edges) {
            if (edge.isVisible()) {
                visible.add(edge);
            }
            if (debug) {
                break;
            }
        }
        return visible;
    }

    /**
     * Keeps the ports whose side is aligned between the two node bounds, ordered so the end named
     * by atSource comes first.
     */
    public final List<LabelSet> filterPorts(List<LabelSet> ports, NodeBounds source, NodeBounds target, boolean atSource) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        if (ports != null && !ports.isEmpty()) {
            List matching = null;
            Iterator iterator = ports.iterator();

            while (true) {
                if (iterator.hasNext()) {
                    LabelSet port = (LabelSet) iterator.next();
                    if (debug) {
                        break;
                    }
                    // The result list is created lazily, so when nothing matches no list is
                    // allocated and EMPTY_PORTS is returned.
                    if (isAligned(atSource ? source : target, atSource ? target : source, port.getSide())) {
                        if (matching == null) {
                            matching = new ArrayList(5);
                        }
                        matching.add(port);
                    }
                    if (!debug) {
                        continue;
                    }
                }
                if (matching != null) {
                    return matching;
                }
                break;
            }
        }
        return EMPTY_PORTS;
    }

    /**
     * Takes the first two path steps at the source end or the last two at the target end, so the
     * path needs at least two segments.
     */
    public final List<PortCandidates.Candidate> getEdgesAt(EdgePath path, boolean atSource) {
        int segmentCount = path.getSegmentCount();
        PathStep first = path.getSegment(atSource ? 0 : segmentCount - 2);
        PathStep second = path.getSegment(atSource ? 1 : segmentCount - 1);
        return this.getEdgesIntersecting(first.getNode(), second.getNode(), second.getAnchor(), atSource);
    }

    /**
     * Narrows one end's candidates to those whose side is aligned between the given bounds and
     * whose location fits the anchor.
     */
    public final List<PortCandidates.Candidate> getEdgesIntersecting(NodeBounds source, NodeBounds target, Anchor anchor, boolean atSource) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        List edges = atSource ? this.sourceEdges : this.targetEdges;
        if (edges == null) {
            return EMPTY_EDGES;
        }
        // An empty list is returned as is, possibly the shared EMPTY_EDGES.
        if (edges.isEmpty()) {
            return edges;
        }

        ArrayList aligned = CollectionUtils.toList(CollectionUtils.filter(edges,
                (Function<PortCandidates.Candidate, Boolean>) edge -> isAligned(atSource ? source : target, atSource ? target : source, edge.getSide())));
        if (aligned.size() == 0) {
            return EMPTY_EDGES;
        }

        ArrayList result = new ArrayList(aligned.size());
        Interval range = anchor.getRange();
        for (PortCandidates.Candidate edge : (ArrayList<PortCandidates.Candidate>) aligned) {
            check: {
                // Invisible candidates pass without any location check.
                if (!edge.isVisible()) {
                    result.add(edge);
                    if (!debug) {
                        break check;
                    }
                }
                LabelSet preferred;
                // A fixed preferred port takes priority over the candidate port for locating the
                // candidate.
                LabelSet port = (preferred = edge.getPreferredPort()) != null && preferred.isFixed() ? edge.getPreferredPort() : edge.getCandidatePort();
                Point location = this.computeBounds(port, atSource);
                double position = anchor.isHorizontal() ? location.y : location.x;
                Rectangle bounds = atSource ? this.sourceBounds : this.targetBounds;
                // When intersects is true for the offset, the location must also lie inside the
                // end's node shape; otherwise only the anchor test below applies.
                if (this.intersects(port.getOffset(), bounds)) {
                    if (Geometry.contains((atSource ? source : target).getShape(), location.x, location.y)
                            && range.getLength() == 0.0 && range.getMin() == position) {
                        result.add(edge);
                    }
                    if (!debug) {
                        break check;
                    }
                }
                // The anchor test needs a zero-length range lying exactly at the port's
                // coordinate: y for a horizontal anchor, x for a vertical one.
                if (range.getLength() == 0.0 && range.getMin() == position) {
                    result.add(edge);
                }
            }
            if (debug) {
                break;
            }
        }
        // The result is wrapped unmodifiable, so callers cannot change it.
        return Collections.unmodifiableList(result);
    }

    /**
     * Tells whether the anchor can meet this end: true when the end has no candidates, false when
     * the anchor's position lies inside the bounds span.
     */
    final boolean isReachable(Anchor anchor, boolean atSource) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        List edges = atSource ? this.sourceEdges : this.targetEdges;
        if (edges == null) {
            return true;
        }
        if (edges.isEmpty()) {
            return true;
        }

        Rectangle bounds = atSource ? this.sourceBounds : this.targetBounds;
        PortSide side = null;
        Interval extent;
        // Example: bounds x 0, y 0, width 40, height 20 and a horizontal anchor at -5 give LEFT,
        // at 25 give RIGHT, and at 10 give no side, so the result is false.
        if (anchor.isHorizontal()) {
            extent = new Interval(bounds.x, bounds.x + bounds.width);
            if (bounds.y >= anchor.getPosition() - EPSILON) {
                side = PortSide.LEFT;
            } else if (bounds.y + bounds.height <= anchor.getPosition() + EPSILON) {
                side = PortSide.RIGHT;
            }
        } else {
            extent = new Interval(bounds.y, bounds.y + bounds.height);
            if (bounds.x >= anchor.getPosition() - EPSILON) {
                side = PortSide.TOP;
            } else if (bounds.x + bounds.width <= anchor.getPosition() + EPSILON) {
                side = PortSide.BOTTOM;
            }
        }

        boolean matches;
        // Only candidates whose side bits overlap the chosen side's bits are considered.
        if (side != null) {
            Iterator iterator = edges.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                PortCandidates.Candidate edge = (PortCandidates.Candidate) iterator.next();
                matches = (edge.getSide().getBits() & side.getBits()) != 0;
                if (debug) {
                    return matches;
                }
                if (matches) {
                    if (edge.isVisible()) {
                        LabelSet preferred;
                        // A visible candidate succeeds if its port coordinate lies in the anchor
                        // range; if not, the loop moves on without the extent check.
                        Point location = this.computeBounds((preferred = edge.getPreferredPort()) != null && preferred.isFixed() ? edge.getPreferredPort() : edge.getCandidatePort(), atSource);
                        if (anchor.getRange().contains(anchor.isHorizontal() ? location.y : location.x)) {
                            return true;
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    // An invisible candidate succeeds if the anchor range meets the node's extent
                    // within a tolerance of 1.0.
                    if (anchor.getRange().intersectsWithin(extent, 1.0)) {
                        return true;
                    }
                }
            } while (!debug);
        }
        // Reached when the side is undetermined or no candidate qualified.
        matches = false;
        return matches;
    }

    public final List<PortCandidates.Candidate> getEdges(boolean atSource) {
        return atSource ? this.sourceEdges : this.targetEdges;
    }

    public final boolean hasEdges(boolean atSource) {
        List edges = atSource ? this.sourceEdges : this.targetEdges;
        return edges != null && edges.size() > 0;
    }

    /**
     * Maps each candidate to its port; a null candidate list gives null rather than an empty list.
     */
    public final List<LabelSet> getEdgePorts(boolean atSource) {
        List<PortCandidates.Candidate> edges = atSource ? this.sourceEdges : this.targetEdges;
        return edges != null ? CollectionUtils.toList(CollectionUtils.map(edges, edge -> edge.getPort())) : null;
    }

    public final List<LabelSet> getPorts(boolean atSource) {
        return atSource ? this.sourcePorts : this.targetPorts;
    }

    public final List<LabelSet> getPortConstraints(boolean atSource) {
        return getPorts(atSource);
    }

    /**
     * Whether the path may leave the end (the source end, or the target end) on the side in the
     * given direction: always without port candidates there, else if one of them allows that side.
     */
    public final boolean allows(Direction3 direction, boolean atSource) {
        List<LabelSet> ports = getPorts(atSource);
        if (ports == null || ports.isEmpty()) {
            return true;
        }
        for (LabelSet port : ports) {
            if (port.containsDirection(direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports on the visible subset, not the full candidate list.
     */
    public final boolean hasVisibleEdges(boolean atSource) {
        List edges = atSource ? this.sourceVisibleEdges : this.targetVisibleEdges;
        return edges != null && edges.size() > 0;
    }

    public final List<LabelSet> getVisibleEdgePorts(boolean atSource) {
        List<PortCandidates.Candidate> edges = atSource ? this.sourceVisibleEdges : this.targetVisibleEdges;
        return edges != null ? CollectionUtils.toList(CollectionUtils.map(edges, edge -> edge.getPort())) : null;
    }

    /**
     * Absolute port location: the end-node centre moved by the port offset.
     */
    @Nonnull
    public final Point computeBounds(LabelSet port, boolean atSource) {
        return createBounds(port, atSource ? this.sourceBounds : this.targetBounds);
    }

    /**
     * Records the chosen candidate for the path in this end's port index, the one computeEdges
     * queries; does nothing without an index.
     */
    public final void fireEdgeChanged(EdgePath path, PortCandidates.Candidate edge, boolean atSource) {
        EdgePortIndex portIndex = atSource ? this.sourceLayout : this.targetLayout;
        if (portIndex != null) {
            portIndex.addPort(path, edge, atSource);
        }
    }

    /**
     * Removes the path's entry at this end from the port index; does nothing without an index.
     */
    public final void fireEdgesUpdated(EdgePath path, boolean atSource) {
        EdgePortIndex portIndex = atSource ? this.sourceLayout : this.targetLayout;
        if (portIndex != null) {
            portIndex.removePort(path, atSource);
        }
    }

    /**
     * Tests whether two bounds touch along the side: TOP needs the first node's top to equal the
     * second's bottom within EPSILON. A side other than the four named ones always counts as
     * aligned.
     */
    private static boolean isAligned(NodeBounds source, NodeBounds target, @Nonnull PortSide side) {
        if (PortSide.TOP.equals(side)) {
            return Math.abs(source.getMinY() - target.getMaxY()) < EPSILON;
        } else if (PortSide.BOTTOM.equals(side)) {
            return Math.abs(source.getMaxY() - target.getMinY()) < EPSILON;
        } else if (PortSide.RIGHT.equals(side)) {
            return Math.abs(source.getMaxX() - target.getMinX()) < EPSILON;
        } else if (PortSide.LEFT.equals(side)) {
            return Math.abs(source.getMinX() - target.getMaxX()) < EPSILON;
        } else {
            return true;
        }
    }

    @Nonnull
    private static Point createBounds(LabelSet port, @Nonnull Rectangle bounds) {
        return Point.offsetFrom(bounds.getCenter(), port.getOffset());
    }

    /**
     * True when the x offset exceeds half the height, or the y offset exceeds half the width, by
     * more than EPSILON. For example, bounds 40 wide and 20 high with offset (15, 0) give 15 > 10,
     * so true.
     */
    private boolean intersects(@Nonnull Point offset, @Nonnull Rectangle bounds) {
        double halfHeight = bounds.height * 0.5;
        double halfWidth = bounds.width * 0.5;
        return Math.abs(offset.x) > halfHeight + EPSILON || Math.abs(offset.y) > halfWidth + EPSILON;
    }
}
