/*
 * Assigns shared port sides and port locations to edges that carry the same port group id at a
 * node. The constructor captures the graph's source and target port-group-id maps; combinePortMaps
 * overlays them on the edge-group-id maps, and restorePortMaps reinstalls the captured ones.
 * distributeGroups sorts each regular node's edges by GroupKey into PortGroup objects kept in
 * nodeGroups, and publishes a mapping from each non-best member to its group's best edge under
 * SOURCE_KEY and TARGET_KEY. distributeEdges must run afterwards, since it reads nodeGroups,
 * pushes a side derived from each group's best edge to every member and then removes both maps.
 * assignEdgeSides separately groups edges at nodes with ports and picks one side per group.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Groups edges that should share the same port side.
 */
final class PortDistributor {

    /**
     * Graph key under which distributeGroups publishes, for each incoming non-best edge at a
     * grouped node, the group's best edge; distributeEdges removes it again.
     */
    static final DefaultValueProperty<Edge> SOURCE_KEY = LayoutDataKeys.sourcePortGroupMasterEdge;

    /**
     * Counterpart of SOURCE_KEY for outgoing non-best edges at a grouped node.
     */
    static final DefaultValueProperty<Edge> TARGET_KEY = LayoutDataKeys.targetPortGroupMasterEdge;

    private final Graph graph;

    /**
     * Source port-group-id map as registered when this object was built, or null if none was
     * registered then; combinePortMaps reads it and restorePortMaps puts it back.
     */
    private final ValueMap2<Edge, Object> nodeSideData;

    /**
     * Target port-group-id map as registered when this object was built, or null if none was
     * registered; used like nodeSideData for the target side.
     */
    private final ValueMap2<Edge, Object> edgeSideData;

    /**
     * Per-node PortGroup lists, written by distributeGroups and read by distributeEdges; created
     * with a null default, and distributeEdges skips any node whose entry is null.
     */
    private final ValueMap2<Node, ArrayList<PortGroup>> nodeGroups;

    /**
     * Captures the current port-group-id providers before combinePortMaps can replace them, so
     * that restorePortMaps can later undo the overlay.
     */
    public PortDistributor(Graph graph) {
        this.graph = graph;
        this.nodeSideData = graph.getDataProvider().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        this.edgeSideData = graph.getDataProvider().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
        this.nodeGroups = ValueMaps.withDefault(ArrayList.class, null);
    }

    /**
     * Undoes combinePortMaps. For each of the two port-group-id keys whose current provider
     * differs from the captured one, the captured map is set again, or the key is removed when
     * nothing was captured. A key with no current provider is left untouched.
     */
    public final void restorePortMaps() {
        int flags = GraphItemContext.debugFlags;
        ValueMap2<Edge, Object> nodeProvider = graph.getDataProvider().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        
        if (nodeProvider != null && nodeProvider != nodeSideData) {
            if (nodeSideData == null) {
                graph.getDataProvider().remove(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
                if (flags != 0) {
                    graph.getDataProvider().set(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, nodeSideData);
                }
            } else {
                graph.getDataProvider().set(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, nodeSideData);
            }
        }
        
        ValueMap2<Edge, Object> edgeProvider = graph.getDataProvider().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
        if (edgeProvider != null && edgeProvider != edgeSideData) {
            if (edgeSideData == null) {
                graph.getDataProvider().remove(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
                if (flags == 0) {
                    return;
                }
            }
            graph.getDataProvider().set(Object.class, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, edgeSideData);
        }
    }

    /**
     * Overlays two pairs of providers. The marker provider reads the captured marker value and
     * falls back to SOURCE_EDGE_GROUP_ID_KEY. The key provider reads the captured key value and falls
     * back to TARGET_EDGE_GROUP_ID_KEY. A null captured value counts as unset, so the fallback value
     * applies. Without a captured map, the fallback map is installed as it is.
     */
    public final void combinePortMaps() {
        int flags = GraphItemContext.debugFlags;
        // A side whose edge-group-id map is absent is not changed, so any port-group-id provider
        // already there stays in place.
        ValueMap2<Edge, Object> sourceLabels = graph.getDataProvider().get(LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
        if (sourceLabels != null) {
            ValueMap2<Edge, Object> combined;
            if (nodeSideData != null || flags != 0) {
                combined = ValueMap2.fromFunction(e -> {
                    Object sideData = nodeSideData.get2(e);
                    return sideData != null ? sideData : sourceLabels.get2(e);
                }, null);
            } else {
                combined = sourceLabels;
            }
            // Replaces the source port-group-id provider on the graph; the captured map stays
            // reachable through nodeSideData, which lets restorePortMaps reinstate it.
            graph.getDataProvider().set(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, combined);
        }
        
        ValueMap2<Edge, Object> targetLabels = graph.getDataProvider().get(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
        if (targetLabels != null) {
            ValueMap2<Edge, Object> combined;
            if (edgeSideData != null || flags != 0) {
                combined = ValueMap2.fromFunction(e -> {
                    Object sideData = edgeSideData.get2(e);
                    return sideData != null ? sideData : targetLabels.get2(e);
                }, null);
            } else {
                combined = targetLabels;
            }
            graph.getDataProvider().set(Object.class, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, combined);
        }
    }

    /**
     * Applies each multi-edge PortGroup built by distributeGroups. computeEdgeSide derives the
     * side from the group's best edge. If that side is movable, every other member is moved onto
     * the best edge's port point at this node. Every member, the best edge included, is then
     * passed to the item factory's update with that side. Single-edge groups are left alone.
     */
    public final void distributeEdges(GraphItemContext ctx) {
        int flags = GraphItemContext.debugFlags;
        ValueMap2<Edge, Object> sourceData = graph.getDataProvider().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        ValueMap2<Edge, Object> targetData = graph.getDataProvider().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
        PortUpdater updater = ctx.getItemFactory();
        ConstraintProvider constraints = ConstraintProvider.forGraph(graph);

        // With neither port-group-id map present, distributeGroups built no groups and registered
        // no key maps, so there is nothing to apply or remove.
        if (sourceData == null && targetData == null) {
            return;
        }

        Iterator nodeIter = graph.getNodes().iterator();
        outerLoop:
        while (true) {
            boolean hasNext = nodeIter.hasNext();
            if (!hasNext) {
                break;
            }
            Node node = (Node) nodeIter.next();
            ArrayList<PortGroup> groups = (ArrayList) nodeGroups.get2(node);
            if (flags != 0) {
                return;
            }
            // Nodes that distributeGroups skipped because they are not REGULAR have no list.
            if (groups == null) {
                continue;
            }
            for (PortGroup group : groups) {
                int edgeCount = group.getEdgeCount();
                if (flags != 0) {
                    continue outerLoop;
                }
                if (edgeCount > 1) {
                    Edge bestEdge = group.getBestEdge();
                    LabelSet sideData = computeEdgeSide(bestEdge, node, ctx, constraints);
                    Iterator edgeIter = group.getEdges().iterator();
                    
                    do {
                        boolean hasNextEdge = edgeIter.hasNext();
                        if (flags != 0) {
                            continue outerLoop;
                        }
                        if (!hasNextEdge) {
                            break;
                        }
                        Edge edge = (Edge) edgeIter.next();
                        Node target = edge.getTarget();
                        if (flags != 0) {
                            continue outerLoop;
                        }
                        boolean isTarget = target == node;    
                        
                        // all other edges of the group share the best edge's port location
                        if (edge != bestEdge && sideData.isMovable()) {
                            Point point;
                            // The best edge's end at this node is its target point when it enters
                            // the node and its source point otherwise. That point is written to
                            // the same node end of the current edge: its source point for an
                            // outgoing edge, its target point for an incoming one.
                            if (bestEdge.getTarget() == node) {
                                point = bestEdge.getTargetPoint();
                                if (!isTarget) {
                                    edge.setSourcePoint(point);
                                    if (flags != 0) {
                                        edge.setTargetPoint(point);
                                    }
                                } else {
                                    edge.setTargetPoint(point);
                                }
                            } else {
                                point = bestEdge.getSourcePoint();
                                if (!isTarget) {
                                    edge.setSourcePoint(point);
                                    if (flags != 0) {
                                        edge.setTargetPoint(point);
                                    }
                                } else {
                                    edge.setTargetPoint(point);
                                }
                            }
                        }

                        // Runs for every member, so the best edge also receives the computed side.
                        updater.update(edge, isTarget, sideData);

                    } while (flags == 0);
                }
                if (flags != 0) {
                    break;
                }
            }
        }

        // The best-edge mappings are needed only between distributeGroups and this pass.
        graph.getDataProvider().remove(SOURCE_KEY);
        graph.getDataProvider().remove(TARGET_KEY);
    }

    /**
     * Returns the end's own label set unless it is null or reports fixed. Otherwise it derives a
     * side from slot indices: an opposite node in a higher slot gives BOTTOM and a lower one gives
     * TOP, so node slot 2 against opposite slot 5 gives diff 3 and BOTTOM. In the same slot, a
     * constraint on the node gives BOTTOM, or TOP for a reversed edge. Without a constraint, the
     * node with the smaller y gets RIGHT, otherwise LEFT. The result is movable only when the
     * existing set was fixed and movable.
     */
    private static LabelSet computeEdgeSide(
            Edge edge,
            Node node,
            GraphItemContext ctx,
            ConstraintProvider constraints) {
        EdgeLayoutData data = ctx.getEdgeContext(edge);
        boolean isTarget = edge.getTarget() == node;
        
        // An incoming end reads the source arrow and an outgoing end reads the target arrow;
        // determineSide, computePortParameters and PortGroup.isConstrained use the same pairing.
        LabelSet existing = isTarget ? data.getSourceArrow() : data.getTargetArrow();
        if (existing == null || existing.isFixed()) {
            boolean isMovable = existing != null && existing.isFixed() && existing.isMovable();
            
            NodeInfo nodeData = ctx.getNodeContext(node);
            Node other = edge.getOpposite(node);
            NodeInfo otherData = ctx.getNodeContext(other);
            
            int diff = otherData.getSlotIndex() - nodeData.getSlotIndex();
            if (diff > 0) {
                return LabelSet.of(PortSide.BOTTOM, isMovable, edge, isTarget);
            }
            if (diff < 0) {
                return LabelSet.of(PortSide.TOP, isMovable, edge, isTarget);
            }

            // isTarget picks the target exactly when it is node, so the lookup is for the edge end
            // at node.
            Object constraint = constraints != null ? constraints.getConstraint(isTarget ? edge.getTarget() : edge.getSource()) : null;
            if (constraint != null) {
                PortSide side = data.isReversed() ? PortSide.TOP : PortSide.BOTTOM;
                return LabelSet.of(side, isMovable, edge, isTarget);
            }

            return node.getLayout().getY() < other.getLayout().getY()
                    ? LabelSet.of(PortSide.RIGHT, isMovable, edge, isTarget)
                    : LabelSet.of(PortSide.LEFT, isMovable, edge, isTarget);
        }
        return existing;
    }

    /**
     * Builds the grouping key for edge at node: an incoming end uses the source label and an
     * outgoing end the source location. Self-loops, and edges without that value, get null and
     * join no group. Because the key holds the node, equal values at different nodes form separate
     * groups, which lets one map serve all nodes.
     */
    static GroupKey createGroupKey(Node node, Edge edge, GraphItemContext ctx) {
        Object sourceData;
        
        if (edge.isSelfLoop()) {
            return null;
        }
        
        sourceData = (edge.getTarget() == node) ? ctx.getEdgeContext(edge).getSourceLabel() : ctx.getEdgeContext(edge).getSourceLocation();
        return sourceData == null ? null : new GroupKey(node, sourceData);
    }

    /**
     * Runs only when config is enabled, and after prepare it calls config.clear() on its exit
     * paths. First it marks keep-fixed entries for flexible edges. Then, at each node with ports,
     * it groups edges by createGroupKey and gives every member of a group of two or more one
     * shared label set through the item factory. Finally it drops the keep-fixed mark of any
     * locked member whose point equals the point of an unlocked member.
     */
    public final void assignEdgeSides(
            GraphItemContext context,
            ConfigValue config,
            ValueMap2<Edge, Boolean> sourceKeepFixed,
            ValueMap2<Edge, Boolean> targetKeepFixed) {
        
        int flags = GraphItemContext.debugFlags;
        if (!config.isEnabled()) {
            return;
        }

        PortUpdater updater = context.getItemFactory();
        config.prepare(context);
        Iterator edgeIter;
        Edge edge;
        boolean isFlexible, isBoundary;
        Node source, target;
        
        BoundaryCost boundary = BoundaryCost.forGraph(graph);
        for (edgeIter = graph.getEdges().iterator(); ; ) {
            if (edgeIter.hasNext()) {
                edge = (Edge) edgeIter.next();
                isFlexible = context.getEdgeContext(edge).getPortAlignment().isFlexible();
                isBoundary = boundary != null && boundary.isBoundary(edge);
                source = edge.getSource();
                target = edge.getTarget();
                
                // Only edges with a flexible port alignment that BoundaryCost does not report as
                // boundary are marked. sourceKeepFixed is set when the target has ports and
                // config.connects(source, target) holds, and targetKeepFixed symmetrically. This
                // pass only writes true, never false.
                if (isFlexible && !isBoundary) {
                    if (config.hasPorts(target) && config.connects(source, target)) {
                        sourceKeepFixed.put2(edge, Boolean.valueOf(true));
                    }
                    if (config.hasPorts(source) && config.connects(target, source)) {
                        targetKeepFixed.put2(edge, Boolean.valueOf(true));
                    }
                }
                if (flags == 0) {
                    continue;
                }
                break;
            }
            break;
        }
        ValueMap2<Edge, Object> sourceLabels = graph.getDataProvider().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        ValueMap2<Edge, Object> targetLabels = graph.getDataProvider().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
        
        // Without port-group ids there is nothing to group, so only the prepared config state is
        // released.
        if (sourceLabels == null && targetLabels == null) {
            config.clear();
        } else {
            ValueMap2<Edge, Object> boundaryLabels = graph.getDataProvider().get(NodeLabelValue.VALUE_KEY);
            SideConstraints sideConstraints = new SideConstraints(context, boundaryLabels);
            // Shared across all nodes; because GroupKey includes the node, each node's groups stay
            // separate.
            DefaultHashMap<GroupKey, NodeList<Edge>> groups = new DefaultHashMap<>(NodeList.class, null);
            ValueMap2<Edge, Double> weights = graph.getDataProvider().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
            
            for (Iterator nodeIter = graph.getNodes().iterator(); ; ) {
                if (flags != 0) {
                    break;
                }
                if (nodeIter.hasNext()) {
                    Node node = (Node) nodeIter.next();
                    // Nodes without ports are not grouped in this pass.
                    if (!config.hasPorts(node) && flags == 0) {
                        continue;
                    }
                    
                    // Receives each group the first time its key appears at this node, in edge
                    // order, so each group is processed once below.
                    ArrayList<NodeList<Edge>> sideGroups = new ArrayList<>();
                    for (Edge e : node.getEdges()) {
                        GroupKey groupKey = createGroupKey(node, e, context);
                        if (flags != 0) {
                            break;
                        }
                        if (groupKey != null) {
                            NodeList<Edge> group = groups.get(groupKey);
                            if (group == null) {
                                group = new NodeList<>();
                                groups.put(groupKey, group);
                                sideGroups.add(group);
                            }
                            group.add(e);
                        }
                        if (flags != 0) {
                            break;
                        }
                    }
                    
                    NodeSideInfo sideInfo = config.getSideInfo(node);
                    for (NodeList<Edge> edges : sideGroups) {
                        int edgeCount = edges.size();
                        if (flags != 0) {
                            break;
                        }
                        // A lone edge needs no shared side.
                        if (edgeCount > 1 || flags != 0) {
                            // The side and the average slot come from the whole group, but
                            // computePortParameters reads the existing port settings of the first
                            // edge only.
                            PortSide side = determineSide(edges, node, context, config, weights);
                            int slot = computeAverageSlot(node, edges, context, config);
                            LabelSet label = computePortParameters(sideInfo, edges.first(), context, sideConstraints, slot, side);

                            HashSet<Object> occupiedPoints = new HashSet<>();
                            NodeList<Edge> lockedEdges = new NodeList<>();
                            Iterator edgeIter2;
                            for (edgeIter2 = edges.iterator(); ; ) {
                                if (flags != 0) {
                                    break;
                                }
                                boolean hasNext = edgeIter2.hasNext();
                                if (flags != 0) {
                                    break;
                                }
                                if (!hasNext) {
                                    break;
                                }
                                
                                Edge currentEdge = (Edge) edgeIter2.next();
                                Node edgeTarget = currentEdge.getTarget();
                                boolean isTargetNode = edgeTarget == node;
                                
                                // Every member gets the same label set, including members whose
                                // lock is dropped below.
                                updater.update(currentEdge, isTargetNode, label);
                                EdgeLayoutData edgeData = context.getEdgeContext(currentEdge);
                                // An incoming end compares the bends object and an outgoing end
                                // the target location; membership in the HashSet relies on those
                                // objects' equals and hashCode.
                                Object point = isTargetNode ? edgeData.getBends() : edgeData.getTargetLocation();
                                // sourceKeepFixed governs incoming ends and targetKeepFixed
                                // outgoing ends, matching the marks set in the first pass.
                                boolean fixed = isTargetNode ? sourceKeepFixed.get2(currentEdge).booleanValue() : targetKeepFixed.get2(currentEdge).booleanValue();
                                
                                // An edge without a point neither occupies a point nor is checked
                                // for a clash.
                                if (point != null) {
                                    if (fixed) {
                                        lockedEdges.add(currentEdge);
                                        if (flags != 0) {
                                            occupiedPoints.add(point);
                                        }
                                    } else {
                                        occupiedPoints.add(point);
                                    }
                                }

                                if (flags != 0) {
                                    break;
                                }
                            }

                            // locked edges whose point is already taken by a free edge lose their lock
                            if (!HashSets.isEmpty(occupiedPoints)) {
                                edgeIter2 = lockedEdges.iterator();
                                while (true) {
                                    boolean hasNext2 = edgeIter2.hasNext();
                                    if (flags != 0) {
                                        break;
                                    }
                                    if (!hasNext2) {
                                        break;
                                    }
                                    Edge e = (Edge) edgeIter2.next();
                                    boolean isTargetNode = e.getTarget() == node;

                                    Object point = isTargetNode ? context.getEdgeContext(e).getBends() : context.getEdgeContext(e).getTargetLocation();
                                    if (flags != 0) {
                                        continue;
                                    }
                                    // Only a point also held by an unlocked member triggers the
                                    // reset; two locked members that share a point both keep their
                                    // marks.
                                    if (occupiedPoints.contains(point)) {
                                        if (isTargetNode) {
                                            sourceKeepFixed.put2(e, Boolean.valueOf(false));
                                        } else {
                                            targetKeepFixed.put2(e, Boolean.valueOf(false));
                                        }
                                    }

                                    if (flags != 0) {
                                        break;
                                    }
                                }
                            }

                            if (flags == 0) {
                                continue;
                            }
                            break;
                        }
                    }
                    if (flags == 0) {
                        continue;
                    }
                    break;
                } else {
                    // All nodes are done, so the config state is released before returning.
                    config.clear();
                    return;
                }
            }
            config.clear();
        }
    }

    /**
     * Votes on a shared side for a group. A member whose end carries a required or locked label
     * set returns that side at once. Every other member with a nonzero directedness weight votes;
     * a missing map or entry counts as 1.0. An opposite slot range wholly below this node's
     * minSlot votes TOP, one wholly above maxSlot votes BOTTOM, and otherwise direction, bending
     * and config.connects decide the vote. More top votes give TOP, more bottom votes give BOTTOM,
     * and a tie gives ANY, so 2 against 1 gives TOP and 1 against 1 gives ANY.
     */
    @Nonnull
    private static PortSide determineSide(NodeList<Edge> edges, Node node, GraphItemContext ctx, ConfigValue config, ValueMap2<Edge, Double> weights) {
        int flags = GraphItemContext.debugFlags;
        NodeSideInfo sideInfo = config.getSideInfo(node);
        int minSlot = sideInfo.minSlot.getValue();
        int maxSlot = sideInfo.maxSlot.getValue();
        int topWeight = 0;
        int bottomWeight = 0;

        Iterator edgeIter = edges.iterator();
        do {
            boolean hasNext = edgeIter.hasNext();
            if (!hasNext) {
                // The loop ends here once edges run out: a top majority returns TOP, and otherwise
                // the comparison after the loop decides between BOTTOM and ANY.
                if (topWeight <= bottomWeight) {
                    break;
                }
                return PortSide.TOP;
            }
            
            Edge edge = (Edge) edgeIter.next();
            EdgeLayoutData data = ctx.getEdgeContext(edge);
            
            if (flags != 0) {
                break;
            }
            boolean isTarget = edge.getTarget() == node;
            LabelSet arrow = isTarget ? data.getSourceArrow() : data.getTargetArrow();
            if (arrow != null && (arrow.isRequired() || arrow.isLocked())) {
                return arrow.getSide();
            }

            Double weight = weights == null ? null : weights.get2(edge);
            double w = weight == null ? 1.0 : weight.doubleValue();
            // A weight of exactly 0.0 means the edge casts no vote.
            if (w != 0.0 || flags != 0) {
                boolean isAdjusted = data.isBent();
                Node opposite = isTarget ? edge.getSource() : edge.getTarget();
                int[] range = sideRange(opposite, ctx, config);
                if (flags == 0) {
                    if (range[1] < minSlot) {
                        topWeight++;
                        continue;
                    }
                    if (range[0] > maxSlot) {
                        bottomWeight++;
                        continue;
                    }
                    // A flexible edge that config reports as connected from its far end to this
                    // node reverses the normal vote.
                    boolean prefersTop = data.getPortAlignment().isFlexible() && (isTarget ? config.connects(edge.getSource(), node) : config.connects(edge.getTarget(), node));
                    // For example, an unbent incoming edge votes TOP in this branch but BOTTOM in
                    // the normal branch below, and a bent incoming edge does the opposite.
                    if (prefersTop) {
                        if (isTarget == !isAdjusted) {
                            topWeight++;
                            continue;
                        } else {
                            bottomWeight++;
                            continue;
                        }
                    }
                    if (isTarget == !isAdjusted) {
                        bottomWeight++;
                        continue;
                    } else {
                        topWeight++;
                        continue;
                    }
                }
            }
        } while (flags == 0);

        if (topWeight < bottomWeight) {
            return PortSide.BOTTOM;
        }
        return PortSide.ANY;
    }

    /**
     * Returns the end's existing label set, or a SideConstraints override when the end has none,
     * as long as that set is non-null and not fixed. Otherwise a side is chosen: a concrete side
     * is kept and ANY is resolved against this node's slot range. A fixed, movable set is then
     * copied with the new side; in any other case a new set is made with LabelSet.create(side,
     * 0.0, 1, null).
     */
    private LabelSet computePortParameters(
            NodeSideInfo sideInfo,
            Edge edge,
            GraphItemContext ctx,
            SideConstraints constraints,
            int slot,
            @Nonnull PortSide side) {
        int flags = GraphItemContext.debugFlags;
        EdgeLayoutData edgeData = ctx.getEdgeContext(edge);
        boolean isTarget = edge.getTarget() == sideInfo.node;
        
        LabelSet arrow = isTarget ? edgeData.getSourceArrow() : edgeData.getTargetArrow();
        if (arrow == null && constraints.hasOverride(edge, isTarget)) {
            arrow = constraints.getOverride(edge, isTarget);
        }
        
        if (arrow == null || arrow.isFixed()) {
            boolean isMovable = arrow != null && arrow.isFixed() && arrow.isMovable();
            PortSide targetSide = side;
            
            // With minSlot 2 and maxSlot 6: slot 1 gives TOP, slot 7 gives BOTTOM, and slot 3 is
            // nearer 2 so it gives TOP. Slot 4 is equally near both ends and goes to BOTTOM
            // because the comparison is strict.
            if (PortSide.ANY.equals(side)) {
                int min = sideInfo.minSlot.getValue();
                int max = sideInfo.maxSlot.getValue();
                
                if (slot < min) {
                    targetSide = PortSide.TOP;
                } else if (slot > max) {
                    targetSide = PortSide.BOTTOM;
                } else {
                    targetSide = Math.abs(min - slot) < Math.abs(max - slot) ? PortSide.TOP : PortSide.BOTTOM;
                }
            }
            
            return isMovable ? arrow.withSide(targetSide) : LabelSet.create(targetSide, 0.0, 1, null);
        }
        return arrow;
    }

    /**
     * Averages one representative slot per opposite node over the group and floors the result; an
     * empty group yields 0. Example with range 2..6 and opposite ranges [4,4], [7,9] and [0,3]:
     * the contributions are 4, 7 and the overlap midpoint 2.5, so 13.5 divided by 3 is 4.5,
     * floored to 4.
     */
    private static int computeAverageSlot(Node node, NodeList<Edge> edges, GraphItemContext ctx, ConfigValue config) {
        int flags = GraphItemContext.debugFlags;
        if (edges.count == 0) {
            return 0;
        }

        NodeSideInfo sideInfo = config.getSideInfo(node);
        int min = sideInfo.minSlot.getValue();
        int max = sideInfo.maxSlot.getValue();
        double sum = 0.0;
        Iterator iter = edges.iterator();

        do {
            boolean hasNext = iter.hasNext();
            if (!hasNext) {
                break;
            }

            Edge edge = (Edge) iter.next();
            int[] range = sideRange(edge.getOpposite(node), ctx, config);
            
            if (flags != 0) {
                return range[0];
            }
            
            // A single-slot range contributes its slot, a range starting at or after maxSlot its
            // start, and one ending at or before minSlot its end. Each of these moves straight to
            // the next edge, so only the remaining overlapping ranges reach the midpoint below.
            if (range[0] == range[1]) {
                sum += range[0];
                if (flags == 0) continue;
            } else if (range[0] >= max) {
                sum += range[0];
                if (flags == 0) continue;
            } else if (range[1] <= min) {
                sum += range[1];
                if (flags == 0) continue;
            }
            
            // the part of the opposite range that overlaps this node's range
            int clampedStart = Math.max(min, range[0]);
            int clampedEnd = Math.min(max, range[1]);
            sum += (clampedStart + clampedEnd) * 0.5;

        } while (flags == 0);

        // The division uses the group size, and the cast follows Math.floor, so 4.5 becomes 4.
        return (int) Math.floor(sum / edges.size());
    }

    /**
     * Slot span of a node as seen from an edge end: a node with ports spans its minSlot..maxSlot,
     * and any other node occupies only its own slot index. Both kinds can then be compared against
     * the same range.
     */
    private static int[] sideRange(Node node, GraphItemContext ctx, ConfigValue config) {
        if (config.hasPorts(node)) {
            NodeSideInfo info = config.getSideInfo(node);
            return new int[]{info.minSlot.getValue(), info.maxSlot.getValue()};
        }
        int slot = ctx.getNodeContext(node).getSlotIndex();
        return new int[]{slot, slot};
    }

    /**
     * First pass of the port-group flow. For each REGULAR node it sorts the node's edges by
     * createGroupKey into PortGroup objects and stores the node's list in nodeGroups. Once the
     * node's edges are exhausted, it maps each non-best member of a multi-edge group to the best
     * edge: incoming members go into the SOURCE_KEY map and outgoing ones into the TARGET_KEY map.
     * Both maps are registered on the graph before any node is visited.
     */
    public final void distributeGroups(GraphItemContext ctx) {
        int flags = GraphItemContext.debugFlags;
        ValueMap2<Edge, Object> sourceLabels = graph.getDataProvider().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        ValueMap2<Edge, Object> targetLabels = graph.getDataProvider().get(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
        
        if (sourceLabels == null && targetLabels == null) {
            return;
        }

        ValueMap2<Edge, Edge> sourceGroups = ValueMaps.forEdges(Edge.class, null);
        graph.getDataProvider().set(Edge.class, SOURCE_KEY, sourceGroups);
        
        ValueMap2<Edge, Edge> targetGroups = ValueMaps.forEdges(Edge.class, null);
        graph.getDataProvider().set(Edge.class, TARGET_KEY, targetGroups);
        
        DefaultHashMap<GroupKey, PortGroup> groupMap = new DefaultHashMap<>(PortGroup.class, null);

        outerLoop:
        for (Iterator nodeIter = graph.getNodes().iterator(); nodeIter.hasNext(); ) {
            Node node = (Node) nodeIter.next();
            // Non-regular nodes get no list, so distributeEdges reads null for them and skips
            // them.
            if (ctx.getNodeContext(node).getKind() != NodeType2.REGULAR) {
                continue;
            }

            ArrayList<PortGroup> groups = new ArrayList<>();
            // The list is registered before it is filled, so the groups added below appear in
            // nodeGroups through the same object.
            nodeGroups.put2(node, groups);

            Iterator edgeIter = node.getEdges().iterator();
            do {
                if (!edgeIter.hasNext()) {
                    // Second phase: map every other edge of a group to the group's best edge
                    Iterator groupIter = groups.iterator();
                    while (groupIter.hasNext()) {
                        PortGroup group = (PortGroup) groupIter.next();
                        if (group.getEdgeCount() > 1 || flags != 0) {
                            Edge best = group.getBestEdge();
                            Iterator edgesIter = group.getEdges().iterator();
                            do {
                                if (!edgesIter.hasNext()) {
                                    break;
                                }
                                Edge e = (Edge) edgesIter.next();
                                if (flags != 0) {
                                    break;
                                }
                                if (e != best) {
                                    // An incoming member is written to the source map only, and an
                                    // outgoing one to the target map only.
                                    if (e.getTarget() == node) {
                                        sourceGroups.put2(e, best);
                                        if (flags == 0) continue;
                                    }
                                    targetGroups.put2(e, best);
                                }
                            } while (flags == 0);
                        }
                        if (flags == 0) continue;
                    }
                    // Grouping for this node is complete, so the loop moves to the next node.
                    continue outerLoop;
                }
                
                Edge edge = (Edge) edgeIter.next();
                GroupKey key = createGroupKey(node, edge, ctx);
                if (flags != 0) {
                    break;
                }
                if (key != null) {
                    PortGroup group = groupMap.get(key);
                    if (group == null) {
                        group = new PortGroup(node, ctx);
                        groupMap.put(key, group);
                        groups.add(group);
                    }
                    group.addEdge(edge);
                }
            } while (flags == 0);
            if (flags != 0) {
                return;
            }
            continue;
        }
    }

    /**
     * Identity of a port group: the node together with the port value from createGroupKey. Both
     * parts are compared with equals and hashed with Objects.hash, so the key works in hash maps.
     * Neither part is checked for null here; createGroupKey builds keys only for a non-null value.
     */
    static class GroupKey {

        final Object node;
        final Object portValue;

        GroupKey(Object out, Object portValue) {
            this.node = out;
            this.portValue = portValue;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final GroupKey other = (GroupKey) obj;
            return node.equals(other.node) && portValue.equals(other.portValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, portValue);
        }
    }

    /**
     * Edges at one node that share a key, plus the best edge that stands for the group. baseValue
     * is the node's slot index at creation. The three counters tally how many opposite nodes sit
     * in a higher, lower or equal slot.
     */
    static final class PortGroup {

        private final Node node;
        private final int baseValue;
        private final NodeList<Edge> edges;
        private final GraphItemContext context;
        /**
         * Set once a constrained edge has become best; from then on addEdge only appends, and the
         * best edge no longer changes.
         */
        private boolean hasBest;
        private int greaterCount;
        private int lowerCount;
        private int equalCount;
        private Edge bestEdge;

        public PortGroup(Node node, GraphItemContext ctx) {
            this.node = node;
            this.baseValue = ctx.getNodeContext(node).getSlotIndex();
            this.context = ctx;
            this.edges = new NodeList<>();
        }

        /**
         * Picks the best edge while adding. The first edge whose end has a non-fixed label set
         * becomes best for good. Before that, each edge counts its direction and becomes best when
         * its direction takes the lead: equal must beat both others, higher wins ties, and lower
         * must tie or beat equal and beat higher. With slot differences +1, -1, -1, the first and
         * third edges become best in turn, the second not.
         */
        public final void addEdge(Edge edge) {
            int flags = GraphItemContext.debugFlags;
            if (!hasBest) {
                if (isConstrained(edge)) {
                    setBestEdge(edge);
                    hasBest = true;
                    if (flags == 0) {
                        edges.add(edge);
                        return;
                    }
                }
                
                Node opposite = edge.getOpposite(node);
                int diff = context.getNodeContext(opposite).getSlotIndex() - baseValue;
                
                // the best edge follows the most frequent slot direction of the opposite nodes
                if (diff == 0) {
                    equalCount++;
                    if (equalCount > greaterCount && equalCount > lowerCount) {
                        setBestEdge(edge);
                        if (flags == 0) {
                            edges.add(edge);
                            return;
                        }
                    } else {
                        edges.add(edge);
                        return;
                    }
                }
                
                if (diff > 0) {
                    greaterCount++;
                    if (greaterCount >= equalCount && greaterCount >= lowerCount) {
                        setBestEdge(edge);
                        if (flags == 0) {
                            edges.add(edge);
                            return;
                        }
                    } else {
                        edges.add(edge);
                        return;
                    }
                }
                
                lowerCount++;
                if (lowerCount >= equalCount && lowerCount > greaterCount) {
                    setBestEdge(edge);
                }
            }
            edges.add(edge);
        }

        /**
         * A label set that exists and is not fixed counts as a constraint; a missing or fixed one
         * leaves the choice to the slot counters.
         */
        private boolean isConstrained(Edge edge) {
            boolean isTarget = edge.getTarget() == node;
            EdgeLayoutData edgeData = context.getEdgeContext(edge);
            LabelSet portConstraint = isTarget ? edgeData.getSourceArrow() : edgeData.getTargetArrow();
            return portConstraint != null && !portConstraint.isFixed();
        }

        public final NodeList<Edge> getEdges() {
            return edges;
        }

        public final int getEdgeCount() {
            return edges.size();
        }

        /**
         * Null only while no edge has been added; the first edge added becomes best in every
         * branch of addEdge.
         */
        public final Edge getBestEdge() {
            return bestEdge;
        }

        private final void setBestEdge(Edge edge) {
            this.bestEdge = edge;
        }
    }
}
