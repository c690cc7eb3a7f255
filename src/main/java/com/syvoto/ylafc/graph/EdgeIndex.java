/*
 * Builds, once at construction, the edges that cross the boundary of each node in a ChainIndex
 * hierarchy, inward and outward, and answers lookups from two maps plus separate root lists. The
 * constructor starts a depth-first recursion at the null root. Each level collects edges attached
 * to its children, recurses into them, then merges in each child's stored lists, so that an edge
 * leaving one child and entering a sibling cancels out. Only build writes the fields, and it runs
 * only from the constructor; the getters just read.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueHolder2;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Index of the incoming and outgoing edges of each node in the hierarchy of a {@code ChainIndex}.
 */
@Deprecated
@ApiMarker
public final class EdgeIndex {

    /**
     * Boundary edges per non-root node. Only nodes with at least one child get an entry, because
     * build returns early for leaves.
     */
    private final HashMap<Node, NodeList<Edge>> predecessors;
    private final HashMap<Node, NodeList<Edge>> successors;
    /**
     * Lists for the null root. They stay null when the root has no children, which is why the
     * getters may return null.
     */
    private NodeList<Edge> rootIn;
    private NodeList<Edge> rootOut;

    public EdgeIndex(final @Nonnull ChainIndex joins) {
        this.predecessors = new HashMap<Node, NodeList<Edge>>();
        this.successors = new HashMap<Node, NodeList<Edge>>();

        build(null, joins);
    }

    /**
     * Fills the lists for horizontal (null means the root). It first recurses into every child, so
     * each child's entry exists before the merge loop below reads it.
     */
    private void build(final Node horizontal, final ChainIndex joins) {
        final TypedIterable<Node> children = joins.childrenOf(horizontal);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        // These local maps tie each edge to its link in inRows or outRows, so a matching edge can
        // later be unlinked from the list directly.
        final HashMap<Edge, Node2<Edge>> predecessors = new HashMap<Edge, Node2<Edge>>();
        final HashMap<Edge, Node2<Edge>> successors = new HashMap<Edge, Node2<Edge>>();
        final NodeList<Edge> inRows = new NodeList<Edge>();
        final NodeList<Edge> outRows = new NodeList<Edge>();

        for (final Node vertical : children) {
            // Walks the child's own edges from the first one. An edge is kept as incoming unless
            // its source maps, through joins.nodeOf, to horizontal itself.
            for (Edge row = vertical.firstEdge(); row != null; row = row.nextEdge()) {
                final Node source = joins.nodeOf(row.getSourceNode());

                if (source != horizontal) {
                    predecessors.put(row, inRows.append(row));
                }
            }

            // Does the same walk backwards from the last edge for outgoing rows, skipping edges
            // whose target maps to horizontal.
            for (Edge row = vertical.lastEdge(); row != null; row = row.previousEdge()) {
                final Node target = joins.nodeOf(row.getTargetNode());

                if (target != horizontal) {
                    successors.put(row, outRows.append(row));
                }
            }

            build(vertical, joins);
        }

        // Edges running between two children cancel out; the rest cross this node's boundary.
        for (final Node vertical : children) {
            ValueHolder2<NodeList<Edge>> links = new ValueHolder2<NodeList<Edge>>();
            // A child's outgoing edge that is already among this level's incoming rows runs
            // between siblings and is removed; otherwise it becomes outgoing here too. Example:
            // for an edge from child A to child B, whichever of A's outgoing or B's incoming lists
            // is seen first appends the edge, and the second removes it again, in either child
            // order.
            if (MapLookup.tryGet(this.successors, vertical, links)) {
                for (Node2<Edge> link = links.value.headNode(); link != null; link = link.getNextLink()) {
                    final Edge row = link.getValue();
                    final Node2<Edge> other = predecessors.get(row);
                    if (other != null) {
                        inRows.unlink(other);
                        predecessors.remove(row);
                    } else {
                        successors.put(row, outRows.append(row));
                    }
                }
            }

            links = new ValueHolder2<NodeList<Edge>>();
            // Mirrors the loop above for the child's incoming edges, checked against this level's
            // outgoing rows.
            if (MapLookup.tryGet(this.predecessors, vertical, links)) {
                for (Node2<Edge> link = links.value.headNode(); link != null; link = link.getNextLink()) {
                    final Edge row = link.getValue();
                    final Node2<Edge> other = successors.get(row);
                    if (other != null) {
                        outRows.unlink(other);
                        successors.remove(row);
                    } else {
                        predecessors.put(row, inRows.append(row));
                    }
                }
            }
        }

        if (horizontal == null) {
            this.rootIn = inRows;
            this.rootOut = outRows;
        } else {
            this.predecessors.put(horizontal, inRows);
            this.successors.put(horizontal, outRows);
        }
    }

    @Nullable
    public final NodeList<Edge> getPredecessors(final @Nullable Node node) {
        // A null node asks for the root lists.
        if (node == null) {
            return rootIn;
        }

        ValueHolder2<NodeList<Edge>> rows = new ValueHolder2<NodeList<Edge>>();
        // An unknown or childless node gets a fresh empty list that is not stored, so changes to
        // it are lost.
        return MapLookup.tryGet(predecessors, node, rows) ? rows.value : new NodeList<Edge>();
    }

    /** Same as {@link #getPredecessors(Node)}. */
    @Nullable
    public final NodeList<Edge> getIncoming(final @Nullable Node node) {
        return getPredecessors(node);
    }

    /** Same as {@link #getSuccessors(Node)}. */
    @Nullable
    public final NodeList<Edge> getOutgoing(final @Nullable Node node) {
        return getSuccessors(node);
    }

    @Nullable
    public final NodeList<Edge> getSuccessors(final @Nullable Node node) {
        if (node == null) {
            return rootOut;
        }

        ValueHolder2<NodeList<Edge>> rows = new ValueHolder2<NodeList<Edge>>();
        return MapLookup.tryGet(successors, node, rows) ? rows.value : new NodeList<Edge>();
    }
}
