package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;

/**
 * Edge layouter whose cost contains, for every edge, a term for each node group
 * that does not contain both endpoints of the edge.
 */
class CrossingCostLayouter extends EdgeLayouter {

    /**
     * Whether node labels are included in the node placements.
     */
    private boolean enabled;

    // per group: the bounding box and the number of nodes
    private Rectangle[] nodePlacements = new Rectangle[0];
    private int[] nodeCounts = new int[0];
    // per edge, the index of the group containing both endpoints or -1 if the edge
    // doesn't fall into any group
    private int[] groupOfEdge = new int[0];

    /**
     * Total cost of the current layout.
     */
    private double totalCost;

    public final boolean isEnabled() {
        return enabled;
    }
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CrossingCostLayouter(boolean hasSourceMode, @Nonnull ObjectiveKind kind, int costDivider, int costScaling) {
        super(hasSourceMode, kind, costDivider, costScaling);
    }
    /**
     * Initialize the group information arrays (<em>nodePlacements</em>, <em>nodeCounts</em>, <em>groupOfEdge</em>)
     */
    private void initGroupData(Graph graph, ArrayList<ArrayList<Node>> groups) {
        // Placeholders only; the loop below replaces every slot with the group's bounding box.
        nodePlacements = ArrayUtil.fill(new Rectangle[groups.size()], new Rectangle());
        nodeCounts = new int[groups.size()];
        groupOfEdge = new int[graph.getEdges().size()];
        // -1 means no group holds both endpoints; no group index equals -1, so edgeCost then
        // charges the edge against every group.
        Arrays.fill(groupOfEdge, -1);
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            ArrayList<Node> group = groups.get(groupIndex);
            Rectangle placement = groupPlacement(graph, group);
            HashSet<Node> groupSet = CollectionUtils.toHashSet(group);
            for (Node node : group) {
                for (Edge e : node.getOutEdges()) {
                    if (groupSet.contains(e.getTarget()) && groupSet.contains(e.getSource())) {
                        // If an edge lies inside several groups, the highest such group index is
                        // kept.
                        groupOfEdge[e.getIndex()] = groupIndex;
                    }
                }
            }
            // An empty group keeps Rectangle.EMPTY as its placement and gets count 0.
            nodeCounts[groupIndex] = group.size();
            nodePlacements[groupIndex] = placement;
        }
    }

    /**
     * Initialize all internal state for the given graph and groups.
     */
    @Override
    public void layoutWithPaths(Graph g, ArrayList<ArrayList<Node>> groups) {
        // edgeCost indexes groupOfEdge by edge index, so the group arrays must be sized for g
        // before the base layout runs.
        initGroupData(g, groups);
        resetState(g);
        super.layoutWithPaths(g, groups);
    }

    private void resetState(Graph g) {
    }

    /**
     * Compute the bounding box for an ArrayList of nodes, i.e., the
     * union of their node placements.
     */
    @Nonnull
    private Rectangle groupPlacement(Graph g, ArrayList<Node> group) {
        Rectangle result = Rectangle.EMPTY;
        for (Node v : group) {
            result = Rectangle.union(nodePlacement(g, v), result);
        }
        return result;
    }

    /**
     * Compute the cost of a given edge according to the cost model.
     */
    private double edgeCost(Edge e) {
        final int groupOfE = groupOfEdge[e.getIndex()];
        double result = 0.0;
        for (int groupIndex = 0; groupIndex < nodePlacements.length; groupIndex++) {
            Rectangle u = nodePlacements[groupIndex];
            // Each group is charged once per node it holds. Example: for an edge inside group 1,
            // where groups 0 and 2 hold 4 and 2 nodes, cost = 4*c0 + 2*c2.
            if (groupIndex != groupOfE) {
                int count = nodeCounts[groupIndex];
                result += count * edgeLengthCost(u, e);
            }
        }
        return result;
    }

    /**
     * Compute the cost of an edge relative to the given rectangle: the squared distance
     * from the rectangle center to the edge, divided by the squared rectangle size.
     */
    private static double edgeLengthCost(@Nonnull Rectangle box, Edge e) {
        BoundsRect s = e.getSource().getBounds(), t = e.getTarget().getBounds();
        final double distance = GeometryUtil.pointSegmentDistance(box.getCenterX(), box.getCenterY(),
            s.getCenterX(), s.getCenterY(), t.getCenterX(), t.getCenterY());
        // Dividing by the squared diagonal makes the cost independent of group size. Example: a
        // 30x40 box has a squared diagonal of 2500, so a distance of 50 gives 2500/2500 = 1.0.
        return distance * distance / (box.width * box.width + box.height * box.height);
    }

    /**
     * Compute the cost of the edges at two given nodes, counting an edge between them once.
     */
    private double pairCost(Node node, Node sink) {
        double cost = 0.0;
        for (Edge edge : node.getEdges()) {
            cost += edgeCost(edge);
        }
        for (Edge edge : sink.getEdges()) {
            Node opposite = edge.getOpposite(sink);
            // Edges to node were already counted in the first loop, so an edge between the two nodes
            // is added once.
            if (opposite != node)
                cost += edgeCost(edge);
        }
        return cost;
    }

    /**
     * Compute the bounding box for a node, i.e., the node rectangle including
     * labels if enabled.
     */
    @Nonnull
    private Rectangle nodePlacement(Graph g, Node node) {
        Rectangle bounds = node.getLayout().getBounds();
        if (isEnabled()) for (NodeLabel label : node.getLabels()) {
            bounds = Rectangle.union(bounds, OrientedRectangles.bounds(label.getBox()));
        }
        return bounds;
    }

    @Override
    public void layoutGraph(Graph g) {
        super.layoutGraph(g);
        // Recomputed from scratch on each call. Without source mode it stays 0, and the source
        // cost is unchanged.
        this.totalCost = 0;
        for (Edge e : g.getEdges()) {
            if (hasSourceMode()) totalCost += edgeCost(e);
        }
        setSourceCost(getSourceCost() + totalCost);
    }

    @Override
    public void attachNodes(Node node, Node sink) {
        super.attachNodes(node, sink);
        if (hasSourceMode()) {
            // Measured after the base call, so edge lengths use the endpoint bounds as they are
            // after attaching.
            double cost = pairCost(node, sink);
            setSourceCost(getSourceCost() + cost);
            this.totalCost += cost;
        }
    }

    @Override
    public void detachNodes(Node node, Node sink) {
        super.detachNodes(node, sink);
        if (hasSourceMode()) {
            // Also measured after the base call. totalCost and the source cost change by the same
            // amount, as in attachNodes.
            double cost = pairCost(node, sink);
            setSourceCost(getSourceCost() - cost);
            this.totalCost -= cost;
        }
    }
}
