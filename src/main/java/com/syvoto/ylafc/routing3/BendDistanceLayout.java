/*
 * Supplies a layer-ordering cost from a per-node distance table that initialize builds and finish
 * discards, so computeCost only works between those two calls. computeBendDistances fills the
 * table in two passes. The first links each edge inside a chain of bend nodes to the first and
 * last edges of that chain. The second takes each pair of neighbouring bend-like nodes in a layer
 * and measures how far apart their chains' shared end points lie. computeCost then returns the
 * value stored for the last node, whatever the candidate is.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Cost for ordering the bends in the same layer.
 */
final class BendDistanceLayout implements ItemCallback
{
    double bendSpacing;

    /**
     * Starts at 0.0 for every node; each node found in a layer chain is reset to -1.0 and may then
     * get a measured distance; null after finish.
     */
    private ValueMap2<Node, Double> distances;

    public BendDistanceLayout() {
    }

    @Override
    public final void initialize(Graph graph, GraphItemContext context) {
        this.distances = ValueMaps.fromArray(
            ArrayUtil.fill(new Double[graph.getNodes().size()], 0.0)
        );

        computeBendDistances(graph, context, this.distances);
    }

    public final void setBendSpacing(double bendSpacing) {
        this.bendSpacing = bendSpacing;
    }

    @Override
    public final void finish(Graph graph, GraphItemContext context) {
        this.distances = null;
    }

    private void computeBendDistances(
        Graph graph,
        GraphItemContext context,
        ValueMap2<Node, Double> distances) {
        // Both arrays start with every edge mapped to itself, so an edge outside any bend chain
        // resolves to itself.
        Edge minEdges[] = new Edge[graph.getEdges().size()];
        Edge maxEdges[] = new Edge[graph.getEdges().size()];

        for (Edge edge : graph.getEdges()) {
            minEdges[edge.getIndex()] = edge;
            maxEdges[edge.getIndex()] = edge;
        }

        // Every edge inside a chain of bends is mapped to the edge at the chain's real end node.
        Indexable<Layer> layers = context.getItems();
        for (int i = 0; i < layers.size(); i++) {

            Node2 bend = layers.get3(i).getChain().getHead();

            for (; bend != null; bend = bend.getNextLink()) {

                Node node = (Node) bend.getValue();
                distances.put2(node, -1.0);

                NodeInfo nodeInfo = context.getNodeContext(node);
                if (nodeInfo.getKind() == NodeType2.BEND) {
                    continue;
                }

                // Walks back from each incoming edge through consecutive BEND nodes, following
                // each bend's first in-edge, and records e, the edge entering this real node, as
                // the chain end for every edge passed.
                for (Edge e = node.getFirstInEdge(); e != null; e = e.getNextInEdge()) {
                    Node sn = e.getSourceNode();
                    while (true) {
                        if (context.getNodeContext(sn).getKind() != NodeType2.BEND) {
                            break;
                        }
                        Edge ne = sn.getFirstInEdge();
                        maxEdges[ne.getIndex()] = e;
                        sn = ne.getSourceNode();
                    }
                }
                // Mirror walk forward: every edge passed inside the bend chain gets e, the edge
                // leaving this real node, as its chain start in minEdges.
                for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextOutEdge()) {
                    Node tn = e.getTargetNode();
                    while (true) {
                        if (context.getNodeContext(tn).getKind() != NodeType2.BEND) {
                            break;
                        }
                        Edge ne = tn.getFirstOutEdge();
                        minEdges[ne.getIndex()] = e;
                        tn = ne.getTargetNode();
                    }
                }

            }

        }

        // Only neighbouring nodes of a layer are compared.
        layers = context.getItems();
        for (int i = 0; i < layers.size(); i++) {

            Node2 bend = layers.get3(i).getChain().getHead();
            if (bend == null) {
                continue;
            }

            Node node = (Node) bend.getValue();
            NodeInfo nodeInfo = context.getNodeContext(node);

            // node always trails other by one place, because node advances to otherNode at the end
            // of each iteration, so a distance is stored only on the left node of each
            // neighbouring pair.
            Node2 other = bend.getNextLink();

            for (; other != null; other = other.getNextLink()) {

                Node otherNode = (Node) other.getValue();
                NodeInfo otherInfo = context.getNodeContext(otherNode);

                if (isBendPair(otherInfo, nodeInfo)) {

                    double size = routeLength(node, nodeInfo, context)
                        + routeLength(otherNode, otherInfo, context);

                    boolean based = false;
                    if (otherNode.getInDegree() == 1 && node.getInDegree() == 1) {

                        Edge inEdge1 = node.getFirstInEdge();
                        Edge inEdge2 = otherNode.getFirstInEdge();
                        Edge minEdge1 = minEdges[inEdge1.getIndex()];
                        Edge minEdge2 = minEdges[inEdge2.getIndex()];

                        // Both chains start at the same real source node, so the distance is the
                        // horizontal gap between their source points plus both route lengths; e.g.
                        // source x 10 and 25 with route lengths 3 and 4 give 15 + 7 = 22, while
                        // equal x gives 0 with no lengths added.
                        if (minEdge1.getSourceNode() == minEdge2.getSourceNode()) {
                            double delta = minEdge1.getSourcePoint().x
                                - minEdge2.getSourcePoint().x;
                            delta = Math.abs(delta);
                            if (delta > 0.0) {
                                delta += size;
                            }

                            distances.put2(node, delta);
                            based = true;
                        }
                    }

                    if (otherNode.getOutDegree() == 1 && node.getOutDegree() == 1) {

                        Edge outEdge1 = node.getFirstOutEdge();
                        Edge outEdge2 = otherNode.getFirstOutEdge();
                        Edge maxEdge1 = maxEdges[outEdge1.getIndex()];
                        Edge maxEdge2 = maxEdges[outEdge2.getIndex()];

                        if (maxEdge1.getTargetNode() == maxEdge2.getTargetNode()) {
                            double delta = maxEdge1.getTargetPoint().x
                                - maxEdge2.getTargetPoint().x;
                            delta = Math.abs(delta);
                            if (delta > 0.0) {
                                delta += size;
                            }

                            // When both ends share a node, the larger of the two measurements
                            // wins; the stored value is replaced only if the new one is greater.
                            if (based) {
                                double old = distances.get2(node);
                                delta = Math.max(delta, old);
                                if (delta > old) {
                                    distances.put2(node, delta);
                                }
                            }

                            else {
                                distances.put2(node, delta);
                            }
                        }
                    }
                }

                node = otherNode;
                nodeInfo = otherInfo;
            }

        }
    }

    /**
     * True only when both nodes are of one of the five bend or proxy kinds; swapping the arguments
     * gives the same result.
     */
    private boolean isBendPair(NodeInfo nodeInfo, NodeInfo nodeInfo2) {
        switch (nodeInfo.getKind()) {
            case BEND:
            case SIDE_PROXY:
            case SAME_LAYER_SIDE_PROXY:
            case TARGET_BACK_LOOP_PROXY:
            case SOURCE_BACK_LOOP_PROXY:
                break;
            default:
                return false;
        }

        switch (nodeInfo2.getKind()) {
            case BEND:
            case SIDE_PROXY:
            case SAME_LAYER_SIDE_PROXY:
            case TARGET_BACK_LOOP_PROXY:
            case SOURCE_BACK_LOOP_PROXY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final double computeCost(
        Graph graph,
        Layer layer,
        GraphItemContext context,
        Node last,
        Node candidate) {
        // Cost depends only on last: it is the distance recorded for last against its right
        // neighbour during initialize, or 0 when either node is missing.
        if (last == null || candidate == null) {
            return 0;
        }
        else {
            return this.distances.get2(last);
        }
    }

    private static double routeLength(Node node, NodeInfo info, GraphItemContext context) {
        return DataKeys.distanceBetween(node, info, context);
    }
}
