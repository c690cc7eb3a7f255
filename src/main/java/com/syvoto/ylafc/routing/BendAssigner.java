/*
 * Sets the depth of every route segment in both segment maps. For each map it fills temporary
 * graph maps: edge widths from segment lengths, edge weights from segment weights, and node depths
 * from segment costs. It optionally compacts the model first and raises the weight of edges that
 * join paired segments. It then passes these maps to LayoutTimer.runTimed and writes the resulting
 * node depths back into the segments.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.time.Duration;
import java.util.Iterator;

public final class BendAssigner implements LayoutStep {
    
    /**
     * When false (the default), assignBends runs a Compactor before reading segment costs;
     * setDirty(true) must come before apply to skip it.
     */
    private boolean dirty;
    
    @Override
    public final void apply(LayoutModel context, SegmentMap forward, SegmentMap backward) {
      // The forward map is finished before the backward one, and each call allocates and disposes
      // its own temporary maps.
      assignBends(forward);
      assignBends(backward);
    }
    
    public final void setDirty(boolean b) {
        dirty = b;
    }
    
    public final void assignBends(SegmentMap model) {
        boolean debug = Flags.DEBUG;
        Graph graph = model.getGraph();

        // All four maps are temporary maps on the graph and are disposed at the end of the method.
        ValueMap2 edgeWeights = graph.edgeMap(Integer.class, Integer.valueOf(0));
        ValueMap2 edgeWidths = graph.edgeMap(Integer.class, Integer.valueOf(0));
        ValueMap2 nodeDepths = graph.nodeMap(Integer.class, Integer.valueOf(0));
        ValueMap2 nodeBends = graph.nodeMap(NodeList.class, null);
        for (Iterator it = graph.getNodes().iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            nodeBends.put2(node, new NodeList());
            if (debug) break;
        }

        for (Iterator it = graph.getEdges().iterator(); it.hasNext();) {
            Edge edge = (Edge) it.next();
            // The int cast truncates toward zero, so a fractional length such as 12.7 becomes a
            // width of 12.
            edgeWidths.put2(edge, Integer.valueOf((int) model.getLength(edge)));
            edgeWeights.put2(edge, Integer.valueOf(model.getWeight(edge)));
            if (debug) break;
        }
        
        if (!dirty) {
            Compactor compactor = new Compactor();
            compactor.compact(model);
        }

        for (Iterator it = graph.getNodes().iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            // Costs are read after the optional compaction, so the starting depths reflect the
            // compacted model.
            nodeDepths.put2(node, Integer.valueOf(model.getSegment(node).getCost()));
            if (debug) break;
        }

        // edges towards the partner of a segment pair get a high weight
        for (Iterator it = graph.getNodes().iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            RouteSegment segment = model.getSegment(node);
            WeightedNodePair pair = model.getPair(segment);
            if (pair == null) {
                continue;
            }
            // The weight is set only from the source side, so each pair is handled once, with a
            // fixed 20000 on the edges from this node to the partner's node.
            if (pair.source == segment) {
                edgeWeights.put2(node.getEdges(pair.target.getNode()), Integer.valueOf(20000));
            }
            if (debug) break;
        }

        // The depths written back below are the values that runTimed leaves in nodeDepths.
        LayoutTimer.runTimed(graph, nodeDepths, edgeWeights, edgeWidths, (Duration) null, (ValueMap2) null,
                (Node) null, false);

        for (Iterator it = graph.getNodes().iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            model.getSegment(node).setDepth(((Integer) nodeDepths.get2(node)).intValue());
            if (debug) break;
        }

        graph.disposeNodeMap(nodeDepths);
        graph.disposeNodeMap(nodeBends);
        graph.disposeEdgeMap(edgeWeights);
        graph.disposeEdgeMap(edgeWidths);
    }
    
}
