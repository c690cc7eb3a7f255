/*
 * Finds components of the graph that form one simple cycle of equivalent, movable nodes from the
 * same chain, and turns each into a NestedCircularLayout stage. The biconnected components are
 * walked edge by edge, and shared per-node counters record in- and out-degrees within the current
 * component. A component is accepted only if it passes the walk's checks, a node/edge count test,
 * a degree test, a weighting test and a key test. Counters are reset after every component, and
 * accepted nodes are marked used so that no node joins two stages.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Creates a nested circular layout stage for each component of the graph that forms a
 * simple chain or cycle of equivalent movable nodes.
 */
class ChainGrouper extends NodeGroupStage {

    private static final int minGroupSize = 2;

    ChainGrouper(LayoutContext3 preparation,
            ValueMap2<Node, ProxyNodeLayouter> nodes) {
        super(preparation, nodes);
        this.level = preparation.getLevel();
    }

    @Override
    ArrayList<ProxyNodeLayouter> createStages(Graph g) {
        final ChainIndex chains = ChainIndex.of(g);
        GraphEditor editor = new GraphEditor(g);
        // For an acyclic graph, nodes that belong to a chain are removed with their edges before
        // components are computed.
        if (EdgePaths.isAcyclic(g))
            for (Node v : g.getNodes()) if (chains.contains(v)) {
                editor.removeNodeWithEdges(v);
            }

        ArrayList<ProxyNodeLayouter> result = new ArrayList<>();
        NodeList<Edge>[] parts = BiconnectedComponents.compute(g, null, null);
        
        // The counters start at zero, and a zero in-plus-out count means the node has not yet been
        // seen in the current component.
        ValueMap2<Node, Integer> indegrees = ValueMaps.fromArray(ArrayUtil.fill(new Integer[g.getNodes().size()], 0));
        ValueMap2<Node, Integer> outdegrees = ValueMaps.fromArray(ArrayUtil.fill(new Integer[g.getNodes().size()], 0));
        ValueMap2<Node, Boolean> used = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[g.getNodes().size()], false));
        ValueMap2<Edge, Double> weights = g.getDataMap().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
        for (NodeList<Edge> part : parts) {
            // Components with fewer edges than the level are skipped.
            if (part.size() < level)
                continue;
            // collect the nodes of the component and count their in- and out-degrees within it;
            // stop at the first node that is in another chain, not movable or already used
            NodeList<Node> iter = new NodeList<>();
            int degree = 0, weighted = 0;
            // chain of the first edge's source
            Node startChain = chains.chainOf(part.first().getSource());
            boolean success = true;
            for (Edge edge : part) {
                if (weights != null) {
                    final Double w = weights.get2(edge);
                    if (w != null && w != 0d) weighted += 1;
                }
                Node node = edge.getSource();
                // The node is added only the first time it is seen, so its graph-wide degree is
                // summed once.
                if (outdegrees.get2(node) + indegrees.get2(node) == 0) {
                    iter.add(node);
                    degree += node.getDegree();
                    // Shared nodes of biconnected components may already have been taken by an
                    // earlier stage, which the used check rejects.
                    if (chains.chainOf(node) != startChain || !isMovable(node) || used.get2(node)) {
                        success = false; // stop
                        break;
                    }
                }
                outdegrees.put2(node, outdegrees.get2(node) + 1);
                Node target = edge.getTarget();
                if (!sameEquivalence(node, target)) {
                    success = false; // stop
                    break;
                }
                if (outdegrees.get2(target) + indegrees.get2(target) == 0) {
                    iter.add(target);
                    degree += target.getDegree();
                    if (chains.chainOf(target) != startChain || !isMovable(target) || used.get2(target)) {
                        success = false; // stop
                        break;
                    }
                } 
                indegrees.put2(target, indegrees.get2(target) + 1);
            }
            // The node count must equal the edge count, as in a single cycle. The degree test
            // allows at most two edge ends leaving the cycle: with four nodes of degrees 2, 2, 3
            // and 3, the sum 10 minus 8 gives 2 and passes, while 2, 2, 2 and 5 gives 3 and fails.
            if (!success || iter.size() != part.size() || degree - 2 * iter.size() > 2 ||
                    weighted != 0 && weighted != part.size()) { // either all or no edges weighted
                // Counters must return to zero here, or the first-seen test would misfire for the
                // next component.
                for (Node node : iter) {
                    outdegrees.put2(node, 0);
                    indegrees.put2(node, 0);
                }
                continue;
            }

            success = true;
            Object key1 = keyOf(iter.first());
            for (Node node : iter) {
                Object key2 = keyOf(node);
                // All nodes must have a key equal to the first node's key.
                success = success && key1.equals(key2);
                // without weights, each node has two edges in the component;
                // with weights, exactly one incoming and one outgoing edge
                success = success && (weighted == 0
                        ? indegrees.get2(node) + outdegrees.get2(node) == 2
                        : indegrees.get2(node) == 1 && outdegrees.get2(node) == 1);
                if (!success) break;
            }
            if (success) {
                ProxyNodeLayouter stage = new NestedCircularLayout(iter, g, config);
                result.add(stage);
                // Marking the nodes used keeps later components that share a node from forming a
                // second stage with it.
                for (Node node : iter) used.put2(node, true);
            }

            for (Node node : iter) {
                outdegrees.put2(node, 0);
                indegrees.put2(node, 0);
            }
        }

        editor.clear();
        return result;
    }
}
