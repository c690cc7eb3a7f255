/*
 * Assigns integer coordinates to route segments by longest-path relaxation over a graph whose
 * nodes each map to a segment. Nodes are swept in the order LayoutUtils.computeNodeOrder produces.
 * Each node's value is written to its segment, and each out-edge pushes its target at least the
 * edge length further. A backward constraint pair that lifts a predecessor sends the sweep back to
 * that predecessor. merge compacts both segment maps in turn, and a value above 100000 ends the
 * run with an exception.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.util.ValueMap2;

public final class Compactor implements LayoutStep {
    @Override
    public final void merge(LayoutModel layout, SegmentMap first, SegmentMap second) {
        // first is compacted completely before second is touched; the layout argument is not read.
        this.compact(first);
        this.compact(second);
    }


    public final void compact(SegmentMap constraints) {
        boolean abort = Flags.abort;
        Graph graph = constraints.getGraph();
        // Every node starts at 0, the lowest coordinate, and values only ever rise; the map is
        // disposed of before the normal return.
        ValueMap2<Node, Double> valueMap = graph.createMap(Double.class, 0.0);
        int[] nodeIndices = new int[graph.nodes().size()];
        LayoutUtils.computeNodeOrder(graph, nodeIndices);
        Node[] nodes = new Node[graph.nodes().size()];
        for (Node node : graph.nodes()) {
            valueMap.put2(node, 0.0);
            // nodeIndices maps a node's index to its position in the computed order, so nodes[]
            // lists the nodes in that order and the same array turns a node back into a sweep
            // position when the sweep jumps back.
            nodes[nodeIndices[node.index()]] = node;

            if (abort)
                break;
        }
        // nextIndex is the sweep position; the inner loop is left after each node and re-entered
        // with the new position, and the run ends once it reaches nodes.length.
        int nextIndex = 0;
        while (true) {
            int position = nextIndex;
            block: while (true) {
                if (position < nodes.length) {
                    Node node = nodes[nextIndex];
                    // node will be offset by nodeVal
                    double nodeVal = valueMap.get2(node);
                    try {
                        // The coordinate is rewritten on every visit, so a node revisited after a
                        // jump back ends with its latest value; the int cast truncates, e.g. 7.9
                        // becomes 7.
                        constraints.getSegment(node).setCoordinate((int) nodeVal);
                        if (abort) {
                            return;
                        }

                        // Since values only grow, a constraint cycle that keeps lifting its nodes
                        // would never settle; passing 100000 is taken as that case.
                        if (nodeVal > 100000.0) {
                            throw new RuntimeException("Compaction did not terminate ...");
                        }
                    }
                    catch (RuntimeException e) {
                        throw e;
                    }
                    RouteSegment nodeSegment = constraints.getSegment(node);
                    // Only pairs whose target is this node's segment apply: they require the
                    // source node to lie no more than the pair's weight below this node.
                    for (WeightedNodePair routeSegmentInfo : constraints.getPairs(nodeSegment)) {
                        if (routeSegmentInfo.getTarget() != nodeSegment) {
                            continue;
                        }
                        Node pred_node = routeSegmentInfo.getSource().getNode();
                        double pred_node_val = valueMap.get2(pred_node);
                        // Example: node at 10, weight 3, predecessor at 5; since 5 < 7 the
                        // predecessor becomes 7 and the sweep resumes at its position, redoing
                        // every node after it.
                        if (pred_node_val < nodeVal - routeSegmentInfo.getWeight()) {
                            valueMap.put2(pred_node, nodeVal - routeSegmentInfo.getWeight());
                            nextIndex = nodeIndices[pred_node.index()];
                            if (!abort) {
                                break block;
                            }
                        }
                    }
                    // Example: from a node at 10 along an edge of length 4, a target at 12 is
                    // raised to 14, while one at 15 keeps its value.
                    for (Edge outEdge : node.outEdges()) {
                        double outLength = constraints.getLength(outEdge);
                        double nodeValNew = nodeVal + outLength;
                        double nodeValOld = valueMap.get2(outEdge.target());
                        // position is reused to hold the comparison result 1, 0 or -1, and only a
                        // strict increase updates the target.
                        position = nodeValNew > nodeValOld ? 1 : nodeValNew == nodeValOld ? 0 : -1;
                        if (abort) {
                            continue block;
                        }
                        if (position > 0) {
                            valueMap.put2(outEdge.target(), nodeVal + outLength);
                        }
                        if (abort) {
                            break;
                        }
                    }
                    nextIndex++;
                    if (!abort) {
                        break;
                    }
                }
                graph.disposeMap(valueMap);
                return;
            }
        }
    }

    /**
     * Applies the same 100000 bound as compact, but the value is already stored when the exception
     * is thrown; constraints is not read.
     */
    public final void setNodeValue(SegmentMap constraints, ValueMap2<Node, Double> nodeValues, Node node, double value) {
        nodeValues.put2(node, value);
        if (value > 100000.0) {
            throw new RuntimeException("Compaction did not terminate ...");
        }
    }


}
