/*
 * Holds an immutable record of two nodes plus an index, a count and a direction. The constructor
 * sets every field once and the getters return them unchanged. The three int constants name the
 * values 0, 1 and 2.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

public final class ConstraintPair {
    public static final int KIND_NONE = 0;
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    private final Node first;
    private final Node second;
    private final int index;
    private final int count;
    private final Direction order;

    public ConstraintPair(Node first, Node second, int index, int count, Direction order) {
        this.first = first;
        this.second = second;
        this.index = index;
        this.count = count;
        this.order = order;
    }

    public final Node getFirst() {
        return this.first;
    }

    public final Node getSecond() {
        return this.second;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getCount() {
        return this.count;
    }

    public final Direction getOrder() {
        return this.order;
    }
}
