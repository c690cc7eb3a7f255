/*
 * A priority queue in which the smallest double priority comes out first. Each item's heap cell is
 * stored in the supplied map, so priority changes and removals go straight to the cell instead of
 * searching the heap. Methods that add or remove items update the heap and the map together, which
 * keeps contains and the key-change methods consistent.
 */
package com.syvoto.ylafc.util;

/**
 * An indexed priority queue using a (min-) heap.
 */
@Deprecated
@ApiMarker
public final class IndexedPriorityQueue<K> {

    private ValueMap2<K, MinHeap2.HeapCell<K>> map;
    private MinHeap2<K> heap;

    public IndexedPriorityQueue(int initialSize, ValueMap2<K, MinHeap2.HeapCell<K>> cellMap) {
        map = cellMap;
        heap = new MinHeap2<>(initialSize);
    }

    public final void add(K item, double priority) {
        MinHeap2.HeapCell<K> cell = heap.insert(priority, item);
        map.put2(item, cell);
    }

    /**
     * The key-change methods expect the item to be present; the map lookup supplies the cell that
     * the heap then moves up or down.
     */
    public final void decreaseKey(K item, double priority) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        heap.decreaseKey(cell, priority);
    }

    public final void increaseKey(K item, double priority) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        heap.increaseKey(cell, priority);
    }

    public final void update(K item, double priority) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        heap.updateKey(cell, priority);
    }

    /**
     * Expects a non-empty queue: the root cell holds the item with the smallest priority.
     */
    public final K poll() {
        MinHeap2.HeapCell<K> cell = heap.peek();
        K item = cell.item;
        heap.remove(cell);
        // Mapping the item to null is how contains later reports it as absent.
        map.put2(item, null);
        return item;
    }

    public final K peekItem() {
        MinHeap2.HeapCell<K> cell = heap.peek();
        return cell.item;
    }

    public final double peekPriority() {
        MinHeap2.HeapCell<K> cell = heap.peek();
        return cell.key;
    }

    public final double getPriority(K item) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        return cell.key;
    }

    public final boolean contains(K item) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        return cell != null;
    }

    public final boolean isEmpty() {
        return heap.isEmpty();
    }

    public final int size() {
        return heap.getSize();
    }

    public final void remove(K item) {
        MinHeap2.HeapCell<K> cell = map.get2(item);
        heap.remove(cell);
        map.put2(item, null);
    }

    public final void clear() {
        // Polling item by item clears each item's map entry, which heap.clear alone would not do.
        while (!isEmpty()) {
            poll();
        }
        heap.clear();
    }

    public final void dispose() {
        // After this, any method call fails with a NullPointerException because both references
        // are gone.
        map = null;
        heap = null;
    }
}
