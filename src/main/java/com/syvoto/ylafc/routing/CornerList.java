package com.syvoto.ylafc.routing;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A run of corners that a walk of {@link ShortcutRouter} collects (the return edges it embeds on
 * one side, or the whole trail of a walk). enqueueOut appends; addFirst puts the corners of
 * another list in front one after the other, so that they come in reverse order; addLast appends
 * them in their order.
 */
final class CornerList {
    private final ArrayDeque<Corner> corners = new ArrayDeque<Corner>();

    CornerList() {
    }

    final void clear() {
        corners.clear();
    }

    final void enqueueOut(Corner corner) {
        corners.addLast(corner);
    }

    final void addFirst(CornerList other) {
        for (Corner corner : other.corners) {
            corners.addFirst(corner);
        }
    }

    final void addLast(CornerList other) {
        corners.addAll(other.corners);
    }

    final Cursor cursor() {
        return new Cursor(corners.iterator());
    }

    /** Reads the corners of the list from the first to the last. */
    static final class Cursor {
        private final Iterator<Corner> iterator;

        Cursor(Iterator<Corner> iterator) {
            this.iterator = iterator;
        }

        final boolean hasNext() {
            return iterator.hasNext();
        }

        final Object next() {
            return iterator.next();
        }
    }
}
