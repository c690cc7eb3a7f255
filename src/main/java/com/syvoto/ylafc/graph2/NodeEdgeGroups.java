/*
 * Splits the edges that touch a node list into internal edges, whose other end is also in the
 * list, and external edges, whose other end lies outside it. Self-loops are dropped. The second
 * constructor instead takes ready-made lists and routes each external edge through
 * addExternalEdge. Both constructors keep the given node list itself rather than a copy.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public final class NodeEdgeGroups {
    private final NodeList<Node> nodes;
    private final NodeList<Edge> internalEdges;
    private final NodeList<Edge> externalEdges;

    @Deprecated
    @ApiMarker
    public NodeEdgeGroups(NodeList<Node> nodes) {
        this.nodes = nodes;
        // The hash set makes each membership test constant time instead of a scan of the list.
        final Set<Node> nodeSet = CollectionUtils.toHashSet(nodes);
        this.internalEdges = new NodeList<>();
        this.externalEdges = new NodeList<>();
        // An internal edge is reached from both of its endpoints. This set turns the second visit
        // into a no-op, so each edge is listed once.
        final Set<Edge> edgeSet = new HashSet<>();
        for (Node node : nodes) {
            for (Edge edge : node.getEdges()) {
                if (edge.isSelfLoop()) {
                    continue;
                }
                if (edgeSet.add(edge)) {
                    // opposite(node) gives the edge's other endpoint. For example, with nodes {a,
                    // b} and edges a-b and a-c, a-b is internal and a-c is external.
                    if (nodeSet.contains(edge.opposite(node))) {
                        getInternalEdges().add(edge);
                    } else{
                        addExternalEdge(edge);
                    }
                }
            }
        }
    }

    @Deprecated
    @ApiMarker
    public NodeEdgeGroups(NodeList<Node> nodes, NodeList<Edge> internalEdges, NodeList<Edge> externalEdges) {
        this.nodes = nodes;
        // A null internal list is replaced by an empty one so that getInternalEdges stays
        // non-null. The given internal list is kept as is, while external edges are copied into a
        // fresh list.
        this.internalEdges = internalEdges != null ? internalEdges : new NodeList<>();
        this.externalEdges = new NodeList<>();
        if (externalEdges != null) {
            for (Edge edge : externalEdges) {
                addExternalEdge(edge);
            }
        }
    }

    @Deprecated
    @ApiMarker
    public final void addExternalEdge(Edge edge) {
        getExternalEdges().add(edge);
    }

    @Nonnull
    public final NodeList<Node> getNodes() {
         return nodes;
    }

    @Nonnull
    public final NodeList<Edge> getInternalEdges() {
        return internalEdges;
    }

    @Nonnull
    public final NodeList<Edge> getExternalEdges() {
        return externalEdges;
    }
}
