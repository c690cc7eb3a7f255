/*
 * Groups Node entries under one item object, with entries kept in insertion order in a NodeList
 * and returned as a Node array by toArray via CollectionUtils2.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;

final class ItemBucket {
    private final Object item;
    private final NodeList<Node> entries;

    /**
     * Starts the bucket with one entry already added, so size() returns 1 right away.
     */
    ItemBucket(Object item, Node area) {
        this(item);
        addEntry(area);
    }

    ItemBucket(Object item) {
        this.item = item;
        this.entries = new NodeList<>();
    }

    final Object getItem() {
        return item;
    }

    final void addEntry(Node area) {
        this.entries.add(area);
    }

    final Node[] toArray() {
        return CollectionUtils2.toArray(Node.class, this.entries);
    }

    final int size() {
        return this.entries.size();
    }
}
