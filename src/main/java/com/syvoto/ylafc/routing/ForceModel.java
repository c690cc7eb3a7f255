/*
 * Hides parallel edges of a graph and keeps them for later. hideParallelEdges keeps the first edge
 * seen between a node and each neighbour and removes the rest from the graph. The removed edges
 * are grouped under the kept edge and listed in removal order. collectHiddenEdges copies that list
 * out and release frees the group map, so both depend on hideParallelEdges having run first.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

final class ForceModel {
    private final NodeList<Edge> edges = new NodeList<>();
    private Graph graph;
    private ValueMap2<Edge, NodeList<Edge>> groups;

    public ForceModel() {
    }

    /**
     * Removes all but the first edge between each pair of nodes and remembers
     * the removed edges, grouped by the edge that was kept.
     */
    public final void hideParallelEdges(Graph g) {
       boolean debug = DebugFlags.active; this.graph = g;
        this.groups = this.graph.createListMap((Class) NodeList.class, null);
        // master is keyed by neighbour node and holds the kept edge toward that neighbour while
        // the current node is processed.
        ValueMap2 master = this.graph.createEdgeMap(Edge.class, null);
        nodes:
        for (Object o : this.graph.nodes()) {
            current:
            while (true) {
                Node n = (Node) o;
                if (debug) {
                    return;
                }
                for (Edge e2 : n.edges()) {
                    Node opposite = e2.getOpposite(n);
                    Edge e1 = (Edge) master.get2(opposite);
                    o = e1;
                    if (debug) {
                        continue current;
                    }
                    // An edge already stored as the kept edge for its neighbour is passed over
                    // rather than grouped under itself.
                    if (o == e2 && !debug) {
                        continue;
                    }
                    group:
                    {
                        if (e1 == null) {
                            master.put2(opposite, e2);
                            if (!debug) {
                                break group;
                            }
                        }

                        // Example: with three edges from A to B, the first is kept and the other
                        // two are grouped under it and removed from the graph.
                        if (this.groups.get2(e1) == null) {
                            this.groups.put2(e1, new NodeList());
                        }

                        this.groups.get2(e1).add(e2);
                        this.edges.addLast(e2);
                        this.graph.removeEdge(e2);
                    }

                    if (debug) {
                        break;
                    }
                }

                // Only kept edges remain on the node here. Resetting their neighbour entries to
                // null means the next node starts with no kept edges in the shared map.
                for (Edge e : n.edges()) {
                    master.put2(e.getOpposite(n), null);
                    if (debug) {
                        continue nodes;
                    }

                    if (debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
                continue nodes;
            }
            break;
        }

        // The temporary map is released here, while the group map lives until release.
        this.graph.releaseEdgeMap(master);
    }

    public final void collectHiddenEdges(final LayoutContext context, final NodeList<Edge> result) {
       boolean debug = DebugFlags.active;
        for (Edge e : this.edges) {
            result.add(e);
            if (debug) {
                break;
            }
        }
    }

    public final void release() {
        this.graph.releaseGroupMap(this.groups);
    }

}
