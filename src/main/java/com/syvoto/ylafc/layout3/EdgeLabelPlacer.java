package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A stage that connects its source and target node by an edge and places its proxy node
 * at the midpoint of that edge.
 */
class EdgeLabelPlacer extends EdgeGroupingBase
{
    /**
     * The edge created between the source and the target node.
     */
    private Edge edge;
    /**
     * Holds the incident edges gathered by rerouteEdges. reconnectEdges clears it.
     */
    private final GraphEditor labelContext;

    /**
     * Receives a size for the created edge, if set.
     */
    private final ValueMap2<Edge, Double> labelOffsets;

    /**
     * Offset of the proxy centre from the edge midpoint. preLayout records it and beforeLayout
     * applies it again.
     */
    private double offsetX;
    private double offsetY;

    /**
     * The spacing between the children of the row layouter.
     */
    private final double labelSize;

    /**
     * Initializes a stage.
     * @param sourceNode The source node.
     * @param targetNode The target node.
     * @param nodes The nodes from which to obtain edges.
     * @param controller The graph where this stage should create edges in.
     */
    EdgeLabelPlacer(
            Node sourceNode,
            Node targetNode,
            NodeList<Node> nodes,
            Graph controller,
            LayoutContext3 config,
            ValueMap2<Edge, Double> labelOffsets) {
        super(sourceNode, targetNode, nodes, controller, config);
        this.labelOffsets = labelOffsets;
        this.labelSize = config.getLabelSize();
        labelContext = new GraphEditor(controller);
    }

    /**
     * Lays out the stage and removes the proxy node with its edges.
     */
    @Override
    public void layout(GraphEditor controller) {
        // Computed before super.layout runs, so it reflects the state ahead of this stage's
        // layout.
        double base = NodeGeometry.computeLayerRadius(layoutContext, graph, nodes, false);
        super.layout(controller);
        controller.removeNodeWithEdges(proxyNode);
        // labelOffsets is optional. The stored value is the proxy width plus twice the larger of
        // base spacing and layer radius; width 30, spacing 5, radius 10 gives 50.
        if (labelOffsets != null) {
            double size = proxyNode.getLayout().getWidth();
            labelOffsets.put2(
                    edge,
                    size + 2 * Math.max(NodeGeometry.getBaseSpacing(layoutContext), base));
        }
    }

    @Override
    OrderingStage getRouter() {
        RowLayouter2 router = new LabelPositioner(this);
        // labelSize serves as the spacing between row children.
        router.setChildSpacing(labelSize);
        router.build(OrderingStage.createComparator(this));
        return router;
    }

    @Override
    public void reconnectEdges() {
        labelContext.clear();
        graph.remove(edge);
    }

    @Override
    public void rerouteEdges() {
        for (Node node : nodes) {
            labelContext.addEdges(node.getIncidentEdges());
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    @Override
    public void beforeLayout(GraphEditor controller) {
        // Recentres the proxy on the current midpoint plus the offset that preLayout saved. For
        // example, proxy (110,50) and midpoint (100,50) give offset (10,0); a later midpoint
        // (200,80) puts the proxy at (210,80).
        controller.removeNodeAndEdges(proxyNode, true);
        Point midpoint = getEdgeMidpoint(edge);
        double sy = midpoint.y + offsetY;
        proxyNode.getLayout().setCenter(midpoint.x + offsetX, sy);
    }

    @Override
    public void applyLayout(GraphEditor controller) {
        super.applyLayout(controller);
        for (Node node : nodes) {
            if (LayoutContext2.Flags.enabled) {
                return;
            }
            for (Edge edge : node.getIncidentEdges()) {
                edge.setLocked(true);
                if (LayoutContext2.Flags.enabled) {
                    break;
                }
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }

        // Bends are only added when the stage is active.
        if (active) {
            adjustEdgeBends(sourceGroups);
            adjustEdgeBends(targetGroups);
        }
    }

    /**
     * @param groups Compute bend points for each group.
     */
    private void adjustEdgeBends(List<EdgeGroup> groups) {
        for (EdgeGroup group : groups) {
            // Groups keyed NO_VALUE get no bend.
            if (LayoutContext2.Flags.enabled || !NO_VALUE.equals(group.getKey())) {
                Point center2 = NodeGeometry.centerOfNodes(group.getNodes());
                Vector2D corrected = new Vector2D(
                        group.getRefNode().getLayout().getCenter(),
                        center2);
                // The bend sits at the group centre, offset by a third of the vector from the
                // reference node centre to that centre. Ref (0,0) and centre (30,0) give an offset
                // of (9.9,0).
                corrected.scale(0.33);
                Point best = Vector2D.offsetPoint(center2, corrected);
                for (Edge e : group.getEdges()) {
                    e.addBend(best.x, best.y, (BendPoint) null, Side.AFTER);
                    if (LayoutContext2.Flags.enabled) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void postLayout(GraphEditor controller) {
        // Skipped when either endpoint has left the graph. Otherwise the proxy goes exactly to the
        // midpoint, with no saved offset.
        if (!graph.contains(edge.getSource()) || !graph.contains(edge.getTarget())) {
           return;
        }
        controller.removeNodeAndEdges(proxyNode, true);
        Point midpoint = getEdgeMidpoint(edge);
        proxyNode.getLayout().setCenter(midpoint.x, midpoint.y);
    }

    @Override
    public void preLayout(GraphEditor controller) {
        if (!graph.contains(edge.getSource()) || !graph.contains(edge.getTarget())) {
           return;
        }
        // The offset has to be read before the proxy is removed. It keeps the proxy's position
        // relative to the edge across the layout.
        Point unchanged = proxyNode.getLayout().getCenter();
        Point midpoint = getEdgeMidpoint(edge);
        offsetX = unchanged.x - midpoint.x;
        offsetY = unchanged.y - midpoint.y;
        controller.removeNodeWithEdges(proxyNode);
    }

    @Override
    protected void rotateLabel(GraphEditor controller, @Nonnull Point offset) {
        // The rotation angle is measured from the x axis to the normal of the straight
        // source-to-target line.
        Vector2D vector = Vector2D.perpendicular(
                NodeGeometry.vectorBetween(edge.getSourcePoint(), edge.getTargetPoint()));
        double angle = Vector2D.angle(new Vector2D(1.0, 0.0), vector);
        RotationStep step = new RotationStep();
        step.setAngle(angle);
        step.setOffset(offset);
        step.applyTo(this);
    }

    @Nonnull
    private static Point getEdgeMidpoint(Edge edge) {
        // Only the straight source-to-target line counts, not bends. For (0,0) to (6,8): length
        // 10, prop 5, result (3,4). At zero length the source point is the midpoint.
        Point source = edge.getSourcePoint();
        Point target = edge.getTargetPoint();
        double x0 = source.x, x1 = target.x;
        double y0 = source.y, y1 = target.y;
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            return new Point(x0, y0);
        }
        double prop = length / 2;
        double sx = x0 + prop * (x1 - x0) / length;
        double sy = y0 + prop * (y1 - y0) / length;
        return new Point(sx, sy);
    }

    /**
     * A row layouter that connects the source and the target node of the placer.
     */
    private static final class LabelPositioner extends RowLayouter2
    {
        private final EdgeLabelPlacer placer;

        public LabelPositioner(EdgeLabelPlacer placer)
        {
            this.placer = placer;
        }

        @Override
        void applyGroupPlacement(ProxyNodeLayouter layouter, Graph graph, Graph otherGraph)
        {
            // This is the only place the edge is set. Methods that read edge depend on this
            // placement having run first.
            placer.edge = graph.connect(placer.sourceNode, placer.targetNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        }
    }
}
