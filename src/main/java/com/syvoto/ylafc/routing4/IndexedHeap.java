package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Binary minimum heap whose root can be accessed directly.
 * Insertion returns a handle to the heap node, which can be passed to the key update and remove methods.
 *
 * @param <TKey>
 * @param <TVal>
 */
final class IndexedHeap<TKey, TVal> {
    public static final class HeapNode<TKey, TVal> {
        HeapNode(TKey key, TVal value, int index) {
            this.key = key;
            this.value = value;
            this.index = index;
        }

        public final TVal getValue() {
            return value;
        }

        public final TKey getKey() {
            return key;
        }

        TVal value;
        TKey key;
        /**
         * Kept current by siftUp and siftDown. Handles passed to remove and the key updates depend
         * on it.
         */
        int index;    //position of the node in the array
    }

    /**
     * Initializes the heap.
     *
     * @param initialCapacity
     * @param comparator      A comparator providing the heap order.
     */
    @SuppressWarnings("unchecked")
    public IndexedHeap(int initialCapacity, Comparator<TKey> comparator) {
        // Elements live in slots 1..size. Slot 0 holds the siftUp sentinel, and slot size+1 holds
        // the siftDown copy, so capacity+2 slots are needed.
        heap = new HeapNode[initialCapacity + 2];    // Start ids at 1, index 0 is a sentinel
        setSize(0);
        capacity = initialCapacity;
        this.comparator = comparator;
    }

    /**
     * Returns the elements of the heap as a list, the list is unordered.
     *
     * @return A list containing all elements.
     */
    public final ArrayList<TVal> toList() {

        boolean debugMode = AbstractPathSearchExtension.debugMode;
        final ArrayList<TVal> list = new ArrayList<>(size());
        int i = 0;
        while (i < size()) {
            if (debugMode) {
                return list;
            }
            // Slots are offset by one because index 0 is the sentinel.
            list.add(heap[i + 1].value);
            i++;
        }
        return list;
    }

    /**
     * Adds a new element to the heap.
     *
     * @param key
     * @param value
     * @return The handle pointing to the added element.
     */
    @SuppressWarnings("unchecked")
    public final HeapNode<TKey, TVal> insert(TKey key, TVal value) {
        // Grows in steps of 1024. The HeapNode objects are reused, so existing handles stay valid.
        if (size() == capacity) {
            //Increase the storage. This will not happen if enough capacity is reserved at the start.
            capacity += 1024;

            //Initialize as array of references and copy contents of previous storage
            final HeapNode<TKey, TVal>[] t = new HeapNode[capacity + 2];
            System.arraycopy(heap, 0, t, 0, heap.length);
            heap = t;
        }

        setSize(size() + 1);
        HeapNode<TKey, TVal> current = new HeapNode<>(key, value, size());
        siftUp(size(), current);
        return current;
    }

    /**
     * Removes all elements from the heap.
     */
    public final void clear() {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        // Nulls every slot, including both sentinel slots.
        int i = heap.length - 1;
        while (i >= 0) {
            heap[i] = null;
            if (debugMode) {
                return;
            }
            i--;
        }

        setSize(0);
    }

    final void siftUp(int walk, HeapNode<TKey, TVal> newItem) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        // The new item sits at slot 0, and the parent of slot 1 is 0. Because an item never
        // compares greater than itself, the loop stops at the root without a bounds check.
        heap[0] = newItem;
        int parent = walk / 2;
        HeapNode<TKey, TVal> parentItem = heap[parent];

        while (comparator.compare(parentItem.key, newItem.key) > 0) {
            heap[walk] = parentItem;
            parentItem.index = walk;
            walk = parent;
            parent >>= 1;
            parentItem = heap[parent];
            if (debugMode) {
                return;
            }
        }

        heap[walk] = newItem;
        newItem.index = walk;
    }

    final void siftDown(int walk, HeapNode<TKey, TVal> newItem) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        int child = walk << 1;
        heap[size() + 1] = heap[size()];    // Add sentinel at the end of the heap

        while (child <= size()) {
            HeapNode<TKey, TVal> childItem = heap[child];    //Can't be null here
            if (debugMode) {
                return;
            }

            // Picks the smaller child. On ties the left child is kept.
            if (child < size() && comparator.compare(heap[child + 1].key, childItem.key) < 0) {
                childItem = heap[++child];    //Can't be null here
            }

            // Stops once the item is not greater than the smaller child.
            if (comparator.compare(newItem.key, childItem.key) > 0 || debugMode) {
                heap[walk] = childItem;
                childItem.index = walk;
                walk = child;
                child <<= 1;

                if (debugMode) {
                    break;
                }
            } else {
                break;
            }
        }

        heap[walk] = newItem;
        newItem.index = walk;
    }

    /**
     * Removes the specified node h from the heap. To find it the indices in the internal array are used,
     * therefore it should either be ensured that h lies in the current heap or that a deep copy of the heap is
     * passed to this function.
     *
     * @param h
     */
    public final void remove(HeapNode<TKey, TVal> h) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;
        // The last element fills h's slot and is sifted in whichever direction its key requires. h
        // must be in this non-empty heap.
        final HeapNode<TKey, TVal> last = heap[size()];
        heap[size()] = null;
        setSize(size() - 1);

        if (h != last) {    // Else only decrement
            if (comparator.compare(last.key, h.key) > 0) {
                siftDown(h.index, last);
                if (!debugMode) {
                    return;    // Only sift down -> still consistent
                }
            }
            siftUp(h.index, last);
        }
    }

    /**
     * The new key must not be greater than the current one, since the node only moves up.
     */
    public final void decreaseKey(HeapNode<TKey, TVal> h, TKey t) {
        h.key = t;
        siftUp(h.index, h);
    }

    /**
     * Chooses the sift direction by comparing the new key with the old one.
     */
    public final void updateKey(HeapNode<TKey, TVal> h, TKey t) {

        boolean debugMode = AbstractPathSearchExtension.debugMode;
        if (comparator.compare(t, h.key) < 0) {
            decreaseKey(h, t);
            if (!debugMode) {
                return;
            }
        }
        increaseKey(h, t);
    }

    /**
     * The new key must not be smaller than the current one, since the node only moves down.
     */
    public final void increaseKey(HeapNode<TKey, TVal> h, TKey t) {
        h.key = t;
        siftDown(h.index, h);
    }

    public final HeapNode<TKey, TVal> peek() {
        // Null on an empty heap.
        return heap[1];    // Root is at 1
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    public final int size() {
        return size;
    }

    private final void setSize(int value) {
        size = value;
    }

    /**
     * Raw array index. Elements are at 1..size, and 0 is the sentinel.
     */
    public final HeapNode<TKey, TVal> get(int index) {
        return heap[index];
    }


    private HeapNode<TKey, TVal>[] heap;
    private int capacity;
    private int size;
    private final Comparator<TKey> comparator;
}
