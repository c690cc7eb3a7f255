/*
 * Binary min-heap of HeapNode handles ordered by key, then tieBreak; for example, (2, 5) precedes
 * (2, 7), which precedes (3, 0). Each handle records its array position, which the sift methods
 * keep current, so callers can pass it back to decreaseKey, increaseKey, update or remove. Removed
 * handles are parked past the heap and reused by insert.
 */
package com.syvoto.ylafc.util;

@SuppressWarnings("all")
final class NodeHeap<K> {
    private int capacity;

    private int size;

    /**
     * Slot 0 is the siftUp sentinel, and slots 1..size hold the heap, with the children of i at 2i
     * and 2i+1. The length is capacity + 2, which leaves room above the last element.
     */
    private HeapNode<K>[] nodes;

    public NodeHeap(int initialCapacity) {
        this.nodes = new HeapNode[initialCapacity + 2];
        this.setSize(0);
        this.capacity = initialCapacity;
    }

    public final HeapNode<K> insert(double key, double tieBreak, K item) {
        // Growth adds 1024 each time: capacity 3 (length 5) becomes 1027 (length 1029) on the
        // fourth insert.
        if (this.size() == this.capacity) {
            this.capacity += 1024;
            HeapNode[] newNodes = new HeapNode[this.capacity + 2];
            System.arraycopy(nodes, 0, newNodes, 0, this.nodes.length);
            nodes = newNodes;
        }
        HeapNode<K> resultNode = null;
        // Reuses a handle that remove parked at size + 2; otherwise a fresh one is allocated
        // below.
        if (this.size() + 2 < this.nodes.length) {
            resultNode = this.nodes[this.size() + 2];
            this.nodes[this.size() + 2] = null;
        }
        this.setSize(this.size() + 1);
        if (resultNode == null) {
            resultNode = new HeapNode<>(key, tieBreak, item, this.size());
        } else {
            resultNode.key = key;
            resultNode.tieBreak = tieBreak;
            resultNode.item = item;
            resultNode.index = this.size();
        }
        this.siftUp(this.size(), resultNode);
        return resultNode;
    }

    public final void clear() {
        for (int i = 1; i <= this.size(); i++) {
            this.nodes[i] = null;
        }
        this.setSize(0);
    }

    /**
     * Moves node up from position i while its parent is larger. At the root the parent index is 0,
     * where the sentinel is node itself, so the comparison fails and the loop ends.
     */
    public final void siftUp(int i, HeapNode<K> node) {
        // slot 0 acts as a sentinel that stops the loop at the root
        this.nodes[0] = node;
        int par = i >> 1;
        HeapNode<K> parNode = this.nodes[par];

        while (parNode.key > node.key || parNode.key == node.key && parNode.tieBreak > node.tieBreak) {
            this.nodes[i] = parNode;
            parNode.index = i;
            i = par;
            par >>= 1;
            parNode = this.nodes[par];
        }

        this.nodes[i] = node;
        node.index = i;
    }

    /**
     * Moves node down from i, each step pulling up the smaller child; a tie with that child stops
     * the descent.
     */
    public final void siftDown(int i, HeapNode<K> node) {
        int child = i << 1;
        this.nodes[this.size() + 1] = this.nodes[this.size()];
        while (child <= this.size()) {
            HeapNode<K> childNode = this.nodes[child];

            if (child < this.size() && (this.nodes[child + 1].key < childNode.key || this.nodes[child + 1].key == childNode.key && this.nodes[child + 1].tieBreak < childNode.tieBreak))
                childNode = this.nodes[++child];

            if (node.key < childNode.key || node.key == childNode.key && node.tieBreak <= childNode.tieBreak)
                break;

            this.nodes[i] = childNode;
            childNode.index = i;
            i = child;
            child <<= 1;
        }

        this.nodes[i] = node;
        node.index = i;
    }

    /**
     * The last element fills the vacated position and sifts down if it is larger than the removed
     * node, otherwise up. Removing the last element only shrinks size.
     */
    public final void remove(HeapNode<K> node) {
        HeapNode<K> lastNode = this.nodes[this.size()];
        this.nodes[this.size()] = null;
        this.setSize(this.size() - 1);
        if (node != lastNode) {
            if (lastNode.key > node.key || lastNode.key == node.key && lastNode.tieBreak > node.tieBreak) {
                siftDown(node.index, lastNode);
            } else {
                siftUp(node.index, lastNode);
            }
        }
        // After the shrink, size + 2 is the slot the next insert checks, so the handle is parked
        // there with its item cleared.
        if (this.size() + 2 < this.nodes.length) {
            this.nodes[this.size() + 2] = node;
            node.item = null;
        }
    }

    /**
     * Equal coordinates go to increaseKey, whose siftDown then leaves the node in place.
     */
    public final void update(HeapNode<K> node, double key, double tieBreak) {
        if (key < node.key || key == node.key && tieBreak < node.tieBreak)
            decreaseKey(node, key, tieBreak);
        else
            increaseKey(node, key, tieBreak);
    }

    public final void decreaseKey(HeapNode<K> node, double key, double tieBreak) {
        node.key = key;
        node.tieBreak = tieBreak;
        siftUp(node.index, node);
    }

    public final void increaseKey(HeapNode<K> node, double key, double tieBreak) {
        node.key = key;
        node.tieBreak = tieBreak;
        siftDown(node.index, node);
    }

    public final HeapNode<K> peek() {
        return this.nodes[1];
    }

    public final boolean isEmpty() {
        return this.size() == 0;
    }

    public final int size() {
        return this.size;
    }

    private void setSize(int value) {
        this.size = value;
    }

    /**
     * Checks each position from 2 upward against its parent i/2, and logs the first pair that
     * breaks the order.
     */
    public final boolean isHeap() {
        for (int i = 2; i <= this.size(); i++) {
            int cmp = this.nodes[i].key < this.nodes[i / 2].key ? -1 : this.nodes[i].key == this.nodes[i / 2].key ? 0 : 1;
            if (cmp < 0 || this.nodes[i].key == this.nodes[i / 2].key && this.nodes[i].tieBreak < this.nodes[i / 2].tieBreak) {
                DebugLog.log("check failed at " + i);
                DebugLog.log("child = (" + this.nodes[i].key + ", " + this.nodes[i].tieBreak + ") parent = (" + this.nodes[i / 2].key + ", " + this.nodes[i / 2].tieBreak + ")");
                return false;
            }
        }

        return true;
    }

    /**
     * index tracks the handle's current heap position; decreaseKey, increaseKey and remove start
     * from it.
     */
    static final class HeapNode<K> {
        double key;
        double tieBreak;
        K item;
        int index;

        HeapNode(double newKey, double newTieBreak, K newItem, int newIndex) {
            this.key = newKey;
            this.tieBreak = newTieBreak;
            this.item = newItem;
            this.index = newIndex;
        }
    }
}
