/*
 * Priority queue of graph nodes that yields the smallest (key, tieBreak) first and is built on
 * NodeHeap. Each node's index() picks a slot in nodeSlots that holds the node's heap handle, so
 * decreaseKey, increaseKey, update, remove and contains reach it without searching. add fills
 * slots; poll, remove and clear empty them.
 */
package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

@ApiMarker
@Deprecated
@SuppressWarnings("all") 
public final class IndexedNodeQueue {

    /**
     * Indexed by Node.index(); a null slot means the node is not queued.
     */
    private NodeHeap.HeapNode[] nodeSlots;
    private final NodeHeap<Node> heap;
    private final Graph graph;


    public IndexedNodeQueue(Graph graph) {
        this.graph = graph;
        this.heap = new NodeHeap(graph.nodes().size());
        this.nodeSlots = new NodeHeap.HeapNode[graph.nodes().size()];
    }


    public final void add(Node node, double key, double tieBreak) {
        NodeHeap.HeapNode hNode = this.heap.insert(key, tieBreak, node);
        if (node.index() < this.nodeSlots.length) {
            this.nodeSlots[node.index()] = hNode;
        } else {
            // The array grows to max(2 × length, index + 1); for example, length 4 and index 10
            // give 11.
            NodeHeap.HeapNode[] newSlots = new NodeHeap.HeapNode[Math.max(2 * this.nodeSlots.length, node.index() + 1)];
            System.arraycopy(this.nodeSlots, 0, newSlots, 0, this.nodeSlots.length);
            this.nodeSlots = newSlots;
            this.nodeSlots[node.index()] = hNode;
        }
    }

    /**
     * The node must be queued, because its slot supplies the handle passed to NodeHeap.
     */
    public final void decreaseKey(Node node, double key, double tieBreak) {
        NodeHeap.HeapNode hNode = this.nodeSlots[node.index()];
        this.heap.decreaseKey(hNode, key, tieBreak);
    }

    public final void increaseKey(Node node, double key, double tieBreak) {
        NodeHeap.HeapNode hNode = this.nodeSlots[node.index()];
        this.heap.increaseKey(hNode, key, tieBreak);
    }

    /**
     * NodeHeap chooses a sift up or down by comparing the new pair with the node's current one.
     */
    public final void update(Node node, double key, double tieBreak) {
        NodeHeap.HeapNode hNode = this.nodeSlots[node.index()];
        this.heap.update(hNode, key, tieBreak);
    }

    /**
     * Requires a non-empty queue, since the root handle is read before removal. The slot is
     * cleared so contains reports false afterwards.
     */
    public final Node poll() {
        NodeHeap.HeapNode node = this.heap.peek();
        Node dijkstraNode = (Node) node.item;
        this.heap.remove(node);
        this.nodeSlots[dijkstraNode.index()] = null;
        return dijkstraNode;
    }

    public final Node peek() {
        return this.heap.peek().item;
    }

    public final void peekCoordinates(DoubleHolder key, DoubleHolder tieBreak) {
        NodeHeap.HeapNode node = this.heap.peek();
        key.value = node.key;
        tieBreak.value = node.tieBreak;
    }

    public final void getCoordinates(Node n, DoubleHolder key, DoubleHolder tieBreak) {
        NodeHeap.HeapNode node = this.nodeSlots[n.index()];
        key.value = node.key;
        tieBreak.value = node.tieBreak;
    }

    public final boolean contains(Node node) {
        return node.index() < this.nodeSlots.length && this.nodeSlots[node.index()] != null;
    }

    public final boolean isEmpty() {
        return this.heap.isEmpty();
    }

    public final int size() {
        return this.heap.size();
    }

    public final void remove(Node node) {
        this.heap.remove(this.nodeSlots[node.index()]);
        this.nodeSlots[node.index()] = null;
    }

    /**
     * Clears only the slots of nodes returned by graph.nodes(), then empties the heap.
     */
    public final void clear() {
        for (Node node : graph.nodes()) {
            if (contains(node))
                this.nodeSlots[node.index()] = null;
        }

        this.heap.clear();
    }

    public final void flush() {
    }
}
