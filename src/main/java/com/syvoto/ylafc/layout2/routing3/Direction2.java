/*
 * Lays out edges for a graph whose per-edge and per-node routing settings come from a shared
 * context, and keeps curved edges apart while they are routed with straight styles. prepareLayout
 * marks edges that use curved styles. If hasWork then reports work, it pads their minimum distance
 * and segment lengths, the node gap and the port node insets, and swaps each curved style object
 * for a straight copy. afterLayout removes the per-edge padding and resets the processed edges,
 * and restoreSettings puts back the original style objects, node gap and insets. The setters must
 * run before prepareLayout, and restoreSettings must run once after it. minPortDistance also keeps
 * ports clear of label boxes taken from the label layouter.
 */
package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.routing3.ConfigValue;
import com.syvoto.ylafc.routing3.DataKeys;
import com.syvoto.ylafc.routing3.EdgeRoutingStyle;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.LayerSequencer2;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.OrthogonalRoutingSettings;
import com.syvoto.ylafc.routing3.PortEdgeSettings;
import com.syvoto.ylafc.routing3.PortLocator;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.layout2.EdgeLayoutBase;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.PortRouting;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Edge layout that temporarily pads the spacing of curved edges, which are routed with non-curved
 * styles while the layout runs.
 */
class Direction2 extends EdgeLayoutBase {
    /**
     * Added during prepareLayout and subtracted afterwards, so a minimum distance of 10 reads 25
     * while the layout runs and 10 again after afterLayout.
     */
    private final static double PADDING = 15;
    /**
     * Tolerance used by isAttached when comparing a label box anchor with an edge end point.
     */
    private static final double EPSILON = 1e-5;

    private final GraphItemContext context;
    private LayerSequencer2 sequencer;
    private LabelLayouter labelLayouter;
    private PartitionGrid rowSpans;
    private GraphBounds bounds;
    /**
     * Maps each routing settings object to its original style so restoreSettings can reinstate it;
     * null until prepareLayout finds work and again after restoreSettings.
     */
    private HashMap<OrthogonalRoutingSettings, PortEdgeSettings> savedSettings;
    /**
     * Created only when prepareLayout finds work, so getNodeValues returns null otherwise.
     */
    private ValueMap2<Node, Double> nodeValues;
    /**
     * Port node infos whose left and right insets were widened, so restoreSettings narrows exactly
     * the same entries.
     */
    private final ArrayList<PortLocator> paddedPorts = new ArrayList<>();
    /**
     * Label extent added to each processed self-loop's segment lengths, kept so afterLayout can
     * subtract the same amount.
     */
    private final HashMap<Edge, Double> loopExtents = new HashMap<>();

    Direction2(Graph graph, GraphItemContext context) {
        super(graph);
        this.context = context;
    }

    final void setSequencer(LayerSequencer2 sequencer) {
        this.sequencer = sequencer;
    }

    final void setLabelLayouter(LabelLayouter labelLayouter) {
        this.labelLayouter = labelLayouter;
    }

    final void setRowSpans(PartitionGrid rowSpans) {
        this.rowSpans = rowSpans;
    }

    final void setBounds(GraphBounds bounds) {
        this.bounds = bounds;
    }

    final ValueMap2<Node, Double> getNodeValues() {
        return nodeValues;
    }

    @Override
    protected double minEdgeSpacing(Edge edge) {
        // Uses the larger of the edge's minimum distance and the bounds edge gap, e.g. 10 and 20
        // give 20; during layout the distance already includes PADDING.
        var r = context.getEdgeContext(edge).getPortAlignment().getMinDistance();
        if (bounds != null) {
            // care about edge track gap, but not about node track
            r = Math.max(r, bounds.getEdgeGap());
        }
        return r;
    }

    @Override
    protected double minNodeSpacing(Node node) {
        // Same rule for nodes: 12 with a node gap of 30 gives 30, and the gap itself is padded
        // while marked edges exist.
        var r = context.getNodeContext(node).getContext().getSpacing();
        if (bounds != null) {
            // care about node track gap, but not about edge track
            r = Math.max(r, bounds.getNodeGap());
        }
        return r;
    }

    @Override
    protected double edgeExtraSpace(Edge edge) {
        return 0;
    }

    @Override
    protected double edgeWidth(Edge edge) {
        var edgeContext = context.getEdgeContext(edge);
        // The edge width is read from the edge context's source offset.
        return edgeContext.getSourceOffset();
    }

    @Override
    protected double edgeInnerSpacing(Edge edge) {
        var edgeContext = context.getEdgeContext(edge);
        var edgeRouting = edgeContext.getPortAlignment();
        // Inner spacing is the minimum first segment length, which prepareLayout may pad or zero.
        return edgeRouting.getMinFirstSegmentLength();
    }

    @Override
    protected double edgeOuterSpacing(Edge edge) {
        var edgeContext = context.getEdgeContext(edge);
        var edgeRouting = edgeContext.getPortAlignment();
        // Outer spacing is the minimum last segment length, treated like the first.
        return edgeRouting.getMinLastSegmentLength();
    }

    @Override
    protected boolean sharesSides(Edge e) {
        var edgeContext = context.getEdgeContext(e);
        var edgeRouting = edgeContext.getPortAlignment();
        PortEdgeSettings routingStyle = edgeRouting.getRoutingStyle();
        return routingStyle.isShareSides();
    }

    @Override
    @Nonnull
    protected PortRouting portConstraint(Edge e, boolean source) {
        var edgeContext = context.getEdgeContext(e);
        var edgeRouting = edgeContext.getPortAlignment();

        PortEdgeSettings routingStyle = edgeRouting.getRoutingStyle();
        // Picks the source or target constraint from the edge's current style, which may be the
        // straight copy made in prepareLayout.
        return source
            ? routingStyle.getSourcePortConstraint()
            : routingStyle.getTargetPortConstraint();
    }

    @Override
    protected boolean avoidsOverlap(Edge e, boolean source) {
        var edgeContext = context.getEdgeContext(e);
        var edgeRouting = edgeContext.getPortAlignment();
        // The source flag is ignored, so both ends report the same value.
        return edgeRouting.getRoutingStyle().isAvoidOverlap();
    }

    @Override
    protected double uTurnSymmetry(Edge edge) {

        var edgeContext = context.getEdgeContext(edge);
        var edgeRouting = edgeContext.getPortAlignment();
        return edgeRouting.getRoutingStyle().getUTurnSymmetry();
    }

    @Override
    protected void prepareLayout() {
        super.prepareLayout();
        // prepare and the finish call at the end bracket all preparation, so setSequencer must
        // have been called before layout.
        sequencer.prepare(graph);
        for (Edge e : graph.getEdges()) {
            var edgeContext = context.getEdgeContext(e);
            var edgeRouting = edgeContext.getPortAlignment();
            PortEdgeSettings routingStyle = edgeRouting.getRoutingStyle();
            // Self-loops are marked only when their edge style is curved; the other style fields
            // are not checked for them.
            if (e.isSelfLoop()) {
                if (isCurved(routingStyle.getEdgeStyle())) {
                    markEdge(e);
                }
                continue;
            }
            int sourceSlot = context.getNodeContext(e.source()).getSlotIndex();
            int targetSlot = context.getNodeContext(e.target()).getSlotIndex();
            // Because && binds tighter than ||, an edge is marked when both ends share a slot and
            // the source fan is curved, or when the slots differ and the target, source or bend
            // style is curved.
            if (sourceSlot == targetSlot
                && isCurved(routingStyle.getSourceFan())
                || sourceSlot != targetSlot
                && (isCurved(routingStyle.getTargetStyle())
                    || isCurved(routingStyle.getSourceStyle())
                    || isCurved(routingStyle.getBendStyle()))) {
                markEdge(e);
            }
        }
        boolean curvedOrPortConstrained = hasWork();

        // if any edge has been marked:
        if (curvedOrPortConstrained) {
            savedSettings = new HashMap<>();
            // enforce min edge distance by temporally increasing spacing
            for (var e : graph.getEdges()) {
                var edgeContext = context.getEdgeContext(e);
                var edgeRouting = edgeContext.getPortAlignment();
                if (shouldProcess(e)) {
                    PortEdgeSettings original = edgeRouting.getRoutingStyle();
                    if (e.isSelfLoop()) {
                        // A self-loop's first and last segments grow by PADDING plus the node's
                        // largest label inset, e.g. 5 + 15 + 12 = 32, so the loop clears the node
                        // labels.
                        double labelExtent = nodeLabelExtent(e.source());
                        loopExtents.put(e, labelExtent);
                        edgeRouting.setMinFirstSegmentLength(edgeRouting.getMinFirstSegmentLength() + PADDING + labelExtent);
                        edgeRouting.setMinLastSegmentLength(edgeRouting.getMinLastSegmentLength() + PADDING + labelExtent);
                    } else {
                        // An ORGANIC end gets length 0; otherwise only a positive length is
                        // padded, so 8 becomes 23 and 0 stays 0.
                        if (original.getSourcePortConstraint() == PortRouting.ORGANIC) {
                            edgeRouting.setMinFirstSegmentLength(0);
                        } else {
                            // add the padding only if the edge will do some actual routing
                            edgeRouting.setMinFirstSegmentLength(edgeRouting.getMinFirstSegmentLength()
                                > 0 ? edgeRouting.getMinFirstSegmentLength() + PADDING : 0);
                        }
                        if (original.getTargetPortConstraint() == PortRouting.ORGANIC) {
                            edgeRouting.setMinLastSegmentLength(0);
                        } else {
                            // add the padding only if the edge will do some actual routing
                            edgeRouting.setMinLastSegmentLength(edgeRouting.getMinLastSegmentLength()
                                > 0 ? edgeRouting.getMinLastSegmentLength() + PADDING : 0);
                        }
                    }

                    // apply the padding
                    edgeRouting.setMinDistance(edgeRouting.getMinDistance() + PADDING);
                    // Several edges can share one settings object, so only the first edge seen
                    // copies and replaces the style, and the original is saved once.
                    if (!savedSettings.containsKey(edgeRouting)) {
                        // The copy is what gets changed, which leaves the original untouched for
                        // restoreSettings.
                        PortEdgeSettings modified = original.copy();
                        edgeRouting.setRoutingStyle(modified);
                        savedSettings.put(edgeRouting, original);
                        // replace curved routing styles with non-curved ones
                        if (isCurved(original.getEdgeStyle())) {
                            // Curved edge, source fan and source styles become orthogonal, a
                            // curved target style becomes polyline and a curved bend style becomes
                            // octilinear.
                            modified.setEdgeStyle(EdgeRoutingStyle.ORTHOGONAL);
                        }
                        if (isCurved(original.getTargetStyle())) {
                            modified.setTargetStyle(EdgeRoutingStyle.POLYLINE);
                        }
                        if (isCurved(original.getSourceFan())) {
                            modified.setSourceFan(EdgeRoutingStyle.ORTHOGONAL);
                        }
                        if (isCurved(original.getBendStyle())) {
                            modified.setBendStyle(EdgeRoutingStyle.OCTILINEAR);
                        }
                        if (isCurved(original.getSourceStyle())) {
                            modified.setSourceStyle(EdgeRoutingStyle.ORTHOGONAL);
                        }
                    }
                }
            }
            // A wider node gap raises minNodeSpacing for the whole layout; restoreSettings takes
            // it back.
            if (bounds != null) {
                // enlarge the node gap as well
                bounds.setNodeGap(bounds.getNodeGap() + PADDING);
            }

            // pad the left and right insets of port nodes
            var dataMap = graph.getDataMap();
            ConfigValue config = dataMap.getConfigValue(DataKeys.PORT_NODES);
            if (config != null && config.isEnabled()) {
                NodeList<Node> portNodes = config.getNodes();
                if (portNodes != null) {
                    for (Node n : portNodes) {
                        NodeInfo rawPortNodeInfo = context.getNodeContext(n);
                        // Nodes whose info is not a PortLocator are skipped and never recorded in
                        // paddedPorts.
                        PortLocator portNodeInfo = rawPortNodeInfo instanceof PortLocator ? (PortLocator) rawPortNodeInfo : null;
                        if (portNodeInfo != null) {
                            InsetsD insets = portNodeInfo.getInsets();
                            // Only the left and right insets grow by PADDING; top and bottom are
                            // kept.
                            portNodeInfo.setInsets(InsetsD.ofSides(
                                insets.left + PADDING,
                                insets.top,
                                insets.right + PADDING,
                                insets.bottom
                            ));
                            paddedPorts.add(portNodeInfo);
                        }
                    }
                }
            }

            // Missing nodes read as 0.0 from this map.
            nodeValues = ValueMaps.withDefault(Double.class, 0.0);
        }

        // Runs whether or not any edge was marked, closing the prepare call.
        sequencer.finish(graph);
    }

    /**
     * Computes label extent for the given node.
     */
    private double nodeLabelExtent(Node n) {
        // The extent is the largest of the four label insets; top 8 with left 12 gives 12.
        InsetsD labelInsets = LabelInsetsCalculator.computeInsets(graph, n);
        return Math.max(
            labelInsets.bottom,
            Math.max(
                labelInsets.top,
                Math.max(
                    labelInsets.right,
                    labelInsets.left
                )
            )
        );
    }

    /**
     * Undoes the changes that afterLayout leaves in place. Inset padding is removed for each
     * recorded port node, and when there was work the saved styles and the node gap are restored.
     * hasWork must still report the same result as in prepareLayout, because savedSettings is only
     * non-null then.
     */
    final void restoreSettings() {
        for (PortLocator portNodeInfo : paddedPorts) {
            InsetsD insets = portNodeInfo.getInsets();
            portNodeInfo.setInsets(InsetsD.ofSides(
                insets.left - PADDING, insets.top, insets.right - PADDING, insets.bottom));
        }
        // Clearing the list keeps a second call from subtracting the inset padding again.
        paddedPorts.clear();
        if (hasWork()) {
            for (var entry : savedSettings.entrySet()) {
                // restore the settings
                entry.getKey().setRoutingStyle(entry.getValue());
            }
            if (bounds != null) {
                // restore the node gap
                bounds.setNodeGap(bounds.getNodeGap() - PADDING);
            }
            savedSettings = null;
        }
    }

    @Override
    public void afterLayout() {
        if (hasWork()) {
            // reset the minimum distances to what they were before the layout
            NodeList<Edge> toReset = new NodeList<>();
            for (Edge e : graph.getEdges()) {
                if (shouldProcess(e)) {
                    var edgeContext = context.getEdgeContext(e);
                    var edgeRouting = edgeContext.getPortAlignment();
                    edgeRouting.setMinDistance(edgeRouting.getMinDistance() - PADDING);
                    // Removing the entry means a self-loop's extent is subtracted once; other
                    // edges use 0.
                    Double storedExtent = loopExtents.remove(e);
                    double extent = storedExtent != null ? storedExtent : 0;
                    // remove the padding only if the edge does some actual routing
                    edgeRouting.setMinFirstSegmentLength(edgeRouting.getMinFirstSegmentLength()
                        > 0 ? edgeRouting.getMinFirstSegmentLength() - PADDING - extent : 0);
                    // remove the padding only if the edge does some actual routing
                    edgeRouting.setMinLastSegmentLength(edgeRouting.getMinLastSegmentLength()
                        > 0 ? edgeRouting.getMinLastSegmentLength() - PADDING - extent : 0);
                    toReset.add(e);
                }
            }
            // Resets the processed edges before the base afterLayout runs.
            resetNodes(toReset, null, null);
        }
        super.afterLayout();
    }

    @Override
    protected Object bendsValue(Edge edge, ValueMap2<Edge, Object> bends, boolean bendOrTarget) {
        var edgeInfo = context.getEdgeContext(edge);
        // The bends map argument is unused; the flag selects the context's bends or the target
        // sequence id.
        return bendOrTarget
            ? edgeInfo.getBends()
            : edgeInfo.getTargetSequenceId();
    }

    @Override
    protected Object labelValue(Edge edge, ValueMap2<Edge, Object> labels, boolean labelOrSource) {
        var edgeInfo = context.getEdgeContext(edge);
        // The labels map argument is unused; the flag selects the source label or the source
        // location.
        return labelOrSource ? edgeInfo.getSourceLabel() : edgeInfo.getSourceLocation();
    }

    private static boolean isCurved(@Nonnull EdgeRoutingStyle s) {
        return s == EdgeRoutingStyle.CURVED;
    }

    @Override
    protected double minPortDistance(Edge edge, @Nonnull Point point, @Nonnull Point otherPoint, boolean source) {
        // Starts from the base distance and raises it to the port's distance from the outer edge
        // of each attached node label box on that box's side. For example, a TOP box with origin y
        // 100 and offset -20 has limit 80, so a port at y 100 needs at least 20.
        double result = super.minPortDistance(edge, point, otherPoint, source);
        Node node = source ? edge.source() : edge.target();
        // keep the port away from the boundaries of the node label boxes attached at this point
        ArrayList<LabelBox> nodeBoxes = labelLayouter.getNodeLabelBoxes(node);
        if (nodeBoxes != null) {
            for (LabelBox box : nodeBoxes) {
                // Only boxes whose anchor coincides with this end's port point are considered.
                if (isAttached(edge, box, source)) {
                    Point origin = box.getNode().getLayout().getLocation();
                    if (box.getSide() == Side2.TOP) {
                        double limit = origin.y + box.getOffsetY();
                        result = Math.max(result, Math.abs(point.y - limit));
                        continue;
                    }
                    if (box.getSide() == Side2.BOTTOM) {
                        double limit = origin.y + box.getOffsetY() + box.getHeight();
                        result = Math.max(result, Math.abs(point.y - limit));
                        continue;
                    }
                    if (box.getSide() == Side2.LEFT) {
                        double limit = origin.x + box.getOffsetX();
                        result = Math.max(result, Math.abs(point.x - limit));
                        continue;
                    }
                    if (box.getSide() == Side2.RIGHT) {
                        double limit = origin.x + box.getOffsetX() + box.getWidth();
                        result = Math.max(result, Math.abs(point.x - limit));
                    }
                }
            }
        }
        // same for the boxes of the edge's own labels
        ArrayList<EdgeLabelBox> edgeBoxes = labelLayouter.getEdgeLabelBoxes(node);
        // For edge label boxes only y is used, with a limit of node y plus offset minus half the
        // size when reversed and plus half the size otherwise, e.g. 50 + 10 ± 4 gives 56 or 64.
        if (edgeBoxes != null && !ListUtil.isEmpty(edgeBoxes)) {
            for (EdgeLabelBox box : edgeBoxes) {
                if (belongsTo(edge, box)) {
                    double limit;
                    if (box.getDirection().isReversed()) {
                        limit = node.getLayout().getY() + box.getOffset() - box.getSize() * 0.5;
                    } else {
                        limit = node.getLayout().getY() + box.getOffset() + box.getSize() * 0.5;
                    }
                    result = Math.max(result, Math.abs(point.y - limit));
                }
            }
        }
        return result;
    }

    private boolean belongsTo(Edge edge, EdgeLabelBox box) {
        // A box belongs to the edge if it names the edge directly or holds one of the edge's
        // labels from labelModel.
        if (box.getEdge() == edge) {
            return true;
        }
        if (labelModel != null) {
            Label[] labels = labelModel.getLabels(edge);
            if (labels != null) {
                for (int index = 0; index < labels.length; index++) {
                    if (labels[index] == box.getLabel()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isAttached(Edge edge, LabelBox box, boolean source) {
        Point port = source ? edge.getSourcePoint() : edge.getTargetPoint();
        // Attached means the anchor lies within EPSILON of the port point.
        return box.getAnchor().distance(port) < EPSILON;
    }

    @Override
    protected double[] computeBounds() {
        // With no cached bounds and a cross-edge map present, the width and height are computed
        // over all nodes and edges; otherwise the base computation is used.
        if (cachedBounds == null && (ValueMap2<Edge, Object>) graph.getDataMap().<Edge, Object>get(DataKeys.CROSS_EDGES) != null) {
            var bounds = EdgeRouteUtils.computeBoundsFor(graph, graph.getNodes(), graph.getEdges(), true, true, true);
            return new double[]{bounds.width, bounds.height};
        }
        return super.computeBounds();
    }

    @Override
    protected double[] computeCoordinates() {
        // Returns one boundary more than there are columns: each column's start plus the end of
        // the last one. Columns (0, size 40) and (50, size 30) give [0, 50, 80], and no columns
        // give a single 0.0.
        var pN = rowSpans.size();
        var result = new double[pN + 1];
        for (int i = 0; i < pN; i++) {
            var column = rowSpans.column(i);
            result[i] = column.getStart();
            if (i == pN - 1) {
                result[i + 1] = column.getStart() + column.getSize();
            }
        }
        return result;
    }
}
