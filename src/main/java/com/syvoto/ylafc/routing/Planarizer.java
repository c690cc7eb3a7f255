/*
 * Runs a wrapped Provider2 once per biconnected component. process first removes every edge of the
 * work graph. For each component it puts that component's edges back, hides the nodes left without
 * edges and runs the inner provider. It then records each node's out-edge order, collects the
 * inner results, restores the hidden nodes and strips all edges again. Finally the held-back edges
 * are reinserted, the collected result edges are removed, each node's edges are sorted into the
 * recorded order and the context is refreshed; getResults is valid only after process.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.Iterator;

class Planarizer implements Provider2 {
    /**
     * Context given to process; the inner provider runs on it and its shouldRestore decides which
     * edges come back at the end.
     */
    private LayoutContext planarGraph;
    private Provider2 inner;
    /**
     * Graph of planarGraph, edited in place by hiding and reinserting nodes and edges.
     */
    private Graph workGraph;
    /**
     * Result edges of the inner provider over all components, created once and only appended to;
     * process removes them from the graph at its end.
     */
    private final NodeList<Edge> extraEdges;
    /**
     * Set at the end of process; getResults throws until then.
     */
    private boolean planarized;

    public Planarizer(Provider2 edgeInserter) {
        this.inner = null;
        this.inner = edgeInserter;
        this.extraEdges = new NodeList<>();
        this.planarized = false;
    }

    @Override
    public final void process(LayoutContext graph) {
        boolean abort = Flags.abort;
        Object unusedFirst = null;
        Object unusedSecond = null;
        Object unusedThird = null;
        NodeList<Node> isolatedNodes = new NodeList<Node>();
        this.planarGraph = graph;
        this.workGraph = graph.getGraph();
        // Per node, the list of out-edges in the order each inner run left them; a list grows
        // across components and the map is disposed at the end.
        ValueMap2 valueMap = this.workGraph.createMap(NodeList.class, null);
        NodeList<Edge>[] cycleEdges = BiconnectedComponents.splitEdgesByComponent(graph.getGraph(), (ValueMap2) null, (ValueMap2) null);
        // Every edge is taken out here and kept in leafEdges, so each component is later processed
        // with only its own edges present.
        NodeList<Edge> leafEdges = this.collectLeaves(this.workGraph);
        int index = 0;
        nextComponent: while (true) {
            // index walks cycleEdges, and position carries it into the bounds test.
            int position = index;
            Iterator<Edge> edgeCursor;
            scan: while (true) {
                done: {
                    if (position < cycleEdges.length) {
                        edgeCursor = cycleEdges[index].iterator();
                        if (!abort) {
                            // put the edges of the current biconnected component back
                            Iterator<Edge> cycleEdgeCursor = edgeCursor;
                            while (true) {
                                if (cycleEdgeCursor.hasNext()) {
                                    Edge edge = cycleEdgeCursor.next();
                                    try {
                                        this.workGraph.reinsertEdge(edge);
                                        if (abort) break;
                                        if (!abort) continue;
                                    }
                                    catch (RuntimeException e) {
                                        throw e;
                                    }
                                }
                                isolatedNodes.clear();
                                break;
                            }
                            // hide the nodes without edges in this component
                            Iterator nodeCursor = this.workGraph.nodes().iterator();
                            int state = 0;
                            boolean ready;
                            hideIsolated: while (true) {
                                if (nodeCursor.hasNext()) {
                                    Node node = (Node) nodeCursor.next();
                                    try {
                                        state = node.degree();
                                        if (abort) {
                                            ready = true;
                                            break hideIsolated;
                                        }
                                        try {
                                            // Nodes of other components have no edges at this
                                            // point, so hiding them leaves the inner provider a
                                            // graph of this component alone; they are kept for
                                            // reinsertion.
                                            if (state == 0) {
                                                isolatedNodes.add(node);
                                                this.workGraph.removeNode(node);
                                            }
                                        }
                                        catch (RuntimeException e) {
                                            throw e;
                                        }
                                    }
                                    catch (RuntimeException e) {
                                        throw e;
                                    }
                                    if (!abort) continue;
                                }
                                // The order is recorded right after the inner run, while this
                                // component's edges are still the only ones present.
                                this.inner.process(this.planarGraph);
                                this.collectNodeEdges(valueMap);
                                // nodeCursor is reused for the inner results; ready=false makes
                                // the next loop test for another result before taking one.
                                nodeCursor = this.inner.getResults().iterator();
                                ready = false;
                                break;
                            }
                            // Alternates between testing hasNext (ready false) and copying one
                            // result edge into extraEdges (ready true with state 1) until state
                            // becomes 0.
                            while (true) {
                                if (ready) {
                                    collect: {
                                        if (state != 0) {
                                            Edge edge = (Edge) nodeCursor.next();
                                            try {
                                                this.extraEdges.add(edge);
                                                if (abort) break collect;
                                                if (!abort) {
                                                    ready = false;
                                                    continue;
                                                }
                                            }
                                            catch (RuntimeException e) {
                                                throw e;
                                            }
                                        }
                                        nodeCursor = isolatedNodes.iterator();
                                    }
                                    while (true) {
                                        if (nodeCursor.hasNext()) {
                                            Node node = (Node) nodeCursor.next();
                                            try {
                                                // Hidden nodes come back before the next component,
                                                // whose edges may end at them.
                                                this.workGraph.reinsertNode(node);
                                                if (abort) break;
                                                if (!abort) continue;
                                            }
                                            catch (RuntimeException e) {
                                                throw e;
                                            }
                                        }
                                        nodeCursor = this.workGraph.edges().iterator();
                                        break;
                                    }
                                    // remove the component's edges again, remembering those to restore
                                    while (nodeCursor.hasNext()) {
                                        Edge edge = (Edge) nodeCursor.next();
                                        // Each current edge is removed, leaving no edges for the
                                        // next component; those for which shouldRestore is true
                                        // are also added to leafEdges and so return at the end.
                                        position = this.planarGraph.shouldRestore(edge) ? 1 : 0;
                                        if (abort) continue scan;
                                        try {
                                            if (position != 0) {
                                                leafEdges.add(edge);
                                            }
                                        }
                                        catch (RuntimeException e) {
                                            throw e;
                                        }
                                        this.workGraph.removeEdge(edge);
                                        if (abort) break;
                                    }
                                    ++index;
                                    if (abort) break done;
                                    continue nextComponent;
                                }
                                state = nodeCursor.hasNext() ? 1 : 0;
                                ready = true;
                            }
                        }
                        break;
                    }
                }
                // After the last component, leafEdges holds all original edges plus those marked
                // for restoring.
                edgeCursor = leafEdges.iterator();
                break;
            }
            // add the collected edges back
            Iterator<Edge> restoreCursor = edgeCursor;
            while (true) {
                if (restoreCursor.hasNext()) {
                    Edge edge = restoreCursor.next();
                    try {
                        this.workGraph.reinsertEdge(edge);
                        if (abort) break;
                        if (!abort) continue;
                    }
                    catch (RuntimeException e) {
                        throw e;
                    }
                }
                restoreCursor = this.extraEdges.iterator();
                break;
            }
            // remove the edges reported by the inner planarizer
            while (restoreCursor.hasNext()) {
                Edge edge = restoreCursor.next();
                try {
                    // Result edges are removed only after everything else is back, so none of them
                    // remains in the final graph.
                    this.workGraph.removeEdge(edge);
                    if (abort) return;
                    if (!abort) continue;
                }
                catch (RuntimeException e) {
                    throw e;
                }
                break;
            }
            // Node edge order is set from the recorded lists before the context is refreshed.
            this.sortEdgesByIndex(valueMap);
            this.planarGraph.refresh();
            this.workGraph.disposeMap(valueMap);
            this.planarized = true;
            // Empty hook, called as the last step of process.
            this.onPlanarized();
            return;
        }
    }

    @Override
    public final NodeList<Edge> getResults() {
        try {
            if (this.planarized) {
                return this.extraEdges;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }

    public final void onPlanarized() {
	}

    /**
     * Creates a node's list on first use and appends its current out-edges, so a node taking part
     * in several components collects the out-edges of each run in component order.
     */
    protected final void collectNodeEdges(ValueMap2<Node, NodeList<Edge>> valueMap) {
        boolean abort = Flags.abort;
        for (Node node : this.workGraph.nodes()) {
            NodeList<Edge> nodeEdges = valueMap.get2(node);
            if (nodeEdges == null) {
                nodeEdges = new NodeList<Edge>();
                valueMap.put2(node, nodeEdges);
            }
            Iterator<Edge> outEdgeCursor = node.outEdges().iterator();
            while (true) {
                if (outEdgeCursor.hasNext()) {
                    nodeEdges.add(outEdgeCursor.next());
                    if (abort) break;
                    if (!abort) continue;
                }
                if (abort) {
                    return;
                }
                break;
            }
        }
    }

    private void sortEdgesByIndex(ValueMap2<Node, NodeList<Edge>> rotations) {
        boolean abort = Flags.abort;
        Iterator<Node> nodeIterator = this.workGraph.nodes().iterator();
        while(nodeIterator.hasNext()) {
            Node workNode = nodeIterator.next();
            final NodeList<Edge> edgeNodeList = rotations.get2(workNode);
            // Edges compare by their position in the node's recorded list, e.g. a recorded list
            // [e2, e1] puts e2 before e1.
            workNode.sortEdges((e, f) -> Comparators.compareInts(edgeNodeList.indexOf(e), edgeNodeList.indexOf(f)));
            if(abort)break;
        }
    }

    /**
     * Removes every edge of graph and returns them in iteration order; a graph without edges
     * yields an empty list.
     */
    private NodeList<Edge> collectLeaves(Graph graph) {
        boolean abort = Flags.abort;
        NodeList<Edge> orphans = new NodeList<Edge>();
        Iterator<Edge> edgeCursor = graph.edges().iterator();
        do {
            if (!edgeCursor.hasNext()) {
                return orphans;
            }
            Edge edge = edgeCursor.next();
            try {
                if (abort) {
                    return orphans;
                }
                orphans.add(edge);
                graph.removeEdge(edge);
            }
            catch (RuntimeException e) {
                throw e;
            }
        } while (true);
    }
}
