package com.syvoto.ylafc.util;

import javax.annotation.Nullable;

/**
 * details of a node, holds a value and some link data.
 */
public final class Node2<T> {
    // interesting links of this node
    Node2<T> prev;
    /**
     * The links are package-private, so only this package can relink nodes. Null marks either end
     * of the chain.
     */
    Node2<T> next;
    // client defined value for this node
    @Deprecated
    @ApiMarker
    public T value;

    @Deprecated
    @ApiMarker
    public Node2(T value) {
        this.value = value;
    }

/**
 * Returns the next node of this node. If this node is the last in the
 * chain, null will be returned.
 */

    public final @Nullable Node2<T> getNext() {
        return next;
    }

    /** Same as {@link #getNext()}. */
    public final @Nullable Node2<T> next() {
        return next;
    }

    /** Same as {@link #getValue()}. */
    public final T value() {
        return value;
    }

    /**
     * Returns the link before this node. getNext and getNextLink both return next.
     */
    public final @Nullable Node2<T> getPrev() {
        return prev;
    }

/**
 * Returns the next link of this node. If this node is the tail of the list, null
 * will be returned.
 */
    @Deprecated
    @ApiMarker
    public final @Nullable Node2<T> getNextLink() {
        return next;
    }

    /**
     * Gets the value of this node's item.
     */
    public final T getValue() {
        return value;
    }

    /**
     * Sets the value of this node's item.
     */
    public final void setValue(T value) {
        this.value = value;
    }


}
