package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Node;

@Deprecated
@ApiMarker
public final class BucketQueue implements NodeCursor {
    /**
     * Bucket i holds the items of priority i, for i in 0..maxIndex. topIndex is the highest bucket
     * that may be non-empty, or -1.
     */
    private final NodeList<Node>[] buckets;
    private int topIndex;
    private final int maxIndex;

    /**
     * Creates a new priority queue that offers up to maxIndex + 1 priority indices.
     *
     * @param maxIndex the maximum value for an element to be inserted with.
     */
    public BucketQueue(int maxIndex) {
        this.maxIndex = maxIndex;
        this.topIndex = -1;

        // maxIndex + 1 buckets, so maxIndex 3 allows indices 0 to 3.
        this.buckets = new NodeList[maxIndex + 1];

        int i = 0;
        while (i < maxIndex + 1) {
            this.buckets[i] = new NodeList<>();

            i++;
        }
    }

    @Override
    public final Node current()
    {
        // Skip the empty buckets at the top
        while (topIndex >= 0 && buckets[topIndex].count == 0) {
            topIndex--;
        }

        // Pops from the highest non-empty bucket, so reading current also removes that item.
        return topIndex >= 0 ? buckets[topIndex].pop() : null;
    }

    @Override
    public final boolean isValid()
    {
        while (topIndex >= 0 && buckets[topIndex].count == 0) {
            topIndex--;
        }

        // True only when every bucket is empty.
        return topIndex < 0;
    }

    @Override
    public final void advance()
    {
        int i = 0;
        while (i <= maxIndex) {
            buckets[i].clear();

            i++;
        }
        topIndex = -1;
    }

    @Override
    public final void insert(Node r, int index) {
        // index must lie in 0..maxIndex. Raising topIndex makes the item visible to current.
        buckets[index].push(r);
        topIndex = index > topIndex ? index : topIndex;
    }

    @Override
    public final void replace(Node r, int index) {
        // Unlike insert, this does not raise topIndex.
        buckets[index].add(r);
    }
}
