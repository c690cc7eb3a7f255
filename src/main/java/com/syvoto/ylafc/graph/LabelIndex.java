package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.DefaultHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups the nodes of a graph by key and hides or restores them, together with their edges, key by key.
 */
@Deprecated
@ApiMarker
public class LabelIndex<TNodeId> {
    /**
     * There is one bucket per key. An edge between two keys is listed in differentKeyEdges of both
     * end buckets, while an edge within one key is listed once, in sameKeyEdges.
     */
    static final class Bucket<TNodeId> {
        List<Node> nodes = new ArrayList<>(32);
        List<Edge> sameKeyEdges = new ArrayList<>(32);
        List<Edge> differentKeyEdges = new ArrayList<>(16);
    }

    private Map<Object, Bucket<TNodeId>> buckets;
    private ValueMap2<Node, TNodeId> cache;
    /**
     * Stands in for a null key, so nodes without a key form a bucket of their own.
     */
    private static final Object NULL_KEY = new Object();
    private final Graph graph;
    private final List<Edge> edges;
    private final List<Node> nodes;

    /**
     * Creates a new LabelIndex for the given graph and node keys.
     * Edges are grouped by the keys of their end nodes.
     *
     * @param graph the graph whose nodes and edges are hidden and restored
     * @param keys  the key of each node
     */
    public LabelIndex(@Nonnull final Graph graph, @Nonnull final ValueMap2<Node, TNodeId> keys) {
        this.graph = graph;
        edges = new ArrayList<>(graph.getEdges().size());
        nodes = new ArrayList<>(graph.getNodes().size());
        rebuild(keys);
    }

    /**
     * Groups the nodes and edges of the graph by the given node keys.
     *
     * @param keys the key of each node
     */
    public final void rebuild(@Nonnull final ValueMap2<Node, TNodeId> keys) {
        // Discards the previous grouping but keeps the recorded hidden nodes and edges, so clear
        // still restores what was hidden before.
        buckets = new DefaultHashMap<Object, Bucket<TNodeId>>((Class) Bucket.class, null);
        cache = keys;
        // Populate node buckets
        for (Node node : getGraph().getNodes()) {
            Object key = this.cache.getValue(node);
            Bucket<TNodeId> bucket = buckets.get(key != null ? key : NULL_KEY);
            if (bucket == null) {
                bucket = new Bucket<>();
                buckets.put(key != null ? key : NULL_KEY, bucket);
            }

            bucket.nodes.add(node);

            Object srcKey, tgtKey, key2 = key;

            // Populate edge buckets
            // To avoid multiple additions, edges within a bucket are only recorded at their source.

            for (Edge edge = node.getFirstInEdge(); edge != null; edge = edge.getNextInEdge()) {
                srcKey = this.cache.getValue(edge.getSource());
                // Keys match when they are the same reference or equal. An incoming edge from the
                // same key is skipped here because its source's outgoing loop records it.
                if ((srcKey != key2) && (srcKey == null || !srcKey.equals(key))) {
                    // This is an incoming edge from a different bucket
                    bucket.differentKeyEdges.add(edge);
                }
            }

            for (Edge edge = node.getFirstOutEdge(); edge != null; edge = edge.getNextOutEdge()) {
                tgtKey = this.cache.getValue(edge.getTarget());
                if ((tgtKey == key2) || (tgtKey != null && tgtKey.equals(key))) {
                    // Source and target are both in this bucket
                    bucket.sameKeyEdges.add(edge);
                } else {
                    // This is an outgoing edge to a different bucket
                    bucket.differentKeyEdges.add(edge);
                }
            }
        }
    }

    /**
     * Hides all nodes with the given key, together with their edges.
     *
     * @param key the node key
     */
    public final void addKey(@Nullable final Object key) {
        Bucket<TNodeId> bucket = buckets.get(key != null ? key : NULL_KEY);
        if (bucket != null) {
            // Nodes that are already hidden are skipped by addNode, so repeated calls record
            // nothing twice.
            for (int i = bucket.nodes.size() - 1; i >= 0; i--) {
                addNode(bucket.nodes.get(i));
            }
        }
    }

    /**
     * Restores the hidden nodes with the given key and the hidden edges between them.
     * Hidden edges to other keys are restored once both of their ends are in the graph.
     *
     * @param key the node key
     */
    public final void removeKey(@Nullable final Object key) {
        Bucket<TNodeId> bucket = buckets.get(key != null ? key : NULL_KEY);
        if (bucket != null) {
            int i;

            // Nodes are restored first so that the edges restored below find both of their ends in
            // the graph.
            for (i = bucket.nodes.size() - 1; i >= 0; i--) {
                Node node = bucket.nodes.get(i);

                if (getGraph().containsNode(node)) {
                    continue;
                }
                removeNode(node);
            }

            for (i = bucket.sameKeyEdges.size() - 1; i >= 0; i--) {
                Edge edge = bucket.sameKeyEdges.get(i);
                if (getGraph().containsEdge(edge)) {
                    continue;
                }
                removeEdge(edge);
            }

            for (i = bucket.differentKeyEdges.size() - 1; i >= 0; i--) {
                Edge edge = bucket.differentKeyEdges.get(i);
                // An edge to another key comes back only once that key is shown too; otherwise it
                // waits for that key's removeKey or for clear. The recorded lists keep these
                // entries until clear, which skips whatever is already back.
                if (!getGraph().containsNode(edge.getSource())
                        || !getGraph().containsNode(edge.getTarget())
                        || getGraph().containsEdge(edge)) {
                    continue;
                }
                removeEdge(edge);
            }
        }
    }

    /**
     * Hides all nodes with another key than the given one and restores the nodes with the given key
     * and the edges between them.
     *
     * @param key the node key to show
     */
    public final void refreshKey(@Nullable final Object key) {
        for (Node node : getGraph().getNodes()) {
            Object nodeKey = this.cache.getValue(node);
            // A null key matches only nodes without a key.
            if (nodeKey != key && (key == null || !key.equals(nodeKey))) {
                addNode(node);
            }
        }
        Bucket<TNodeId> bucket = buckets.get(key != null ? key : NULL_KEY);
        if (bucket != null) {
            int i;
            for (i = bucket.nodes.size() - 1; i >= 0; i--) {
                Node node = bucket.nodes.get(i);
                if (getGraph().containsNode(node)) {
                    continue;
                }
                removeNode(node);
            }
            // Edges to other keys stay hidden because their other ends were just hidden above.
            for (i = bucket.sameKeyEdges.size() - 1; i >= 0; i--) {
                Edge edge = bucket.sameKeyEdges.get(i);
                if (getGraph().containsEdge(edge)) {
                    continue;
                }
                removeEdge(edge);
            }
        }
    }

    /** Same as {@link #refreshKey(Object)}: shows only the nodes with the given key. */
    public final void select(@Nullable final Object key) {
        refreshKey(key);
    }

    /** Same as {@link #refreshKey(Object)}: shows only the nodes with the given key. */
    public final void add(@Nullable final Object key) {
        refreshKey(key);
    }

    /** Same as {@link #refreshKey(Object)}: shows only the nodes with the given key. */
    public final void setLayer(@Nullable final Object key) {
        refreshKey(key);
    }

    /** Same as {@link #refreshKey(Object)}. */
    public final void activate(@Nullable final Object key) {
        refreshKey(key);
    }

    /** Same as {@link #refreshKey(Object)}. */
    public final void enter(@Nullable final Object key) {
        refreshKey(key);
    }

    /** Same as {@link #clear()}. */
    public final void clearAll() {
        clear();
    }

    /** Same as {@link #clear()}. */
    public final void reset() {
        clear();
    }

    /** Same as {@link #clear()}. */
    public final void clearSelection() {
        clear();
    }

    /** Same as {@link #clear()}. */
    public final void dispose() {
        clear();
    }

    /**
     * Hides all nodes of the graph.
     */
    public final void addAllNodes() {
        for (Node node : getGraph().getNodes()) {
            addNode(node);
        }
    }

    /**
     * Restores all hidden nodes and edges and forgets them.
     */
    public final void clear() {
        // Nodes are restored before edges so that every edge finds its ends in the graph.
        clearNodes();
        clearEdges();
    }

    private void clearNodes() {
        int i;
        for (i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            if (getGraph().containsNode(node)) {
                continue;
            }
            removeNode(node);
        }
        // Forgets all recorded nodes, including those that were already restored by key.
        nodes.clear();
    }

    private void clearEdges() {
        int i;
        for (i = edges.size() - 1; i >= 0; i--) {
            Edge edge = edges.get(i);
            if (getGraph().containsEdge(edge)) {
                continue;
            }
            removeEdge(edge);
        }
        edges.clear();
    }

    private void addNode(@Nonnull final Node node) {
        // Nodes that are already hidden are skipped so that they and their edges are not recorded
        // twice.
        if (!getGraph().containsNode(node)) {
            return;
        }
        // The next edge is taken before the current one is hidden
        Edge edge = node.getFirstInEdge();
        if (edge != null) {
            while (true) {
                Edge nextEdge = edge;
                edge = edge.getNextInEdge();
                // Each edge is recorded before it is hidden so that clear can restore it.
                edges.add(nextEdge);
                getGraph().hideEdge(nextEdge);
                if (edge == null) {
                    break;
                }
            }
        }
        edge = node.getFirstOutEdge();
        if (edge != null) {
            while (true) {
                Edge nextEdge = edge;
                edge = edge.getNextOutEdge();
                edges.add(nextEdge);
                getGraph().hideEdge(nextEdge);
                if (edge == null) {
                    break;
                }
            }
        }
        // Edges are hidden before the node, so no visible edge is left attached to a hidden node.
        nodes.add(node);
        getGraph().hideNode(node);
    }

    private void removeEdge(@Nonnull final Edge edge) {
        getGraph().unhideEdge(edge);
    }

    private void removeNode(@Nonnull final Node node) {
        getGraph().unhideNode(node);
    }

    @Nonnull
    public final Graph getGraph() {
        return graph;
    }

}
