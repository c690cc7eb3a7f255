/*
 * Assigns each node an integer rank, its layer, and returns how many layers were used.
 * runRankingPasses numbers the biconnected components. For each component number it refreshes a
 * LabelIndex, computes longest-path ranks and appends the edges from EdgeFlipper.flipDescending to
 * the caller's list. It then refines the ranks by mode: DOWN_SHIFT pulls nodes toward their
 * successors, and TIGHT_TREE does the same and then re-solves the ranks with
 * LayoutTimer.runTimedPartition. The result is the largest layer count over all passes, and run
 * hands the layout to a RankedLayoutStep built on this instance.
 */
package com.syvoto.ylafc.routing3;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

public class RankAssigner implements PositionCalculator, LayoutStep {
    /**
     * Selects the refinement applied after longest-path ranking; NONE, set by the constructor, has
     * no case in the switch and keeps the longest-path ranks.
     */
    PortCompaction mode;

    public RankAssigner() {
        this.mode = PortCompaction.NONE;
    }

    @Nonnull
    public final PortCompaction getMode() {
        return this.mode;
    }

    public final void setMode(@Nonnull PortCompaction mode) {
        this.mode = mode;
    }

    final int runRankingPasses(Graph graph, ValueMap2<Node, Integer> ranks, NodeList<Edge> edges) {
        int flags = GraphItemContext.debugFlags;
        // An empty graph returns 0 without writing any rank or edge.
        if (graph.isEmpty()) {
            return 0;
        } else {
            // Nodes are labelled with a biconnected-component number, and the length of the
            // returned array is used as the number of components to iterate.
            Cache<Node, Integer> componentMap = graph.createNodeMap(Integer.class, 0);
            int componentCount = BiconnectedComponents.nodeComponents(graph, componentMap).length;
            LabelIndex componentIndex = new LabelIndex<>(graph, componentMap);
            int maxLayerCount = 0;
            int component = 0;

            while(component < componentCount) {
                componentIndex.refreshKey(component);
                int layerCount = this.computeLongestPath(graph, ranks);
                // The result of flipDescending is appended, so edges accumulates entries over all
                // components rather than being cleared.
                this.fillRankGroups(graph, ranks, edges);
                switch(this.mode) {
                    case DOWN_SHIFT:
                        this.balanceLayers(graph, ranks, layerCount);
                        if (flags != 0) {
                            this.balanceLayers(graph, ranks, layerCount);
                            layerCount = this.solveRanking(graph, ranks);
                        }
                        break;
                    case TIGHT_TREE:
                        this.balanceLayers(graph, ranks, layerCount);
                        layerCount = this.solveRanking(graph, ranks);
                }
                // The method returns the largest layer count seen over all components.
                maxLayerCount = Math.max(maxLayerCount, layerCount);
                ++component;
                if (flags != 0) {
                    break;
                }
            }

            componentIndex.clear();
            graph.disposeNodeMap(componentMap);
            return maxLayerCount;
        }
    }

    @Override
    public final int position(Graph graph, ValueMap2<Node, Integer> ranks, NodeList<Edge> edges) {
        return this.runRankingPasses(graph, ranks, edges);
    }

    /**
     * Every node is first set to -1. Then, in topological order, each node gets one more than its
     * highest predecessor rank, so nodes without predecessors get 0. The return value is the
     * highest rank plus one, which is the layer count: for a chain a->b->c the ranks are 0, 1, 2
     * and the result is 3.
     */
    final int computeLongestPath(Graph graph, ValueMap2<Node, Integer> ranks) {
        int flags = GraphItemContext.debugFlags;
        NodeList order = LayoutUtils.topologicalOrder(graph);

        Iterator iterator = order.iterator();
        while(true) {
            if (!iterator.hasNext()) {
                iterator = order.iterator();
                break;
            }
            ranks.put2((Node)iterator.next(), -1);
            if (flags != 0) {
                break;
            }
        }

        int maxRank = 0;

        nodeLoop:
        while(iterator.hasNext()) {
            Node node = (Node)iterator.next();
            int maxPredecessorRank = -1;
            if (flags != 0) {
                return maxPredecessorRank;
            }

            Iterator predecessors = node.getPredecessors().iterator();

            int predecessorRank;
            while(predecessors.hasNext()) {
                Node predecessor = (Node)predecessors.next();
                predecessorRank = ranks.get2(predecessor);
                maxPredecessorRank = Math.max(maxPredecessorRank, predecessorRank);
                if (flags != 0) {
                    break nodeLoop;
                }
            }

            ranks.put2(node, maxPredecessorRank + 1);
            maxRank = Math.max(maxRank, maxPredecessorRank + 1);
            if (flags != 0) {
                break;
            }
        }

        maxRank = maxRank + 1;
        return maxRank;
    }

    private void fillRankGroups(Graph graph, ValueMap2<Node, Integer> ranks, NodeList<Edge> edges) {
        edges.addAll(EdgeFlipper.flipDescending(graph, ranks));
    }

    // Moves a node next to its closest successor when it has at least as many incoming as outgoing edges.
    private void balanceLayers(Graph graph, ValueMap2<Node, Integer> ranks, int layerCount) {
        int flags = GraphItemContext.debugFlags;
        // One list per rank. Since longest-path ranks stay below layerCount, slot layerCount stays
        // empty.
        NodeList[] layers = new NodeList[layerCount + 1];

        int layer = 0;
        while(true) {
            if (layer <= layerCount) {
                layers[layer] = new NodeList<>();
                ++layer;
                if (flags != 0) {
                    break;
                }
                continue;
            }

            Iterator nodes = graph.getNodes().iterator();

            while(nodes.hasNext()) {
                Node node = (Node)nodes.next();
                layers[ranks.get2(node)].add(node);
                if (flags != 0) {
                    break;
                }
            }

            // Layers are walked from the deepest rank upward, so a successor has already been
            // moved by the time its predecessors read its rank. The lists keep each node's
            // original layer even after its rank changes.
            layer = layerCount - 1;
            break;
        }

        layerLoop:
        while(layer >= 0) {
            NodeList layerNodes = layers[layer];
            Iterator iterator = layerNodes.iterator();

            while(iterator.hasNext()) {
                Node node = (Node)iterator.next();
                int inDegree = node.getInDegree();
                if (flags != 0) {
                    continue layerLoop;
                }
                if (inDegree == 0) {
                    continue;
                }

                // A node without successors keeps layerCount as its bound. For example, a node at
                // rank 1 with layerCount 4, one incoming edge and no outgoing edges gives 4 > 2,
                // so it moves to rank 3, the last layer.
                int minSuccessorRank = layerCount;
                Iterator successors = node.getSuccessors().iterator();

                while(successors.hasNext()) {
                    Node successor = (Node)successors.next();
                    minSuccessorRank = Math.min(minSuccessorRank, ranks.get2(successor));
                    if (flags != 0) {
                        return;
                    }
                }

                if (minSuccessorRank > ranks.get2(node) + 1 && node.getInDegree() >= node.getOutDegree()) {
                    ranks.put2(node, minSuccessorRank - 1);
                }
            }

            --layer;
            if (flags != 0) {
                return;
            }
        }

    }

    private int solveRanking(Graph graph, ValueMap2<Node, Integer> ranks) {
        int flags = GraphItemContext.debugFlags;
        // Ranks are copied into an array indexed by Node.getIndex, so every index must lie below
        // the node count; every edge gets weight 1.
        int[] nodeRanks = new int[graph.getNodes().size()];
        Iterator nodes = graph.getNodes().iterator();

        int[] edgeWeights;
        while(true) {
            if (!nodes.hasNext()) {
                edgeWeights = new int[graph.getEdges().size()];
                break;
            }
            Node node = (Node)nodes.next();
            if (flags != 0) {
                edgeWeights = nodeRanks;
                break;
            }
            nodeRanks[node.getIndex()] = ranks.get2(node);
        }

        Arrays.fill(edgeWeights, 1);
        // A null Duration is passed. The ranks left in nodeRanks are copied back below, and the
        // return value is used as the new layer count.
        int result = LayoutTimer.runTimedPartition(graph, nodeRanks, edgeWeights, (Duration)null);
        Iterator updatedNodes = graph.getNodes().iterator();

        while(updatedNodes.hasNext()) {
            Node node = (Node)updatedNodes.next();
            ranks.put2(node, nodeRanks[node.getIndex()]);
            if (flags != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * The full layout step is delegated to a RankedLayoutStep constructed around this instance.
     */
    @Override
    public void run(@Nonnull Graph graph, @Nonnull GraphItemContext context) {
        (new RankedLayoutStep(this)).run(graph, context);
    }
}
