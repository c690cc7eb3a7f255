/*
 * Lays out edges through the base edge layout using per-edge gap settings. computeCurvedEdges
 * builds a map of NodeGaps per edge from the gaps saved in the context: curved edges get widened
 * copies, and the shared minimum spacing is raised. The spacing hooks read from that map.
 * applyLayout shrinks those gaps and the spacing back, runs the label, placement and
 * backbone-grouping steps, calls the base layout and then restores the saved gap map.
 * runPreRouting either installs label handling whose listener calls applyLayout again, or calls
 * applyLayout directly. Because the settings object is shared and changed in place,
 * computeCurvedEdges and applyLayout must run as a pair for the spacing to return to its value.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeLayoutBase;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortRouting;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

class CurvedEdgeRouter extends EdgeLayoutBase {
    /**
     * Added to the shared minimum spacing while curved edges are present and taken off again in
     * applyLayout; e.g. a spacing of 10 becomes 13 during routing and then 10 again.
     */
    private static final double BEND_STEP = 3d;
    private final LayoutConfigBuilder settings;
    /**
     * Gap map that was in the context before computeCurvedEdges published its own; restoreEdgeData
     * puts it back.
     */
    private ValueMap2<Edge, NodeGaps> savedEdgeData;
    /**
     * Per-edge gaps read by the spacing hooks during one routing cycle; when it is null or lacks
     * an edge, getEdgeData falls back to the default gaps.
     */
    private ValueMap2<Edge, NodeGaps> edgeData;
    /**
     * Set when any edge has a positive thickness; applyLayout uses it to decide whether to take
     * BEND_STEP back off, then clears it.
     */
    private boolean hasCurvedEdges;
    /**
     * Edges handed to computeGroups in the current applyLayout; isRouted reports them as not
     * routed, and a fresh set is made on each active run.
     */
    private HashSet<Edge> unroutableEdges;

    CurvedEdgeRouter(Graph orig, LayoutConfigBuilder settings) {
        super(orig);
        this.settings = settings;
    }

    @Override
    protected double getSourceSpacing(Edge edge) {
        return getEdgeData(edge, edgeData).getMinimumSpacing();
    }

    @Override
    protected double getBaseSpacing(Edge edge) {
        return settings.getMinimumSpacing();
    }

    @Override
    protected double getSegmentSpacing(Node nodeGap) {
        return settings.getMinimumSpacing();
    }

    @Override
    protected double getRightSpacing(Edge edge) {
        return getEdgeData(edge, edgeData).getHorizontalGap();
    }

    @Override
    protected double getTopSpacing(Edge edge) {
        return getEdgeData(edge, edgeData).getVerticalGap();
    }

    @Override
    protected boolean isRouted(Edge edge) {
        return !unroutableEdges.contains(edge);
    }

    @Override
    protected boolean usesCurvedRouting() {
        return true;
    }

    /**
     * Looks in the given map first and then falls back to the settings' default gaps, so a null
     * map or a missing entry both yield the defaults.
     */
    private NodeGaps getEdgeData(Edge edge, ValueMap2<Edge, NodeGaps> edgeData) {
        NodeGaps gaps = null;
        if (edgeData != null) {
            gaps = edgeData.get2(edge);
        }
        if (gaps == null) {
            gaps = settings.getDefaultGaps();
        }
        return gaps;
    }

    /**
     * Skips all work when the context has no saved gaps and the default routing style is not
     * CURVED, leaving edgeData and the spacing untouched.
     */
    final void computeCurvedEdges() {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        ValueMap2<Edge, NodeGaps> savedEdgeData = this.context.getValues().get(
            LayoutConfigBuilder.SAVED_GAPS_KEY);
        if (savedEdgeData == null && settings.getDefaultGaps().getRoutingStyle() != RoutingStyle2.CURVED) {
            return;
        }
        hasCurvedEdges = false;
        edgeData = ValueMaps.forEdges(NodeGaps.class, null);

        // Curved edges whose style is CURVED are removed and get a widened copy of their gaps;
        // every other edge maps to its original gaps object.
        for (Edge edge : this.context.getEdges()) {
            NodeGaps data = getEdgeData(edge, savedEdgeData);
            if (debugMode) {
                break;
            }
            hasCurvedEdges |= data.getThickness() > 0;
            if (isCurvedEdge(edge) && data.getRoutingStyle() == RoutingStyle2.CURVED) {
                removeEdge(edge);
                // Runs only for the first curved edge: it keeps the previous map for restoring and
                // publishes edgeData under the saved-gaps key, so later readers of that key see
                // the widened copies.
                if (this.savedEdgeData == null) {
                    this.savedEdgeData = savedEdgeData;
                    this.context.getValues().put(
                        NodeGaps.class, LayoutConfigBuilder.SAVED_GAPS_KEY, edgeData);
                }

                // The copy keeps the widening away from the saved gaps; applyLayout later shrinks
                // the same copy.
                NodeGaps copy = data.createCopy();
                edgeData.put2(edge, copy);
                copyEdgeSpacing(data, copy);
                if (debugMode) {
                    edgeData.put2(edge, data);
                }
            } else {
                edgeData.put2(edge, data);
            }
            if (debugMode) {
                break;
            }
        }
        // Makes room for curved bends; applyLayout subtracts the same BEND_STEP when
        // hasCurvedEdges is still set.
        if (isActive() && hasCurvedEdges && settings.getMinimumSpacing() > 0) {
            settings.setMinimumSpacing(settings.getMinimumSpacing() + BEND_STEP);
        }
        // Inactive runs drop the map so that every hook uses the default gaps.
        if (!isActive()) {
            edgeData = null;
        }
    }

    /**
     * On the copy, each positive gap grows by 15, or becomes 0 when its port style is ORGANIC; the
     * horizontal gap follows the source port and the vertical gap the target port. E.g. horizontal
     * 10 becomes 25, while 0 stays 0.
     */
    private void copyEdgeSpacing(NodeGaps oldGaps, NodeGaps newGaps) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;

        horizontal:
        {
            if (oldGaps.getSourcePortStyle() == PortRouting.ORGANIC) {
                newGaps.setHorizontalGap(0d);
                if (!debugMode) {
                    break horizontal;
                }
            }
            if (oldGaps.getHorizontalGap() > 0) {
                newGaps.setHorizontalGap(oldGaps.getHorizontalGap() + 15);
            }
        }
        if (oldGaps.getTargetPortStyle() == PortRouting.ORGANIC) {
            newGaps.setVerticalGap(0d);
            if (!debugMode) {
                return;
            }
        }
        if (oldGaps.getVerticalGap() > 0) {
            newGaps.setVerticalGap(oldGaps.getVerticalGap() + 15);
        }
    }

    /**
     * When active and either label key is missing, installs EdgeStyleKeys, whose RerouteListener
     * calls applyLayout, and returns; otherwise it calls applyLayout directly.
     */
    final void runPreRouting() {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (isActive() && (
            this.context.getValues().get(EdgeStyleKeys.SOURCE_LABEL_KEY) == null ||
                this.context.getValues().get(EdgeStyleKeys.TARGET_LABEL_KEY) == null)) {
            EdgeStyleKeys keys = new EdgeStyleKeys();
            boolean labelAware = settings.isLabelAware();
            keys.setLabelAware(labelAware);
            keys.setSplitEdges(labelAware);
            keys.setMaxLabelLength(settings.getLabelPlacement());
            keys.setAllowOverlaps(false);
            keys.setListener(new RerouteListener(this));

            // A temporary provider marks labels of curved edges as curved while keys.apply runs;
            // it is removed afterwards only when this method added it, so a provider already in
            // the context stays in place.
            boolean allowCurvedLabels = labelAware && !settings.isLabelFixed() &&
                this.context.getValues().get(EdgeStyleKeys.CURVED_LABEL_KEY) == null;
            if (allowCurvedLabels) {
                this.context.getValues().putProvider(
                    Boolean.class,
                    EdgeStyleKeys.CURVED_LABEL_KEY,
                    (Label h) -> h.getEdge() != null && isCurvedEdge(h.getEdge()),
                    null);
            }
            keys.apply(this.context);
            if (allowCurvedLabels) {
                this.context.getValues().remove(EdgeStyleKeys.CURVED_LABEL_KEY);
            }
            if (!debugMode) {
                return;
            }
        }
        applyLayout();
    }

    /**
     * When active, undoes the widening from computeCurvedEdges before the base layout runs, then
     * restores the context's gap map after it.
     */
    @Override
    public void applyLayout() {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (isActive()) {
            resetState();
            unroutableEdges = new HashSet<>();
            boolean shrinking = false;
            boolean interrupted = false;
            // Takes 15 back off each positive gap of the edges that shouldShrink selects, matching
            // the +15 from copyEdgeSpacing; e.g. 25 returns to 10, and a gap zeroed for ORGANIC
            // ports stays 0.
            for (Edge edge : this.context.getEdges()) {
                shrinking = shouldShrink(edge);
                if (debugMode) {
                    interrupted = true;
                    break;
                }
                if (shrinking) {
                    NodeGaps data = getEdgeData(edge, edgeData);
                    if (data.getHorizontalGap() > 0) {
                        data.setHorizontalGap(data.getHorizontalGap() - 15);
                    }
                    if (data.getVerticalGap() > 0) {
                        data.setVerticalGap(data.getVerticalGap() - 15);
                    }
                }
            }
            // After a full pass, shrinking follows hasCurvedEdges, so the BEND_STEP added in
            // computeCurvedEdges is removed exactly when it was added (given spacing is still
            // positive).
            if (!interrupted) {
                shrinking = hasCurvedEdges;
            }
            if (shrinking && settings.getMinimumSpacing() > 0) {
                settings.setMinimumSpacing(settings.getMinimumSpacing() - BEND_STEP);
            }
            // Cleared so that a repeated applyLayout, e.g. one triggered through the
            // RerouteListener, does not subtract BEND_STEP a second time.
            hasCurvedEdges = false;

            if (settings.isLabelAware()) {
                prepareLabels();
                placeLabels(CollectionUtils.collect(Edge.class, this.context.getEdges()));
            }
            ValueMap2 labelPlacements =
                this.context.getValues().get(LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
            ValueMap2 objectPlacements =
                this.context.getValues().get(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);

            // Group placement runs when either the source or the target group-id map is present.
            if (labelPlacements != null || objectPlacements != null) {
                applyPlacements(CollectionUtils.collect(Edge.class, this.context.getEdges()),
                    labelPlacements, objectPlacements);
            }
            ValueMap2<Edge, BackboneSettings> orderPlacements = this.context.getValues().get(
                LayoutConfigBuilder.ORDERING_KEY);
            if (orderPlacements != null) {
                groupEdgesByBend(orderPlacements);
            }
        }
        super.applyLayout();

        // Restoring waits until after super.applyLayout, because the base layout still reads
        // edgeData through the spacing hooks.
        if (isActive()) {
            restoreEdgeData();
        }
    }

    /**
     * Puts back the gap map that was in the context before computeCurvedEdges, or removes the key
     * if there was none, and clears both fields so that later calls use the default gaps.
     */
    private void restoreEdgeData() {
        if (savedEdgeData != null) {
            this.context.getValues().put(NodeGaps.class, LayoutConfigBuilder.SAVED_GAPS_KEY, savedEdgeData);
            if (AbstractPathSearchExtension.debugMode) {
                this.context.getValues().remove(LayoutConfigBuilder.SAVED_GAPS_KEY);
            }
        } else {
            this.context.getValues().remove(LayoutConfigBuilder.SAVED_GAPS_KEY);
        }
        edgeData = null;
        savedEdgeData = null;
    }

    @Override
    protected void computeGroups(NodeList<Edge> edges, HashSet<Point> ordering) {
        // Marks the group's edges as unroutable before delegating, so isRouted excludes them from
        // normal routing.
        HashSets.addAll(unroutableEdges, edges);
        super.computeGroups(edges, ordering);
    }

    @Override
    protected boolean hasGap(Edge edge) {
        return getEdgeData(edge, edgeData).isEnabled();
    }

    @Override
    protected boolean isCurvedEdge(Edge edge) {
        return settings.isCurved(edge);
    }

    @Nonnull
    @Override
    protected PortRouting getStyle(Edge edge, boolean horizontal) {
        // The horizontal flag selects the source port style; otherwise the target port style is
        // used.
        NodeGaps gaps = getEdgeData(edge, edgeData);
        return horizontal ? gaps.getSourcePortStyle() : gaps.getTargetPortStyle();

    }

    @Override
    protected boolean isFixed(Edge edge, boolean horizontal) {
        // The horizontal flag is not used; both directions report the edge's suppressed flag.
        return getEdgeData(edge, edgeData).isSuppressed();
    }

    @Override
    protected double getCurveDepth(Edge edge) {
        return getEdgeData(edge, edgeData).getCurvature();
    }

    /**
     * Buckets edges by their BackboneSettings, skipping edges that have none. For each group it
     * collects cut points: intersections between backbone segments, path points lying inside a
     * backbone segment, and backbone endpoints lying inside a path step. It marks every edge of
     * the group unroutable and passes the group and its cut points to computeGroups.
     */
    private void groupEdgesByBend(ValueMap2<Edge, BackboneSettings> orderPlacements) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        DefaultHashMap<BackboneSettings, NodeList<Edge>> groups = new DefaultHashMap<BackboneSettings, NodeList<Edge>>(
            NodeList.class, null);
        boolean bends = false;
        Iterator<BackboneSettings> iter = null;
        BackboneSettings group = null;
        for (Edge e : this.context.getEdges()) {
            group = orderPlacements.get2(e);
            if (debugMode) {
                bends = true;
                break;
            }
            if (group == null && !debugMode) {
                continue;
            }
            // Edges with equal BackboneSettings keys share one NodeList; the first edge creates
            // the list.
            if (groups.containsKey(group)) {
                groups.get(group).add(e);
            } else {
                groups.put(group, new NodeList<>(e));
            }
            if (debugMode) {
                break;
            }
        }
        if (!bends) {
            iter = groups.keySet().iterator();
        }
        while (bends || iter.hasNext()) {
            if (!bends) {
                group = iter.next();
            }

            NodeList<Edge> edges = groups.get(group);
            Point[] bendArray = group.getBackboneSegments();
            // A group whose settings have no backbone points is skipped without marking its edges.
            if (bendArray == null && !debugMode) {
                bends = false;
                continue;
            }
            HashSet<Point> cuts = new HashSet<>();
            // Every backbone segment is tested against every other one, itself included, with a
            // 1e-08 tolerance; only non-null results are kept as cuts.
            for (Segment s : EdgePaths.segmentsOf(bendArray)) {
                for (Segment r : EdgePaths.segmentsOf(bendArray)) {
                    Point intersection = Segment.intersection(s, r, 1e-08);
                    if (debugMode) {
                        break;
                    }
                    if (intersection != null) {
                        cuts.add(intersection);
                    }
                }
                if (debugMode) {
                    break;
                }
            }
            HashSet<Point> remaining = CollectionUtils.toHashSet(cuts);
            for (Edge e : edges) {
                for (Segment s : EdgePaths.segmentsOf(bendArray)) {
                    Point prev = null;
                    Node2<Point> p = EdgePaths.pathOf(e).firstNode();
                    do {
                        if (p == null) {
                            break;
                        }
                        Point point = p.getValue();
                        if (debugMode) {
                            break;
                        }
                        // A path point counts only when it lies strictly inside a backbone
                        // segment, not at either of its ends.
                        if (!point.equals(s.getEnd()) && !point.equals(s.getStart()) &&
                            s.containsPoint(point, 1e-08)) {
                            remaining.add(point);
                        }

                        // From the second path point on, each path step prev→point is checked for
                        // backbone endpoints lying within it, other than at the step's own ends.
                        if (prev != null) {
                            Segment m = new Segment(prev, point);
                            if (!Objects.equals(prev, s.getStart()) && !point.equals(s.getStart()) &&
                                m.containsPoint(s.getStart(), 1e-08)) {
                                remaining.add(s.getStart());
                            }
                            if (!Objects.equals(prev, s.getEnd()) && !point.equals(s.getEnd()) &&
                                m.containsPoint(s.getEnd(), 1e-08)) {
                                remaining.add(s.getEnd());
                            }
                        }
                        prev = point;
                        p = p.getNext();
                        if (debugMode) {
                            break;
                        }
                    } while (true);
                }
                // Every edge of a processed group is marked, whether or not any cut was found for
                // it.
                unroutableEdges.add(e);
                if (debugMode) {
                    break;
                }
            }

            computeGroups(edges, remaining);
            if (debugMode) {
                return;
            }
            bends = false;
        }
    }

    /**
     * Listener given to EdgeStyleKeys; each doLayout call reruns the owner's applyLayout and
     * ignores the graph argument.
     */
    private static class RerouteListener extends AbstractLayouter {
        private final CurvedEdgeRouter owner;

        RerouteListener(CurvedEdgeRouter owner) {
            super((LayoutContext) null);
            this.owner = owner;
        }

        @Override
        protected void doLayout(Graph orig) {
            this.owner.applyLayout();
        }
    }
}
