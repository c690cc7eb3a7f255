/*
 * Lays out the edge groups between a source and a target node through one of two ordering stages,
 * then adjusts the result around a temporary spacer edge. Each stage's prepare stores a sort key
 * in the graph properties, and its finish adds the spacer edge from source to target and drops
 * that key. layout then writes distances for the spacer edge, and optionally for the other edges,
 * into nodeOffsets. postLayout must follow: it removes the spacer edge and, when mirroring is on,
 * moves each group's edge placement to a point beyond the group.
 */
package com.syvoto.ylafc.layout3;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Lays out edge groups around a temporary edge between the source and the target node.
 */
class LayerSpacingLayouter extends EdgeGroupingBase {

    /**
     * Selects CompactLayerSpacer in createStage, and in placeGroups raises the offset factor from
     * 0.33 to 0.66 for a list of more than one group.
     */
    private final boolean compactMode;
    /**
     * Receives the distances written by layout; when null, layout skips that step entirely.
     */
    private final ValueMap2<Edge, Double> nodeOffsets;
    /**
     * When set, layout also gives every edge other than the spacer edge its own distance.
     */
    private final boolean spreadNeighbors;

    /**
     * Assigned only by createSpacerEdge, which both stage classes call after their base finish, so
     * it is null until the stage has finished; postLayout removes it from the graph again.
     */
    private Edge spacerEdge;

    LayerSpacingLayouter(Node sourceNode, Node targetNode, NodeList<Node> nodes,
                         Graph layoutGraph,
                         LayoutContext3 context,
                         ValueMap2<Edge, Double> nodeOffsets, boolean compactMode,
                         boolean spreadNeighbors) {
        super(sourceNode, targetNode, nodes, layoutGraph, context);
        this.nodeOffsets = nodeOffsets;
        this.compactMode = compactMode;
        this.spreadNeighbors = spreadNeighbors;
    }

    @Override
    OrderingStage createStage() {
        double baseSpacing = NodeGeometry.getBaseSpacing(context);
        // The same comparator and base spacing go to whichever stage is built, so the two modes
        // differ only in the stage class.
        Comparator comparator = OrderingStage.createComparator(this);
        if (compactMode) {
            CompactSpacer compactSpacer = new CompactLayerSpacer(this);
            compactSpacer.setComparator(comparator);
            compactSpacer.setSpacing(baseSpacing);
            return compactSpacer;
        } else {
            RowLayouter rowLayouter = new SpreadLayerSpacer(this);
            rowLayouter.setComparator(comparator);
            rowLayouter.setSpacing(baseSpacing);
            return rowLayouter;
        }
    }

    @Override
    public void layout(GraphEditor context) {
        boolean force = LayoutContext2.Flags.enabled;
        // Taken before super.layout runs, from the node list as it stands then; it later serves as
        // a lower bound for the spacing.
        double layerRadius = NodeGeometry.computeLayerRadius(this.context, graph, this.nodes, false);
        super.layout(context);
        if (nodeOffsets != null) {
            // Example: base spacing 10 and layer radius 15 give 15; with a largest node radius of
            // 20 the spacer edge gets 20 + 2 * 15 = 50, and each other edge gets max(15, 50 *
            // 0.33) = 16.5.
            double baseSpacing = Math.max(NodeGeometry.getBaseSpacing(this.context), layerRadius);
            double spacerDistance = NodeGeometry.maxNodeRadius(layoutGraph) + 2 * baseSpacing;
            nodeOffsets.put(spacerEdge, spacerDistance);
            if (spreadNeighbors) {
                for (Edge edge : layoutGraph.getEdges()) {
                    if (edge != spacerEdge) nodeOffsets.put(edge, Math.max(baseSpacing, spacerDistance * 0.33));
                    if (force) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void postLayout(GraphEditor context) {
        super.postLayout(context);
        // The spacer edge only serves the layout, so it is taken out before the groups are moved.
        graph.removeEdge(spacerEdge);
        if (mirrorGroups) {
            placeGroups(sourceGroups);
            placeGroups(targetGroups);
        }
    }

    /**
     * For each group whose key differs from excludedKey, pushes a point out from the group's
     * centre, away from its reference node, and places the group's edges there; the parameter
     * shadows the field, so each list is sized on its own.
     */
    private void placeGroups(List<EdgeGroup> sourceGroups) {
        boolean force = LayoutContext2.Flags.enabled;
        for (EdgeGroup group : sourceGroups) {
            if (!excludedKey.equals(group.getKey())
                    || force) {
                Rectangle groupBounds = EdgeRouteUtils.computeNodeBounds(
                        Adapters.asIterable(group.getNodes())
                );
                Point groupCenter = new Point(Geometry.centerX(groupBounds),
                        Geometry.centerY(groupBounds));
                Vector2D direction = new Vector2D(group.getRefNode().getLayout().getCenter(),
                        groupCenter);
                direction.normalize();
                // The length is a quarter of width plus height, so a 40 by 20 box moves the point
                // 15 units beyond its centre.
                direction.scale((groupBounds.width + groupBounds.height) / 4);
                Point mirrorPos = Vector2D.offsetPoint(groupCenter, direction);
                Vector2D nodeOffset = new Vector2D(group.getRefNode().getLayout().getCenter(), mirrorPos);
                // The second step runs from the reference node to the pushed point and is cut to a
                // third of that span, or about two thirds in compact mode with several groups.
                nodeOffset.scale(compactMode && sourceGroups.size() > 1 ? 0.66 : 0.33);
                Point mirrorNodePos = Vector2D.offsetPoint(mirrorPos, nodeOffset);
                Iterator edges = group.getEdges().iterator();
                if (force && !edges.hasNext()) {
                    return;
                }
                while (edges.hasNext()) {
                    ((Edge) edges.next()).placeAt(mirrorNodePos.x, mirrorNodePos.y, null, Side.AFTER);
                    if (force) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void placeSpacer(GraphEditor context, @Nonnull Point spacerPosition) {
        Point sourcePos = sourceNode.getLayout().getCenter();
        Point targetPos = targetNode.getLayout().getCenter();
        Vector2D axis = NodeGeometry.vectorBetween(sourcePos, targetPos);
        Vector2D dir = Vector2D.perpendicular(axis);
        // Angle from the x axis to the normal of the source-to-target axis, used with the spacer
        // position as offset for the rotation step.
        double rotAngle = Vector2D.angle(new Vector2D(1, 0), dir);
        RotationStep rotation = new RotationStep();
        rotation.setAngle(rotAngle);
        rotation.setOffset(spacerPosition);
        rotation.setOwner(this);
    }

    /**
     * Runs the row layout while hooking the layouter's sort-key and spacer-edge bookkeeping into
     * prepare and finish.
     */
    private static class SpreadLayerSpacer extends RowLayouter {

        private final LayerSpacingLayouter layouter;

        @Override
        void finish(ProxyNodeLayouter spacer, Graph layoutGraph, Graph actualGraph) {
            super.finish(spacer, layoutGraph, actualGraph);
            layouter.createSpacerEdge(layoutGraph, RANK_KEY);
        }

        @Override
        void prepare(ProxyNodeLayouter spacer, Graph layoutGraph) {
            // The sort key is recorded before the base prepare, so it is already in the graph
            // properties while that runs.
            layouter.recordPosition(spacer, layoutGraph, RANK_KEY);
            super.prepare(spacer, layoutGraph);
        }

        SpreadLayerSpacer(LayerSpacingLayouter layeringLayouter) {
            layouter = layeringLayouter;
        }
    }

    /**
     * Compact counterpart of SpreadLayerSpacer, with the same prepare and finish hooks around a
     * CompactSpacer.
     */
    private static class CompactLayerSpacer extends CompactSpacer {
        private final LayerSpacingLayouter layouter;

        @Override
        void finish(ProxyNodeLayouter spacer, Graph layoutGraph, Graph actualGraph) {
            super.finish(spacer, layoutGraph, actualGraph);
            layouter.createSpacerEdge(layoutGraph, RANK_KEY);
        }

        @Override
        void prepare(ProxyNodeLayouter spacer, Graph layoutGraph) {
            layouter.recordPosition(spacer, layoutGraph, RANK_KEY);
            super.prepare(spacer, layoutGraph);
        }

        CompactLayerSpacer(LayerSpacingLayouter layeringLayouter) {
            layouter = layeringLayouter;
        }
    }

    final void createSpacerEdge(Graph layoutGraph, NamedKey<Integer> rankKey) {
        // Every call replaces the field, so postLayout removes only the spacer edge created last.
        spacerEdge = layoutGraph.createEdge(sourceNode, targetNode, null, Side.AFTER, null, Side.AFTER
        );
        // Drops the sort key stored by recordPosition once the stage has finished.
        if (layoutGraph.getProperties().get(rankKey) != null) {
            layoutGraph.getProperties().remove(rankKey);
        }
    }

    final void recordPosition(ProxyNodeLayouter spacer, Graph layoutGraph,
                              NamedKey<Integer> rankKey) {
        // A null key leaves the graph properties untouched, so finish then finds nothing to
        // remove.
        ValueMap2 sortKey = NodeGeometry.createSortKey(spacer);
        if (sortKey != null) {
            layoutGraph.getProperties().put(Integer.class,rankKey, sortKey);
        }
    }
}
