/*
 * A min-priority queue of graph elements built on MinHeap2. An array maps each element's index to
 * its heap cell, so priorities can be changed and entries removed by element. Add, poll and remove
 * keep that array in step with the heap, and contains reads only the array.
 */
package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;

@Deprecated
@ApiMarker
public final class NodePriorityQueue {
    private final MinHeap2<GraphElement> heap;
    private MinHeap2.HeapCell<GraphElement>[] nodes;
    private final Graph graph;

    public NodePriorityQueue(final Graph graph) {
        this.graph = graph;
        // The heap and the index array both start sized to the graph's node count.
        heap = new MinHeap2<>(graph.nodes().size());
        nodes = new MinHeap2.HeapCell[graph.nodes().size()];
    }

    public final void add(final GraphElement item, final double priority) {
        //noinspection unchecked
        final MinHeap2.HeapCell<GraphElement> cell = heap.insert(priority, item);

        // An index beyond the array grows it to the larger of twice its length and index+1; for
        // example, length 4 and index 9 give 10.
        if ((item.getIndex()) < nodes.length) {
            nodes[item.getIndex()] = cell;
            return;
        }

        //noinspection unchecked
        final MinHeap2.HeapCell<GraphElement>[] tmp =
                new MinHeap2.HeapCell[Math.max(2 * nodes.length, item.getIndex() + 1)];
        System.arraycopy(nodes, 0, tmp, 0, nodes.length);
        nodes = tmp;
        nodes[item.getIndex()] = cell;
    }

    public final void raise(final GraphElement item, final double priority) {
        // The item must be in the queue, because its cell is read directly from the index slot.
        // Raising a priority means giving it a smaller key, since the smallest key comes out
        // first.
        final MinHeap2.HeapCell<GraphElement> cell = nodes[item.getIndex()];

        heap.decreaseKey(cell, priority);
    }

    public final void lower(final GraphElement item, final double priority) {
        final MinHeap2.HeapCell<GraphElement> cell = nodes[item.getIndex()];

        // Lowering a priority gives the cell a larger key, moving it later in poll order.
        heap.increaseKey(cell, priority);
    }

    /** Same as {@link #raise(GraphElement, double)}: lowers the key of the item to the given value. */
    public final void decreasePriority(final GraphElement item, final double priority) {
        raise(item, priority);
    }

    /** Same as {@link #poll()}, for a queue of nodes. */
    public final Node removeMin() {
        // The cast throws ClassCastException if the minimum element is not a Node.
        return (Node) poll();
    }

    public final void updatePriority(final GraphElement item, final double priority) {
        heap.updateKey(nodes[item.getIndex()], priority);
    }

    public final GraphElement poll() {
        // Takes the minimum cell, removes it from the heap and clears its index slot, so contains
        // reports false for that element afterwards.
        final MinHeap2.HeapCell<GraphElement> cell = heap.peek();
        final GraphElement result = cell.item;

        heap.remove(cell);
        nodes[result.getIndex()] = null;
        return result;
    }

    public final GraphElement peek() {
        return heap.peek().item;
    }

    public final double peekPriority() {
        return heap.peek().key;
    }

    public final boolean contains(final GraphElement item) {
        return (item.getIndex()) < nodes.length && null != nodes[item.getIndex()];
    }

    public final boolean isEmpty() {
        return heap.isEmpty();
    }

    public final int size() {
        return heap.getSize();
    }

    public final double priorityOf(final GraphElement item) {
        // The priority is read from the stored cell, so the item must currently be queued.
        return nodes[item.getIndex()].key;
    }

    public final void remove(final GraphElement item) {
        heap.remove(nodes[item.getIndex()]);
        nodes[item.getIndex()] = null;
    }

    public final void clear() {
        // Nulls each slot for a graph node still in use before the heap is emptied.
        for (final GraphElement node : graph.nodes()) {
            if (contains(node)) {
                nodes[node.getIndex()] = null;
            }
        }
        heap.clear();
    }

    public final void release() {
    }
}
