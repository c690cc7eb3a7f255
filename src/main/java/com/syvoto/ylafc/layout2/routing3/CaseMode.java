/*
 * Keeps a source-end and a target-end integer offset for each edge and answers whether a node's
 * edges carry port data, offsets or alignment sides. It also runs whole-graph passes that move
 * ports and set their sides. The instance state is seeded once in the constructor and changes only
 * through the setters, and every getter masks it by whether the edge context still holds port data
 * at that end. The static passes read edge data through requireEdgeContext and write every change
 * through the context's PortUpdater. alignPortsOfGraph and alignPortsToGroups both end in
 * alignPortsOfNode, and mergePortGroups joins port values per node with a PortUnionFind.
 */
package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.routing3.EdgeLayoutData;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.PortUpdater;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DoubleHolder;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.SpringEdge;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Every array in an instance is indexed by Edge.getIndex(), so the graph's edge indices must lie
 * in 0 to edge count minus 1; the static methods need no instance and take the context as an
 * argument.
 */
public final class CaseMode {
    @Nonnull
    private final GraphItemContext layout;
    /**
     * Source-end offset per edge index, seeded from the source port index; read through
     * getXOffset, which hides it while the edge has no source data.
     */
    @Nonnull
    private final int[] xOffsets;
    /**
     * Target-end counterpart of xOffsets, seeded from the target port index and hidden by
     * getYOffset while the edge has no target data.
     */
    @Nonnull
    private final int[] yOffsets;
    /**
     * Per-edge side codes read by getSourceAlignment and getTargetAlignment, where -1 means left,
     * 1 means right and any other code means the default side for that end; both arrays are kept
     * as passed, so later writes by the caller are seen here.
     */
    @Nonnull
    private final byte[] sourceKinds, targetKinds;

    /**
     * Both offset arrays are sized from the edge count and filled in one pass; an edge without
     * layout data starts at 0, which hasXOffset and hasYOffset treat as no offset.
     */
    CaseMode(@Nonnull Graph graph, @Nonnull GraphItemContext layout, @Nonnull byte[] sourceKinds, @Nonnull byte[] targetKinds) {
        this.layout = layout;
        xOffsets = new int[graph.getEdges().size()];
        yOffsets = new int[graph.getEdges().size()];
        for (Edge edge : graph.getEdges()) {
            EdgeLayoutData layoutData = layout.getEdgeContext(edge);
            xOffsets[edge.getIndex()] = layoutData != null ? layoutData.getSourcePortIndex() : 0;
            yOffsets[edge.getIndex()] = layoutData != null ? layoutData.getTargetPortIndex() : 0;
        }
        this.sourceKinds = sourceKinds;
        this.targetKinds = targetKinds;
    }

    /**
     * Retrieves either the x or y offset depending on horizontal and the graph item.
     * @param horizontal Specifies whether to return the x or y offset
     * @param edge The edge to get the offset for.
     * @return x or y offset
     */
    public final int offsetOf(@Nonnull Edge edge, boolean horizontal) {
        // Horizontal selects the source-end value, so offsetOf(e, true) always equals
        // getXOffset(e) and offsetOf(e, false) equals getYOffset(e).
        return horizontal ? getXOffset(edge) : getYOffset(edge);
    }

    /**
     * Retrieves the offset value for the given edge and node pair.
     *
     * @param edge The edge to get the offset value.
     * @param node The node to get the offset value.
     * @return Offset  on edge and given node.
     */
    final int offsetAtNode(@Nonnull Edge edge, @Nonnull Node node) {
        // The source end wins whenever node equals the edge's source, so a self-loop always yields
        // the source-end offset, and any other node, even one not on the edge, yields the
        // target-end offset.
        return edge.getSourceNode().equals(node) ? getXOffset(edge) : getYOffset(edge);
    }

    /**
     * Sets offset values for the given edge and node pair.
     *
     * @param edge The edge to get the offset value.
     * @param node The node to get the offset value.
     * @param value The new offset value for the specified location.
     */
    final void setOffsetAtNode(@Nonnull Edge edge, @Nonnull Node node, int value) {
        // Matches the source by reference; any other node writes the target-end offset, and for a
        // self-loop the source end is written.
        if (edge.getSourceNode() == node) {
            setXOffset(edge, value);
        } else {
            setYOffset(edge, value);
        }
    }

    final int getXOffset(@Nonnull Edge edge) {
        // A stored offset counts only while the edge has source data, so a seeded port index of 3
        // reads back as 0 once the context's source data is null.
        return getSourceValue(edge) == null
                ? 0
                : xOffsets[edge.getIndex()];
    }


    /**
     * Writes without any check; the value stays hidden by getXOffset until the edge has source
     * data.
     */
    final void setXOffset(@Nonnull Edge edge, int value) {
        xOffsets[edge.getIndex()] = value;
    }

    /**
     * Same masking as getXOffset, but by the target data, so a nonzero target offset reads as 0
     * while that data is null.
     */
    final int getYOffset(@Nonnull Edge edge) {
        return getTargetValue(edge) == null
                ? 0
                : yOffsets[edge.getIndex()];
    }


    final void setYOffset(@Nonnull Edge edge, int value) {
        yOffsets[edge.getIndex()] = value;
    }

    /**
     * An offset of 0 counts as none, so an end at index 0 is reported the same as an end without
     * an offset.
     */
    public final boolean hasOffset(@Nonnull Edge edge, boolean horizontal) {
        return horizontal ? hasXOffset(edge) : hasYOffset(edge);
    }

    final boolean hasXOffset(@Nonnull Edge edge) {
        return getXOffset(edge) != 0;
    }

    final boolean hasYOffset(@Nonnull Edge edge) {
        return getYOffset(edge) != 0;
    }

    /**
     * True when the edge's end at node has port data; the source end is chosen by reference
     * equality, as in valueAtNode.
     */
    public final boolean hasValueAtNode(@Nonnull Edge edge, @Nonnull Node node) {
        return valueAtNode(edge, node) != null;
    }

    @Nullable
    final Object valueAtNode(@Nonnull Edge edge, @Nonnull Node node) {
        return (edge.getSourceNode() == node) ? getSourceValue(edge) : getTargetValue(edge);
    }

    @Nullable
    final Object getSourceValue(@Nonnull Edge edge) {
        // Reads the context on every call rather than caching, so changes to the edge's source
        // data show up at once in getXOffset, hasValueAtNode and getSourceAlignment.
        return layout.requireEdgeContext(edge).getSourceData();
    }

    @Nullable
    static Object getSourceValue(@Nonnull Edge edge, @Nonnull GraphItemContext layout) {
        return layout.requireEdgeContext(edge).getSourceData();
    }

    @Nullable
    final Object getTargetValue(@Nonnull Edge edge) {
        return layout.requireEdgeContext(edge).getTargetData();
    }

    @Nullable
    static Object getTargetValue(@Nonnull Edge edge, @Nonnull GraphItemContext layout) {
        return layout.requireEdgeContext(edge).getTargetData();
    }

    @Nullable
    final AlignedPort getSourceAlignment(@Nonnull Edge edge) {
        // With no source data the result is null whatever the code; otherwise sourceKinds of -1
        // gives LEFT, 1 gives RIGHT, and 0 or any other code gives BOTTOM.
        Object value = getSourceValue(edge);
        if (value == null) {
            return null;
        } else {
            PortSide side;
            switch (sourceKinds[edge.getIndex()]) {
                case -1:
                    side = PortSide.LEFT;
                    break;
                case 1:
                    side = PortSide.RIGHT;
                    break;
                default:
                    side = PortSide.BOTTOM;
            }
            return new AlignedPort(edge.getSourceNode(), value, side);
        }
    }

    @Nullable
    final AlignedPort getTargetAlignment(@Nonnull Edge edge) {
        // Same mapping as getSourceAlignment, except that the fallback side for the target end is
        // TOP instead of BOTTOM.
        Object value = getTargetValue(edge);
        if (value == null) {
            return null;
        } else {
            PortSide side;
            switch (targetKinds[edge.getIndex()]) {
                case -1:
                    side = PortSide.LEFT;
                    break;
                case 1:
                    side = PortSide.RIGHT;
                    break;
                default:
                    side = PortSide.TOP;
            }

            return new AlignedPort(edge.getTargetNode(), value, side);
        }
    }

    /**
     * Delegates to the static check with this instance's context.
     */
    final boolean hasAnyValue(@Nonnull Node node) {
        return hasValueOnNode(node, layout);
    }

    /**
     * Checks incoming edges' target data first and only then outgoing edges' source data,
     * returning true at the first non-null value; a node with no edges returns false, and the
     * inner break leads only to the return true below.
     */
    static boolean hasValueOnNode(@Nonnull Node node, @Nonnull GraphItemContext layout) {
        Edge edge = node.getFirstInEdge();
        while (true) {
            if (edge != null) {
                Object value = getTargetValue(edge, layout);
                if (value != null) {
                    return true;
                }
                edge = edge.getNextInEdge();
            } else {
                edge = node.getFirstOutEdge();
                while (true) {
                    if (edge != null) {
                        Object value = getSourceValue(edge, layout);
                        if (value != null) {
                            break;
                        }
                        edge = edge.getNextOutEdge();
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Same walk as hasValueOnNode, but it tests target-end offsets on incoming edges and then
     * source-end offsets on outgoing ones, so a nonzero offset counts only where the matching port
     * data exists.
     */
    final boolean hasOffsetOnNode(@Nonnull Node node) {
        Edge edge = node.getFirstInEdge();
        while (true) {
            if (edge != null) {
                if (hasYOffset(edge)) {
                    return true;
                }
                edge = edge.getNextInEdge();
            } else {
                edge = node.getFirstOutEdge();
                while (edge != null) {
                    if (hasXOffset(edge)) {
                        return true;
                    }
                    edge = edge.getNextOutEdge();
                }
                return false;
            }
        }
    }

    /**
     * Each edge with a source-end offset gets a fresh label set at its source end, built at the
     * edge's target point, and each edge with a target-end offset gets one at its target end,
     * built at the source point. The offset tests use this instance's context, while the arrows
     * and the factory come from the passed layout.
     */
    final void placePortLabels(@Nonnull Graph graph , @Nonnull GraphItemContext layout) {
        PortUpdater itemFactory = layout.getItemFactory();
        for (Edge edge : graph.getEdges()) {
            if (hasXOffset(edge)) {
                EdgeLayoutData layoutData = layout.requireEdgeContext(edge);
                LabelSet sourceArrow = layoutData.getSourceArrow();
                PortSide sourceArrowSide;
                // The side is kept from the existing source arrow and falls back to BOTTOM when
                // there is no arrow or it has no side; true addresses the source end, as in
                // alignPortsOfNode's updates of outgoing edges.
                itemFactory.update(edge, true, LabelSet.create((sourceArrowSide = sourceArrow != null ? sourceArrow.getSide() : null) != null ? sourceArrowSide : PortSide.BOTTOM, edge.getTargetPoint(), 0D, 1, null));
            }
            if (hasYOffset(edge)) {
                EdgeLayoutData layoutData2 = layout.requireEdgeContext(edge);
                LabelSet targetArrow = layoutData2.getTargetArrow();
                PortSide targetArrowSide;
                // The target end falls back to TOP; false addresses the target end.
                itemFactory.update(edge, false, LabelSet.create((targetArrowSide = targetArrow != null ? targetArrow.getSide() : null) != null ? targetArrowSide : PortSide.TOP, edge.getSourcePoint(), 0D, 1, null));
            }
        }
    }

    /**
     * The per-node pass runs only if the graph registers a provider under at least one of the two
     * port-alignment keys; only their presence is checked and their contents are never read.
     */
    public static void alignPortsOfGraph(Graph graph, GraphItemContext layout) {
        ValueMap2 valueProvider = graph.getProviders().get(LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY);
        ValueMap2 styleProvider = graph.getProviders().get(LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY);
        if (valueProvider != null || styleProvider != null) {
            for (Node node : graph.getNodes()) {
                CaseMode.alignPortsOfNode(node, layout);
            }
        }
    }

    /**
     * Works in two phases: it first records coordinates from ends whose arrow is already set, then
     * moves every end of this node that shares one of those port values onto the recorded
     * coordinate. The second phase never writes to the lookups, so edge order within it does not
     * matter, although in the first phase a later put for the same port value replaces an earlier
     * one.
     */
    static void alignPortsOfNode(Node node, GraphItemContext layout) {
        // Coordinates of the already set ports, keyed by their port value.
        HashMap<Object, Double> sourceValueLookup = new HashMap<>();
        HashMap<Object, Double> targetValueLookup = new HashMap<>();
        // On incoming edges, set arrows that are neither straight nor aligned contribute an x
        // coordinate, and all other set arrows contribute a y coordinate; ends with an unset arrow
        // or no port value are skipped.
        for (Iterator<Edge> iter = node.getInEdges().iterator(); iter.hasNext(); ) {
            Edge edge = iter.next();
            EdgeLayoutData data = layout.requireEdgeContext(edge);
            LabelSet targetArrow = data.getTargetArrow();
            Object targetValue = data.getTargetData();
            if (targetArrow != null && targetArrow.isSet() && targetValue != null) {
                if (!targetArrow.isStraight() && !targetArrow.isAligned()) {
                    sourceValueLookup.put(targetValue, edge.getSourcePoint().x);
                } else {
                    targetValueLookup.put(targetValue, edge.getSourcePoint().y);
                }
            }
        }
        // Outgoing edges are read after incoming ones, so for a port value seen on both, the
        // outgoing edge's coordinate is the one kept.
        for (Iterator<Edge> iter2 = node.getOutEdges().iterator(); iter2.hasNext(); ) {
            Edge edge = iter2.next();
            EdgeLayoutData data = layout.requireEdgeContext(edge);
            LabelSet sourceArrow = data.getSourceArrow();
            Object sourceValue = data.getSourceData();
            if (sourceArrow != null && sourceArrow.isSet() && sourceValue != null) {
                if (!sourceArrow.isStraight() && !sourceArrow.isAligned()) {
                    sourceValueLookup.put(sourceValue, edge.getTargetPoint().x);
                } else {
                    targetValueLookup.put(sourceValue, edge.getTargetPoint().y);
                }
            }
        }


        // Both maps being empty means no end of this node has a set arrow with port data, so the
        // node is left unchanged.
        if (sourceValueLookup.size() != 0 || targetValueLookup.size() != 0) {
            // Half-extents of the node bounds, the width for the y candidates and the height for
            // the x candidates; width 40 and height 20 give bottomY -20, topY 20, rightX -10 and
            // leftX 10.
            double bottomY = -node.getBounds().getWidth() / 2.0;
            double topY = node.getBounds().getWidth() / 2.0;
            double rightX = -node.getBounds().getHeight() / 2.0;
            double leftX = node.getBounds().getHeight() / 2.0;
            PortUpdater itemFactory = layout.getItemFactory();

            for (Iterator<Edge> i = node.getInEdges().iterator(); i.hasNext(); ) {
                Edge edge = i.next();
                EdgeLayoutData data = layout.requireEdgeContext(edge);
                Object targetData = data.getTargetData();
                if (targetData != null) {
                    LabelSet targetArrow = data.getTargetArrow();
                    // A missing arrow, or a centered, free or fixed one, takes its x from
                    // sourceValueLookup, and every other case takes y from targetValueLookup,
                    // which is why the else branch can use targetArrow without a null check.
                    boolean yAligned = targetArrow == null || targetArrow.isCentered() || targetArrow.isFree() || targetArrow.isFixed();
                    if (yAligned) {
                        DoubleHolder val = new DoubleHolder();
                        if (MapLookup.tryGet(sourceValueLookup, targetData, val)) {
                            // An end is left alone only when its arrow is set and its point
                            // already has the recorded x; a recorded x of 5 with a set arrow
                            // already at x 5 means no update.
                            if (targetArrow == null || !targetArrow.isSet() || !(edge.getSourcePoint().x == val.value)) {
                                // Free arrows go to topY, and all others, including a missing
                                // arrow, go to bottomY; the side defaults to TOP when there is no
                                // arrow or it has no side.
                                double y = (targetArrow != null && targetArrow.isFree()) ? topY : bottomY;
                                PortSide side = (targetArrow != null) ? targetArrow.getSide() : null;
                                if (side == null) {
                                    side = PortSide.TOP;
                                }
                                Point p = new Point(val.value, y);
                                edge.setSourcePoint(p);
                                itemFactory.update(edge, false, LabelSet.create(side, p, 0.0, 1, null));
                            }
                        }
                    } else {
                        DoubleHolder val = new DoubleHolder();
                        if (MapLookup.tryGet(targetValueLookup, targetData, val)) {
                            if (!targetArrow.isSet() || !(edge.getSourcePoint().y == val.value)) {
                                // Aligned arrows take rightX and others take leftX; the existing
                                // arrow is kept and only its offset point is replaced.
                                double x = targetArrow.isAligned() ? rightX : leftX;
                                Point p = new Point(x, val.value);
                                edge.setSourcePoint(p);
                                itemFactory.update(edge, false, targetArrow.withOffset(p));
                            }
                        }
                    }
                }
            }

            for (Iterator<Edge> i = node.getOutEdges().iterator(); i.hasNext(); ) {
                Edge edge = i.next();
                EdgeLayoutData data = layout.requireEdgeContext(edge);
                Object sourceData = data.getSourceData();
                if (sourceData != null) {
                    LabelSet sourceArrow = data.getSourceArrow();
                    // Mirrors the incoming case for source ends. For example, port value V
                    // recorded at x 5 and an outgoing edge with source data V but no arrow give a
                    // target point of (5, topY), which is (5, 20) for width 40, and a BOTTOM label
                    // set.
                    boolean yAligned = sourceArrow == null || sourceArrow.isCentered() || sourceArrow.isFree() || sourceArrow.isFixed();
                    if (yAligned) {
                        DoubleHolder val = new DoubleHolder();
                        if (MapLookup.tryGet(sourceValueLookup, sourceData, val) && (sourceArrow == null || !sourceArrow.isSet() || !(edge.getTargetPoint().x == val.value))) {
                            // The choice is reversed from incoming edges: here centered arrows go
                            // to bottomY and all others go to topY.
                            double y = (sourceArrow != null && sourceArrow.isCentered()) ? bottomY : topY;
                            PortSide side = (sourceArrow != null) ? sourceArrow.getSide() : null;
                            if (side == null) {
                                side = PortSide.BOTTOM;
                            }
                            Point p = new Point(val.value, y);
                            edge.setTargetPoint(p);
                            itemFactory.update(edge, true, LabelSet.create(side, p, 0.0, 1, null));
                        }
                    } else {
                        DoubleHolder val = new DoubleHolder();
                        // Skips the update when the arrow is set and the target point already has
                        // the recorded y; otherwise it picks rightX for aligned arrows and leftX
                        // for the rest.
                        if (MapLookup.tryGet(targetValueLookup, sourceData, val) && (!sourceArrow.isSet() || !(edge.getTargetPoint().y == val.value))) {
                            double x = sourceArrow.isAligned() ? rightX : leftX;
                            Point p = new Point(x, val.value);
                            edge.setTargetPoint(p);
                            itemFactory.update(edge, true, sourceArrow.withOffset(p));
                        }
                    }
                }
            }

        }
    }

    /**
     * Each node gets a fresh union-find, so groups never span nodes. Incoming edges pair source
     * location with target data, and outgoing edges pair source label with source data. Every end
     * whose group or value resolves to a different port value is then given that value.
     */
    public static void mergePortGroups(Graph graph, GraphItemContext layout) {
        for (Object item : graph.getNodes()) {
            Node node = (Node) item;
            PortUnionFind sourcePortGroup = new PortUnionFind();

            for (Iterator i = node.getInEdges().iterator(); i.hasNext(); ) {
                Edge edge = (Edge) i.next();
                EdgeLayoutData layoutData = layout.requireEdgeContext(edge);
                Object group = layoutData.getSourceLocation();
                if (group != null) {
                    if (layoutData.getTargetData() != null) {
                        // Union hangs the group's root under the alignment key's root. For
                        // example, target data A1 and A2 sharing location G first set G's parent
                        // to A1, and then A1 is hung under A2, so the whole group resolves to A2,
                        // the value joined last.
                        sourcePortGroup.union(new PortKey(PortKeyType.PORT_ALIGNMENT, layoutData.getTargetData()), new PortKey(PortKeyType.PORT_GROUP, layoutData.getSourceLocation()));
                    }
                }
            }

            for (Iterator i = node.getOutEdges().iterator(); i.hasNext(); ) {
                Edge e = (Edge) i.next();
                EdgeLayoutData layoutData = layout.requireEdgeContext(e);
                Object sourceLabel = layoutData.getSourceLabel();
                if (sourceLabel != null) {
                    if (layoutData.getSourceData() != null) {
                        sourcePortGroup.union(new PortKey(PortKeyType.PORT_ALIGNMENT, layoutData.getSourceData()), new PortKey(PortKeyType.PORT_GROUP, layoutData.getSourceLabel()));
                    }
                }
            }

            // Fetched once per node, after all unions for that node are done, so the finds below
            // see the complete groups.
            PortUpdater itemFactory = layout.getItemFactory();

            for (Iterator i = node.getInEdges().iterator(); i.hasNext(); ) {
                Edge e = (Edge) i.next();
                EdgeLayoutData data = layout.requireEdgeContext(e);
                // The group lookup runs first; if the group resolves to another value, only the
                // target value is replaced, the source data is kept, and continue skips the value
                // check below.
                if (data.getSourceLocation() != null) {
                    PortKey targetPt = sourcePortGroup.find(new PortKey(PortKeyType.PORT_GROUP, data.getSourceLocation()));
                    boolean isAlignment = false;
                    if (targetPt != null && Objects.equals(targetPt.getType(), PortKeyType.PORT_ALIGNMENT)) {
                        isAlignment = true;
                    }
                    if (isAlignment && !targetPt.getValue().equals(data.getTargetData())) {
                        itemFactory.updatePort(e, data.getSourceData(), targetPt.getValue());
                        continue;
                    }
                }

                // Otherwise the end's own value is resolved; a value never joined with any group
                // is not in the union-find, so its lookup fails and the end is left unchanged.
                if (data.getTargetData() != null) {
                    PortKey targetPt = sourcePortGroup.find(new PortKey(PortKeyType.PORT_ALIGNMENT, data.getTargetData()));
                    if (targetPt != null) {
                        if (!targetPt.getValue().equals(data.getTargetData())) {
                            itemFactory.updatePort(e, data.getSourceData(), targetPt.getValue());
                        }
                    }
                }
            }

            for (Iterator i = node.getOutEdges().iterator(); i.hasNext(); ) {
                Edge e = (Edge) i.next();
                EdgeLayoutData data = layout.requireEdgeContext(e);
                Object sourceLabel = data.getSourceLabel();
                // Mirrors the incoming case, but on the source side: the resolved value replaces
                // the source value and the target data is kept.
                if (sourceLabel != null) {
                    PortKey key = sourcePortGroup.find(new PortKey(PortKeyType.PORT_GROUP, data.getSourceLabel()));
                    boolean isAlignment = false;
                    if (key != null && Objects.equals(key.getType(), PortKeyType.PORT_ALIGNMENT)) {
                        isAlignment = true;
                    }
                    if (isAlignment && !key.getValue().equals(data.getSourceData())) {
                        itemFactory.updatePort(e, key.getValue(), data.getTargetData());
                        continue;
                    }
                }

                // As for incoming edges, an unchanged root value, or a value never joined with a
                // group, leaves the end as it is.
                if (data.getSourceData() != null) {
                    PortKey key = sourcePortGroup.find(new PortKey(PortKeyType.PORT_ALIGNMENT, data.getSourceData()));
                    if (key != null) {
                        if (!key.getValue().equals(data.getSourceData())) {
                            itemFactory.updatePort(e, key.getValue(), data.getTargetData());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the group values of each node to its ports and realigns the node's ports where needed.
     *
     * @param graph  graph
     * @param layout layout
     */
    static void alignPortsToGroups(Graph graph, GraphItemContext layout) {
        // For each node, sides of unfixed ports are collected, ends with missing or fixed arrows
        // get a side derived from them, and the node is realigned only if one of those ends
        // already had a set arrow.
        for (Node node : graph.getNodes()) {
            HashMap<Object, PortSide> groupValues = collectGroupValues(node, layout);
            boolean aligned = applyGroupValues(node, layout, groupValues);
            if (aligned) {
                CaseMode.alignPortsOfNode(node, layout);
            }
        }
    }

    /**
     * Collects the sides of the unfixed ports of the specified node, keyed by their port value.
     *
     * @param node   node
     * @param layout layout
     * @return group map
     */
    private static HashMap<Object, PortSide> collectGroupValues(Node node, GraphItemContext layout) {
        // Outgoing edges are read before incoming ones, and the first side seen for a value is
        // kept, so an outgoing edge's side wins over an incoming edge with the same port value.
        HashMap<Object, PortSide> groupValues = new HashMap<>();

        EdgeLayoutData data;
        for (Iterator i = node.getOutEdges().iterator(); i.hasNext(); ) {
            Object edge = i.next();
            data = layout.requireEdgeContext((Edge) edge);
            Object sourceValue = data.getSourceData();
            LabelSet sourceArrow = data.getSourceArrow();
            if (sourceValue != null) {
                if (isUnfixedStart(sourceArrow)) {
                    if (!groupValues.containsKey(sourceValue)) {
                        groupValues.put(sourceValue, sourceArrow.getSide());
                    }
                }
            }
        }
        for (Iterator i = node.getInEdges().iterator(); i.hasNext(); ) {
            Object edge = i.next();
            data = layout.requireEdgeContext((Edge) edge);
            Object targetValue = data.getTargetData();
            LabelSet targetArrow = data.getTargetArrow();
            if (targetValue != null) {
                if (isUnfixedEnd(targetArrow)) {
                    if (!groupValues.containsKey(targetValue)) {
                        groupValues.put(targetValue, targetArrow.getSide());
                    }
                }
            }
        }
        return groupValues;
    }


    /**
     * True only for a non-null arrow that is not fixed; a missing arrow counts as not unfixed, so
     * its end is handled by applyGroupValues rather than collected.
     */
    private static boolean isUnfixedStart(LabelSet arrows) {
        boolean returnValue = false;
        if (arrows != null && (Objects.equals(arrows.isFixed(), false))) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Same rule as isUnfixedStart, applied to target arrows.
     */
    private static boolean isUnfixedEnd(LabelSet arrows) {
        boolean returnValue = false;
        if (arrows != null && (Objects.equals(arrows.isFixed(), false))) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Assigns a side to every port of the node whose arrow is missing or fixed.
     *
     * @param node        The node to assign port sides for.
     * @param layout      The layout which contains the node.
     * @param groupValues The group values of the specified node.
     * @return True, if any of the updated arrows was already set.
     */
    private static boolean applyGroupValues(Node node, GraphItemContext layout, HashMap<Object, PortSide> groupValues) {

        // Starts false and becomes true once any updated end's previous arrow was set; the updates
        // below happen whether or not it ends up true.
        boolean aligned = false;
        PortUpdater itemFactory = layout.getItemFactory();
        for (Iterator i = node.getOutEdges().iterator(); i.hasNext(); ) {
            Edge edge = (Edge) i.next();
            EdgeLayoutData data = layout.requireEdgeContext(edge);
            Object sourceValue = data.getSourceData();
            LabelSet targetArrow = data.getSourceArrow();

            if (sourceValue != null) {
                if (!isUnfixedSource(targetArrow)) {
                    aligned |= (targetArrow != null && (targetArrow.isSet()));
                    ValueHolder2<PortSide> val = new ValueHolder2<PortSide>();
                    PortSide logicalTarget;

                    // No group side, TOP or BOTTOM gives BOTTOM, RIGHT gives LEFT, and any other
                    // side gives RIGHT; for example, an unfixed end on value V with side RIGHT
                    // makes a fixed source end with value V take LEFT.
                    if (!MapLookup.tryGet(groupValues, sourceValue, val) || PortSide.TOP.equals(val.value) || PortSide.BOTTOM.equals(val.value)) {
                        logicalTarget = PortSide.BOTTOM;
                    } else if (PortSide.RIGHT.equals(val.value)) {
                        logicalTarget = PortSide.LEFT;
                    } else {
                        logicalTarget = PortSide.RIGHT;
                    }

                    LabelSet fixedArrow;
                    // Keeps the existing arrow with only its side changed; when there is no arrow,
                    // or withSide yields null, a new label set with that side is created for the
                    // source end.
                    itemFactory.update(edge, true,
                            ((fixedArrow = (targetArrow != null ? targetArrow.withSide(logicalTarget) : null)) != null ? fixedArrow : LabelSet.create(logicalTarget, 0D, 1, null)));
                }
            }
        }

        for (Iterator i = node.getInEdges().iterator(); i.hasNext(); ) {
            Edge edge = (Edge) i.next();
            EdgeLayoutData data = layout.requireEdgeContext(edge);
            Object targetValue2 = data.getTargetData();
            LabelSet sourceArrow = data.getTargetArrow();
            if (targetValue2 != null) {
                if (!isUnfixedTarget(sourceArrow)) {
                    aligned |= (sourceArrow != null && sourceArrow.isSet());
                    PortSide logicalTarget;
                    ValueHolder2<PortSide> val = new ValueHolder2<PortSide>();
                    // Same mapping as for source ends, except that the fallback for a missing, TOP
                    // or BOTTOM group side is TOP.
                    if (!MapLookup.tryGet(groupValues, targetValue2, val) || PortSide.TOP.equals(val.value) || PortSide.BOTTOM.equals(val.value)) {
                        logicalTarget = PortSide.TOP;
                    } else if (PortSide.RIGHT.equals(val.value)) {
                        logicalTarget = PortSide.LEFT;
                    } else {
                        logicalTarget = PortSide.RIGHT;
                    }
                    LabelSet fixedArrow;
                    // False addresses the target end, matching the incoming-edge updates in
                    // alignPortsOfNode.
                    itemFactory.update(edge, false,
                            ((fixedArrow = (sourceArrow != null ? sourceArrow.withSide(logicalTarget) : null)) != null ? fixedArrow : LabelSet.create(logicalTarget, 0D, 1, null)));
                }
            }
        }
        return aligned;
    }

    /**
     * Same test as isUnfixedStart; a null arrow yields false.
     */
    private static boolean isUnfixedSource(LabelSet arrows) {
        boolean returnValue = false;
        if (arrows != null && Objects.equals(arrows.isFixed(), false)) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Same test as isUnfixedEnd; a null arrow yields false.
     */
    private static boolean isUnfixedTarget(LabelSet arrows) {
        boolean returnValue = false;
        if (arrows != null && Objects.equals(arrows.isFixed(), false)) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Immutable triple of node, side and port value; equality and hashing use all three together,
     * so two ports are equal only when node, side and value all match.
     */
    final static class AlignedPort {
        private final Node node;
        private final PortSide side;
        private final Object value;

        public AlignedPort(@Nonnull Node node, @Nonnull Object value, @Nonnull PortSide side) {
            this.node = node;
            this.value = value;
            this.side = side;
        }

        @Nonnull
        final Node getNode() {
            return node;
        }

        @Nonnull
        final PortSide getKind() {
            return side;
        }

        @Nonnull
        final Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { // Considers object references are equal to each other
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CaseMode.AlignedPort that = (CaseMode.AlignedPort) o;
            return this.getNode().equals(that.getNode()) && this.getKind().equals(that.getKind()) && this.getValue().equals(that.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getNode(), this.getKind(), this.getValue());
        }

        @Override
        public String toString() {
            return "AlignedPort (" + this.getNode() + ", " + this.getKind() + ", " + this.getValue() + ")";
        }
    }

    final static class PortUnionFind {
        /**
         * Maps each added key to its parent, and a null value marks a root; keys enter only
         * through add.
         */
        private final HashMap<PortKey, PortKey> parents = new HashMap<>();

        /**
         * When the lookup fails, the key is unknown and null is returned; otherwise it climbs
         * parent links to the root and then repoints the keys on that path.
         */
        public final PortKey find(PortKey key) {
            ValueHolder2<PortKey> parent = new ValueHolder2<PortKey>();
            if (!MapLookup.tryGet(parents, key, parent)) {
                return null;
            }
            PortKey root = key;
            while (parent.value != null) {
                root = parent.value;
                parent.value = parents.get(root);
            }
            // Path compression: every key on the way now points directly at the root.
            parent.value = parents.get(key);
            // With the chain A to B to C, find(A) returns C and leaves A and B both pointing at C;
            // the next parent is read before the current key is repointed, so the walk follows the
            // old chain.
            PortKey child = key;
            while (parent.value != null) {
                parents.put(child, root);
                child = parent.value;
                parent.value = parents.get(child);
            }
            return root;
        }

        /**
         * An existing key keeps its parent, so adding it again never detaches it from its set.
         */
        public final void add(PortKey value) {
            if (!parents.containsKey(value)) {
                parents.put(value, null);
            }
        }

        /**
         * Both keys are added first so that find can resolve them; when a is an alignment key its
         * root becomes the new root, otherwise b's root does.
         */
        public final void union(PortKey a, PortKey b) {
            this.add(a);
            this.add(b);
            PortKey rootA = this.find(a);
            PortKey rootB = this.find(b);
            // sameAs compares type and value, so equal but distinct key objects count as the same
            // root and no self-link is made.
            if (rootA.sameAs(rootB)) {
                return;
            }
            if (a.getType() == PortKeyType.PORT_ALIGNMENT) {
                parents.put(rootB, rootA);
            } else {
                parents.put(rootA, rootB);
            }
        }
    }

    /**
     * Tags a port value as an alignment or a group, so the same object used in both roles stays
     * two distinct keys.
     */
    final static class PortKey {
        private final PortKeyType type;
        private final Object value;

        public PortKey(@Nonnull PortKeyType type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Nonnull
        public final PortKeyType getType() {
            return this.type;
        }

        public final Object getValue() {
            return this.value;
        }

        /**
         * Values are compared with Objects.equals, so two keys of the same type with null values
         * are the same.
         */
        private boolean sameAs(PortKey other) {
            return this.getType() == other.getType() && Objects.equals(this.getValue(), other.getValue());
        }

        @Override
        public boolean equals(Object obj) {
            if (SpringEdge.isSame((Object) null, obj)) {
                return false;
            } else if (SpringEdge.isSame(this, obj)) {
                return true;
            } else {
                return obj.getClass() == this.getClass() && this.sameAs((PortKey) obj);
            }
        }

        @Override
        public int hashCode() {
            // Mixes the type's integer code with the value; keys that are equal under sameAs have
            // the same type and equal values, so their hashes agree.
            return Objects.hash(new Object[]{this.getType().getValue(), this.getValue()});
        }
    }

    /**
     * The integer codes 0 and 1 feed PortKey.hashCode and fromValue.
     */
    enum PortKeyType {
        PORT_ALIGNMENT(0),
        PORT_GROUP(1);

        private final int value;

        private PortKeyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans all constants linearly; any code other than 0 or 1 throws IllegalArgumentException
         * naming that code.
         */
        public static final PortKeyType fromValue(int value) {
            PortKeyType[] types = values();
            int length = types.length;
            for (int index = 0; index < length; ++index) {
                PortKeyType type = types[index];
                if (value == type.value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }

}
