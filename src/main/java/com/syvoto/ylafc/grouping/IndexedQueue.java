/*
 * Min-priority queue of elements with integer priorities, pairing a MinHeap with a map from each
 * element to its heap node. The map lets decrease, increase, update, remove and contains reach an
 * element's heap entry directly. poll and remove null that map entry so the two structures stay in
 * step.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.util.MinHeap;
import com.syvoto.ylafc.util.ValueMap2;

final class IndexedQueue<T> {
    private ValueMap2<T, MinHeap.HeapNode<T>> index;
    private MinHeap<T> heap;
    
    public IndexedQueue(final int n, final ValueMap2<T, MinHeap.HeapNode<T>> valueMap) {
        super();
        this.index = valueMap;
        this.heap = new MinHeap<T>(n);
    }
    
    /**
     * Adding an element that is already queued overwrites its handle in the map, so the older heap
     * node can no longer be reached through the index.
     */
    public final void add(final T t, final int n) {
        final MinHeap.HeapNode insert = this.heap.insert(n, t);
        this.index.put2(t, insert);
    }
    
    public final void decrease(final T t, final int n) {
        this.heap.decreaseKey(this.index.get2(t), n);
    }
    
    public final void increase(final T t, final int n) {
        this.heap.increaseKey(this.index.get2(t), n);
    }
    
    public final void update(final T t, final int n) {
        this.heap.updateKey(this.index.get2(t), n);
    }
    
    public final T poll() {
        final MinHeap.HeapNode min = this.heap.min();
        this.heap.removeNode(min);
        T value = (T)min.value;
        this.index.put2(value, null);
        value = (T)min.value;
        return value;
    }
    
    public final T peekKey() {
        return this.heap.min().value;
    }
    
    public final int peekPriority() {
        return this.heap.min().key;
    }
    
    public final boolean contains(final T t) {
        return this.index.get2(t) != null;
    }
    
    public final boolean isEmpty() {
        return this.heap.isEmpty();
    }
    
    public final int size() {
        return this.heap.size();
    }
    
    /**
     * Dereferences the stored handle, so it throws NullPointerException for an element already
     * polled or removed.
     */
    public final int getPriority(final T t) {
        return this.index.get2(t).key;
    }
    
    public final void remove(final T t) {
        this.heap.removeNode(this.index.get2(t));
        this.index.put2(t, null);
    }
    
    /**
     * Polling every element, rather than only clearing the heap, nulls each index entry so
     * contains reports false afterwards.
     */
    public final void clear() {
        final boolean bool = GraphKeys.FLAG;
        while (!this.isEmpty()) {
            this.poll();
            if (bool) {
                return;
            }
            if (bool) {
                break;
            }
        }
        this.heap.clear();
    }
    
    /**
     * Drops both structures, after which any further call throws NullPointerException.
     */
    public final void dispose() {
        this.index = null;
        this.heap = null;
    }
}
