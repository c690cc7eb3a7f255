/*
 * Picks a hub node, removes it from the node list and buckets the remaining nodes by the edge data
 * on their edge to the hub, keeping the buckets only when some real key is shared. The list is
 * then reordered so members of a bucket are adjacent, largest buckets first. rerouteEdges adds a
 * temporary center node that takes over the unmatched edges, and the Factory spacer includes it in
 * placement with a rank sort key. After layout, the edges to the hub of each keyed bucket are bent
 * through one common point near that bucket's center, and the center node is removed.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Collections;

/**
 * Arranges nodes around a common center node.
 */
class NodeGroupMerger extends ProxyNodeLayouter {
    /**
     * Stays null unless rerouteEdges finds buckets and unmatched edges; while null, the Factory
     * does not add it and applyLayout adds no bends.
     */
    private Node centerNode;
    private final Node hubNode;
    private final LayoutContext3 context;

    /**
     * Initializes a stage.
     *
     * @param nodes All the nodes that shall be grouped.
     * @param targetController The graph to add nodes and edges to.
     */
    NodeGroupMerger(NodeList<Node> nodes, Graph targetController, LayoutContext3 config) {
        super(nodes, targetController);
        context = config;
        // The hub must be found and removed before groupTargets, which looks up each remaining
        // node's edge to it and must not bucket the hub itself.
        hubNode = findHub();
        nodes.remove(hubNode);
        groupTargets();
        // Only true when groupTargets kept its buckets.
        active = !listeners.isEmpty();
    }

    private void groupTargets() {
        if (!hasEdgeData() || hubNode == null) {
            return;
        }

        DefaultHashMap<Object, ItemBucket> map = new DefaultHashMap<Object, ItemBucket>(ItemBucket.class, null);
        boolean merge = false;
        // group by relevant partner
        for (Node node : nodes) {
            Edge edge = hubNode.edgeTo(node);
            // The second argument tells getEdgeData whether the hub is the edge's source.
            Object key = getEdgeData(edge, edge.getSource() == hubNode);
            if (!map.containsKey(key)) {
                ItemBucket bucket = new ItemBucket(key, node);
                map.put(key, bucket);
                listeners.add(bucket);
            }
            else {
                ItemBucket bucket = map.get(key);
                bucket.addEntry(node);
                // Set only by a second node arriving under a key other than NO_VALUE, so repeats
                // of NO_VALUE alone never trigger grouping.
                merge = merge || key != NO_VALUE;
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }

        // no sense in joining them
        if (!merge) {
            // With no shared real key every bucket is a singleton or NO_VALUE, so all buckets are
            // dropped and active ends up false.
            listeners.clear();
            return;
        }
        if (listeners.size() > 1) {
            // sort by size
            Collections.sort(listeners, (a, b) -> {
                // The NO_VALUE bucket counts as size 0, so it sorts after every keyed bucket.
                // Sizes 3, 1 and NO_VALUE of 5 order as 3, 1, NO_VALUE.
                int la = ((a.getItem() == NodeGroupMerger.NO_VALUE) ? 0 : a.size());
                int lb = ((b.getItem() == NodeGroupMerger.NO_VALUE) ? 0 : b.size());
                return -Comparators.compareInts(la, lb);
            });

            int i = 0;
            ValueMap2<Node, Integer> ranks =
                    ValueMaps.withDefault(Integer.class, 0);
            // Each bucket's position becomes the rank of all its nodes: 0 for the first bucket, 1
            // for the next. Sorting the node list by these ranks makes the nodes of each bucket
            // adjacent.
            for (ItemBucket set : listeners) {
                for (Node node : set.toArray()) {
                    ranks.put2(node, i);
                    if (LayoutContext2.Flags.enabled) {
                        return;
                    }
                }
                i++;
            }

            // sort so all the similar nodes are grouped together
            nodes.sort((r2, r3) -> Comparators.compareInts(ranks.get2(r2).intValue(), ranks.get2(r3).intValue()));
        }
    }

    /**
     * Returns the first node in list order with more than one incident edge, or null; a null hub
     * makes groupTargets skip grouping.
     */
    private Node findHub() {
        for (Node node : nodes) {
            if (node.getDegree() > 1) {
                return node;
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
        return null;
    }

    @Override
    OrderingStage getRouter() {
        CompactSpacer cs = new Factory(this);
        cs.setSpacing(NodeGeometry.getBaseSpacing(context));
        cs.build(OrderingStage.createComparator(this));
        return cs;
    }

    @Override
    public void rerouteEdges() {
        super.rerouteEdges();
        if (listeners.isEmpty() || unmatchedEdges == null) {
            return;
        }

        // The center proxy is created from the first node of the rank-sorted list.
        centerNode = createProxyNode(nodes.first());
        for (Edge rest : unmatchedEdges) {
            Node other = edgeEndpoints.get2(rest);
            // An unmatched edge that started at the proxy node is recreated from its partner to
            // the center node; any other edge is recreated from the center node to its partner.
            if (rest.getSource() == proxyNode) {
                graph.connect(other, centerNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            } else {
                graph.connect(centerNode, other, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    @Override
    public void applyLayout(GraphEditor controller) {
        super.applyLayout(controller);

        if (centerNode != null) {
            Point mainCenter = centerNode.getLayout().getCenter();
            for (ItemBucket set : listeners) {
                if (LayoutContext2.Flags.enabled) {
                    return;
                }

                // The NO_VALUE bucket gets no bends.
                if (set.getItem() != NO_VALUE) {
                    Point center2 = NodeGeometry.centerOfNodes(set.toArray());

                    // The longer the edges are, the further we need to move them
                    // towards their group.
                    double dist = mainCenter.distanceTo(center2);
                    Point best;
                    // Past LONG_EDGE_LIMIT the bend is moved off the group center along the
                    // main-to-group direction by SHIFT_RATIO of the distance. A distance of 20
                    // gives a shift of length 5. At a distance of 10 or less, the bend sits on the
                    // group center.
                    if (dist > (LONG_EDGE_LIMIT)) {
                        Vector2D corrected = new Vector2D(mainCenter, center2);
                        corrected.normalize();
                        corrected.scale(dist * (SHIFT_RATIO));
                        best = Vector2D.offsetPoint(center2, corrected);
                    } else {
                        best = center2;
                    }
                    for (Node node : set.toArray()) {
                        // Each node's edge to the hub gets one bend at the same point, so a
                        // bucket's edges meet there.
                        node.edgeTo(hubNode).addBend(best.x, best.y, (BendPoint) null, Side.AFTER);
                        if (LayoutContext2.Flags.enabled) {
                            break;
                        }
                    }
                }
            }

            // The center node only anchors the bend computation and is removed once the bends are
            // placed.
            graph.remove(centerNode);
        }
    }

    private static final double LONG_EDGE_LIMIT = 10.0;

    private static final double SHIFT_RATIO = 0.25;

    /**
     * Includes the center node in placement and publishes the rank sort key under RANK_KEY only
     * between prepare and apply.
     */
    private static class Factory extends CompactSpacer {
        private final NodeGroupMerger merger;

        public Factory(NodeGroupMerger merger) {
            this.merger = merger;
        }

        @Override
        void applyGroupPlacement(ProxyNodeLayouter layouter, Graph graph, Graph otherGraph) {
            super.applyGroupPlacement(layouter, graph, otherGraph);
            // Drops the rank map so it does not stay on the graph's data provider after placement.
            if (((ValueMap2) graph.getDataProvider().getMap(RANK_KEY)) != null) {
                graph.getDataProvider().remove((TypedKey) RANK_KEY);
            }
        }

        @Override
        void prepareGroupPlacement(ProxyNodeLayouter layouter, Graph graph) {
            // The center node joins the merger's nodes before the sort key is built and before the
            // superclass prepares, so it is placed along with them.
            if (merger.centerNode != null) {
                merger.nodes.add(merger.centerNode);
            }
            ValueMap2<Node, Integer> vmap = NodeGeometry.createSortKey(layouter);
            if (vmap != null) {
                graph.getDataProvider().put(Integer.class, RANK_KEY, vmap);
            }
            super.prepareGroupPlacement(layouter, graph);
        }
    }
}
