/*
 * A min-priority queue of path steps ordered by cost and backed by an indexed heap. Each queued
 * step keeps a back-reference to its heap node. The reference is set on enqueue and cleared on
 * poll, remove and clear. contains looks only at that reference, so steps must leave the queue
 * through these methods. Both enqueue and updateKey take a fresh counter value as the tie-break,
 * so among costs that differ by less than 1e-6 the newest insertion or re-key wins.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.util.Comparators;
import java.util.ArrayList;

final class NodeQueue {
    private final IndexedHeap<Key, PathStep> heap;
    /**
     * Increases on every enqueue and updateKey and is never reset by clear. Example: enqueue A,
     * then B, at equal cost, and B polls first. After updateKey on A, A polls first.
     */
    private int insertionCounter;
    private static final double EPSILON = 1.0E-6;
    private static final int CAPACITY = 4096;

    public NodeQueue() {
        // equal costs (within 1e-6) put the later insertion first
        this.heap = new IndexedHeap<Key, PathStep>(CAPACITY, Comparators.wrap((k1, k2) -> {
            if (Math.abs(k1.cost - k2.cost) < EPSILON) {
                return Comparators.compareInts(k2.order, k1.order);
            }
            return Comparators.compareDoubles(k1.cost, k2.cost);
        }));
    }

    public final void enqueue(final PathStep step, final double cost) {
        // The heap node is kept on the step so remove, updateKey and getKey reach it directly
        // without searching.
        step.heapNode = this.heap.insert(new Key(cost, this.insertionCounter++), step);
    }

    public final boolean isEmpty() {
        return this.heap.isEmpty();
    }

    public final boolean contains(final PathStep step) {
        return step.heapNode != null;
    }

    public final void remove(final PathStep step) {
        this.heap.remove(step.heapNode);
        step.heapNode = null;
    }

    /**
     * Precondition: the queue is not empty. The top item is removed and its step's back-reference
     * cleared, so contains then reports false for it.
     */
    public final PathStep poll() {
        final IndexedHeap.HeapNode<Key, PathStep> item = this.heap.peek();
        this.heap.remove(item);
        final PathStep step = item.value;
        step.heapNode = null;
        return step;
    }

    public final void clear() {
        // Every queued step loses its heap reference and its mark before the heap is emptied, so
        // no step still looks queued afterwards.
        for (int i = 0; i < this.heap.size(); ++i) {
            final IndexedHeap.HeapNode<Key, PathStep> node = this.heap.get(i);
            final PathStep step = node.value;
            step.heapNode = null;
            step.setMarked(false);
            if (AbstractPathSearchExtension.debugMode) {
                return;
            }
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
        this.heap.clear();
    }

    public final PathStep peek() {
        return this.heap.peek().value;
    }

    public final void updateKey(final PathStep step, final double cost) {
        // Precondition: the step is queued. The fresh order number also moves it ahead of older
        // entries with an equal cost.
        this.heap.updateKey(step.heapNode, new Key(cost, this.insertionCounter++));
    }

    public final double getKey(final PathStep step) {
        // Precondition: the step is queued, since heapNode is null otherwise.
        return step.heapNode.key.cost;
    }

    public final void reset() {
        this.clear();
    }

    public final ArrayList<PathStep> toList() {
        return this.heap.toList();
    }

    /**
     * Heap key made of the cost plus the insertion order used to break near-ties.
     */
    static final class Key
    {
        final double cost;
        final int order;

        Key(final double c, final int o) {
            super();
            this.cost = c;
            this.order = o;
        }
    }
}
