/*
 * Keeps RoutedPath elements in a ring of ChainLink nodes around a sentinel link, with the first
 * element at sentinel.previous and the last at sentinel.next, so following previous runs from
 * first to last. Linking, unlinking and splicing are done through ChainLink methods; this class
 * picks the end to work at, reverses rings in place and iterates from first to last.
 */
package com.syvoto.ylafc.routing;

import java.util.Iterator;

class CyclicList {

    /**
     * Starts at the sentinel and steps along previous, so elements come out first to last,
     * stopping before the walk would return to the sentinel.
     */
    private static final class LinkIterator implements Iterator<RoutedPath> {
        ChainLink current;
        private final CyclicList list;

        public LinkIterator(CyclicList list) {
            this.list = list;
            this.current = this.list.sentinel;
        }

        @Override
        final public boolean hasNext() {
            return this.current.previous != this.list.sentinel;
        }

        @Override
        final public RoutedPath next() {
            this.current = this.current.previous;
            return this.current.getElement();
        }
    }

    ChainLink sentinel;

    /**
     * A sentinel linked to itself both ways is the empty state that isEmpty tests for.
     */
    CyclicList() {
        this.sentinel = new ChainLink(null, null, null);
        this.sentinel.setPrevious(this.sentinel);
        this.sentinel.setNext(this.sentinel);
    }

    final boolean isEmpty() {
        return this.sentinel.getPrevious() == this.sentinel;
    }

    public final Iterator<RoutedPath> linkIterator() {
        return new LinkIterator(this);
    }

    final ChainLink findLink(RoutedPath obj) {
        return this.sentinel.next.insertBefore(obj);
    }

    final void linkLast(ChainLink link) {
        this.sentinel.next.linkBefore(link);
    }

    final ChainLink findLinkOf(RoutedPath search) {
        return this.sentinel.insertBefore(search);
    }

    final void linkFirst(ChainLink link) {
        this.sentinel.linkBefore(link);
    }

    final void appendList(CyclicList list) {
        this.getLastLink().splice(list);
    }

    final void prependList(CyclicList list) {
        this.sentinel.splice(list);
    }

    /**
     * The argument is reversed in place before it is spliced after the last link, so its own order
     * changes as a side effect.
     */
    final void moveAllToEnd(CyclicList list) {
        list.reverse();
        this.appendList(list);
    }

    final void moveAllToFront(CyclicList list) {
        list.reverse();
        this.prependList(list);
    }

    final ChainLink getFirstLink() {
        return this.sentinel.previous;
    }

    final ChainLink getLastLink() {
        return this.sentinel.next;
    }

    /**
     * Throws on an empty list, whereas peekFirst and peekLast then return the sentinel's element.
     */
    final RoutedPath removeFirst() {
        var link = this.sentinel.previous;
        if (link != this.sentinel) {
            var result = link.getElement();
            link.unlink();
            return result;
        } else {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    final RoutedPath removeLast() {
        var link = this.sentinel.next;
        if (link != this.sentinel) {
            var result = link.getElement();
            link.unlink();
            return result;
        } else {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    final RoutedPath peekFirst() {
        return this.sentinel.previous.getElement();
    }

    final RoutedPath peekLast() {
        return this.sentinel.next.getElement();
    }

    /** Same as {@link #peekLast()}: the root of the child that reaches least far up. */
    final RoutedPath getOrdering() {
        return peekLast();
    }

    /**
     * Swaps previous and next on every link, the sentinel included, then steps along the new next,
     * which is the old previous, until the walk is back at the sentinel; a ring a, b, c then
     * iterates as c, b, a.
     */
    final void reverse() {
        ChainLink link = null;
        link = this.sentinel;
        do {
            var prev = link.getPrevious();
            link.setPrevious(link.getNext());
            link.setNext(prev);
            link = link.getNext();
        } while (link != this.sentinel);
    }

    @Override
    public String toString() {
        var debug = DebugFlags.enabled;
        var result = "[";

        var it = this.linkIterator();
        while (it.hasNext()) {
            
            // A separator goes before every element but the first, as in [(a), (b)].
            if (!"[".equals(result)) {
                result += ", ";
            }
            result += "(" + it.next() + ")";
            if(debug)break;
        }
        result += "]";

        return result;
    }
}
