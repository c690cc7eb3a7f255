/*
 * An insertion-ordered set. A map from each item to its node in a linked list gives lookup by
 * item, and the list keeps the order used for iteration. Add and remove update both structures
 * together.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.Map;

@Deprecated
@ApiMarker
public final class LinkedSet<T> implements ElementIterable<T> {
    private final Class<T> type;

    /**
     * Holds exactly the items in order, each mapped to its own node, so remove can unlink a node
     * without searching the list.
     */
    final Map<T, Node2<T>> index;

    final NodeList<T> order;

    @Deprecated
    @ApiMarker
    public LinkedSet(final Class<T> type) {
        this.type = type;
        index = new DefaultHashMap<>((Class) Node2.class, null);
        order = new NodeList<>();
    }

    @Deprecated
    @ApiMarker
    public LinkedSet(final Class<T> type, final int capacity) {
        this.type = type;
        index = new DefaultHashMap<>((Class) Node2.class, capacity, null);
        order = new NodeList<>();
    }

    final boolean isEmpty() {
        return 0 == index.size();
    }

    @Deprecated
    @ApiMarker
    public final void clearAll() {
        index.clear();
        order.clear();
    }

    @Deprecated
    @ApiMarker
    public final void add(final T item) {
        // Re-adding an item that is already present leaves its original position unchanged.
        if (!index.containsKey(item)) {
            Node2<T> n2 = order.appendNode(item);
            index.put(item, n2);
        }
    }

    @Deprecated
    @ApiMarker
    public final void remove(final T item) {
        ValueHolder2<Node2<T>> h = new ValueHolder2<>();
        if (MapLookup.tryGet(index, item, h)) {
            index.remove(item);
            order.removeNode(h.value);
        }
    }

    @Override
    public final Iterator<T> iterator() {
        return order.iterator();
    }
}
