/*
 * Extends NodeOrdering with a per-node count of incoming edges flagged 1 in edgeFlags, and allows
 * only nodes with no such edge pending to be chosen. initialize counts these edges, and
 * collectCandidates keeps the eligible nodes of smallest degree. selectNext places one node and
 * lowers the degree and the flagged count of its unplaced neighbours. setEdgeFlags must be called
 * before initialize, because the map is read there.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.ArrayList;

class DegreeTracker extends NodeOrdering {
    protected ValueMap2<Edge, Integer> edgeFlags;
    protected int[] inDegrees;

    @Override
    public void setGraph(Graph graph) {
        super.setGraph(graph);
        // Indexed by node.index(), one slot per node of the graph.
        this.inDegrees = new int[graph.nodes().size()];
    }

    public final void setEdgeFlags(ValueMap2<Edge, Integer> edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    @Override
    protected void initialize() {
        boolean abort = Flags.abort;
        super.initialize();
        int i = 0;
        while (true) {
            if (i < this.graph.nodes().size()) {
                if (abort) {
                    break;
                }
                this.inDegrees[i] = 0;
                ++i;
                if (!abort) {
                    continue;
                }
            }
            break;
        }
        // count the flagged edges that end at each node
        for (Edge edge : this.graph.edges()) {
            // Only the flag value 1 counts, adding one pending incoming edge to the edge's target.
            if (this.edgeFlags.get2(edge).intValue() == 1) {
                ++this.inDegrees[edge.target().index()];
            }
            if (abort) break;
        }
    }

    // candidates are the nodes without flagged incoming edges that have the smallest degree
    @Override
    protected void collectCandidates(ArrayList<Node> nodes, ArrayList<Node> output) {
        boolean abort = Flags.abort;
        output.clear();
        // Starting at MAX_VALUE lets the first eligible node set the minimum; a smaller degree
        // clears output and an equal one joins it, so eligible degrees 3, 2, 2 yield both degree-2
        // nodes, and with no eligible node output stays empty.
        int mindeg = Integer.MAX_VALUE;
        int i = 0;
        while (i < nodes.size()) {
            Node vertex = nodes.get(i);
            int degree = this.degrees[vertex.index()];
            if (this.inDegrees[vertex.index()] <= 0 || abort) {
                if (degree < mindeg) {
                    mindeg = degree;
                    output.clear();
                }
                if (degree == mindeg) {
                    output.add(vertex);
                }
            }
            if (abort) break;
            ++i;
        }
    }

    @Override
    public void selectNext(ArrayList<Node> remaining, ArrayList<Node> candidates, ArrayList<Node> neighbors, NodeList<Node> order) {
        Node node;
        boolean abort = Flags.abort;
        // With useSelector off the first candidate is taken, so candidates must not be empty here.
        node = this.useSelector ? this.selectCandidate(candidates) : candidates.get(0);
        int position = remaining.indexOf(node);
        // The node is removed from remaining only when it is present there.
        if (position >= 0) {
            remaining.remove(position);
        }
        order.add(node);
        neighbors.clear();
        this.placed[node.index()] = true;
        // lower the degrees of the neighbours that are not placed yet
        for (Edge edge : node.edges()) {
            Node other = edge.opposite(node);
            int otherIndex = other.index();
            if (!this.placed[otherIndex]) {
                // A flagged edge to an unplaced neighbour lowers that neighbour's pending count,
                // which can make it eligible in the next collectCandidates call.
                if (this.edgeFlags.get2(edge).intValue() == 1) {
                    this.inDegrees[otherIndex] = this.inDegrees[otherIndex] - 1;
                }
                this.degrees[otherIndex] = this.degrees[otherIndex] - 1;
                // A neighbour joined by several edges is added once per edge.
                neighbors.add(other);
            }
            if (abort) break;
        }
    }
}
