/*
 * Node of a doubly linked chain holding one RoutedPath; unlink, linkBefore, splice and
 * insertBefore rewire both neighbours' fields directly, so previous and next must be non-null, as
 * in a cyclic list with no null ends.
 */
package com.syvoto.ylafc.routing;

final class ChainLink {
    ChainLink previous;
    ChainLink next;
    RoutedPath element;

    ChainLink(final RoutedPath element, final ChainLink prev, final ChainLink next) {
        this.element = element;
        previous = prev;
        this.next = next;
    }

    final ChainLink getPrevious() {
        return previous;
    }

    final ChainLink getNext() {
        return next;
    }

    final RoutedPath getElement() {
        return element;
    }

    final void setPrevious(final ChainLink aLink) {
        previous = aLink;
    }

    final void setNext(final ChainLink aLink) {
        next = aLink;
    }

    /**
     * Only the neighbours skip this link; its own previous and next still point at them.
     */
    final void unlink() {
        previous.setNext(next);
        next.setPrevious(previous);
    }

    final void linkBefore(ChainLink newLink) {
        // newLink must read this.previous before setPrevious(newLink) overwrites it, so this order
        // cannot be swapped.
        newLink.setPrevious(previous);
        newLink.setNext(this);
        previous.setNext(newLink);
        setPrevious(newLink);
    }

    /**
     * Moves all elements of the toSplice-List between this.previous and this.
     * Does nothing if toSplice is empty.
     */
    final void splice(CyclicList toSplice) {
        if (!toSplice.isEmpty()) {
            previous.setNext(toSplice.getLastLink());
            toSplice.getLastLink().setPrevious(previous);
            setPrevious(toSplice.getFirstLink());
            toSplice.getFirstLink().setNext(this);
        }
    }

    final ChainLink insertBefore(RoutedPath element) {
        ChainLink newLink = new ChainLink(element, previous, this);
        previous.setNext(newLink);
        setPrevious(newLink);

        return newLink;
    }
}
