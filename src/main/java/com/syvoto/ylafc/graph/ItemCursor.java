/*
 * Cursor over a LinkedChain that starts at the head and moves by following each element's next and
 * prev links; ok reports whether it still stands on an element, and count reads the chain's
 * current count.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Buffer;

final class ItemCursor<TItem extends ChainNode> implements Buffer<TItem> {
    private final LinkedChain<TItem> list;
    private TItem current;

    ItemCursor(LinkedChain<TItem> list) {
        this.list = list;
        this.setCurrent(list.head);
    }

    @Override
    public final boolean ok() {
        return this.current() != null;
    }

    @Override
    public final void next() {
        // Call only while ok() is true: with current null, reading next throws
        // NullPointerException.
        this.setCurrent((TItem)this.current().next);
    }

    @Override
    public final void prev() {
        this.setCurrent((TItem)this.current().prev);
    }

    @Override
    public final void toLast() {
        // Jumps straight to the tail instead of walking, so a cursor that has run off the chain
        // can be reused.
        this.setCurrent(this.list.tail);
    }

    @Override
    public final void toFirst() {
        this.setCurrent(this.list.head);
    }

    @Override
    public final int count() {
        return this.list.count;
    }

    @Override
    public final TItem current() {
        return this.current;
    }

    private final void setCurrent(TItem item) {
        this.current = item;
    }
}
