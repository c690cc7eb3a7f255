/*
 * A doubly linked chain of links, each carrying a ChainElement. Every change goes through
 * replaceNeighbour on the affected neighbours, so a link and its neighbours stay joined in both
 * directions. Neighbours are addressed either by side (0 or 1) or relative to a known neighbour,
 * and the relative methods throw when that link is not adjacent.
 */
package com.syvoto.ylafc.C.B;

// Element of a doubly linked chain; neighbour index 0 is previous, index 1 is next.
final class ChainLink {

    ChainLink previous;
    ChainLink next;

    ChainElement element;

    ChainLink(ChainElement data, ChainLink prev, ChainLink next) {
        this.element = data;
        this.previous = prev;
        this.next = next;
    }

    final ChainElement getElement() {
        return element;
    }

    /**
     * When previous and next are the same link, this returns next.
     */
    final ChainLink getOtherNeighbour(ChainLink node) {
        if (node == previous) {
            return next;
        }
        if (node == next) {
            return previous;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * Any pos other than 0 selects next.
     */
    final ChainLink getNeighbour(int pos) {
        return pos == 0 ? previous : next;
    }

    final void setNeighbour(int pos, ChainLink node) {
        if (pos == 0) {
            previous = node;
        } else {
            next = node;
        }
    }

    /**
     * previous is checked first, so when both links equal oldLink only previous is replaced.
     */
    final void replaceNeighbour(ChainLink oldLink, ChainLink newLink) {
        if (oldLink == previous) {
            previous = newLink;
            return;
        }
        if (oldLink == next) {
            next = newLink;
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * When both neighbours are the same link, this returns 0.
     */
    final int sideOf(ChainLink node) {
        if (node == previous) {
            return 0;
        }
        if (node == next) {
            return 1;
        }
        throw new RuntimeException("Element not adjacent to this element!");
    }

    /**
     * Each neighbour gets the link on this link's other side, so the two are joined directly. At
     * an end of the chain, null is passed on, so the remaining neighbour's side becomes null.
     */
    final ChainLink unlink() {
        if (previous != null) {
            previous.replaceNeighbour(this, next);
        }
        if (next != null) {
            next.replaceNeighbour(this, previous);
        }
        previous = null;
        next = null;
        return this;
    }

    /**
     * Inserts newLink on the side away from oldLink. The neighbour on that side must exist, and it
     * is re-pointed before next is overwritten.
     */
    final void insertAwayFrom(ChainLink oldLink, ChainLink newLink) {
        if (oldLink == previous) {
            next.replaceNeighbour(this, newLink);
            newLink.setNeighbour(1, next);
            next = newLink;
            newLink.setNeighbour(0, this);
            return;
        }
        if (oldLink == next) {
            previous.replaceNeighbour(this, newLink);
            newLink.setNeighbour(0, previous);
            previous = newLink;
            newLink.setNeighbour(1, this);
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * Does nothing when run.isEmpty() is true.
     */
    final void spliceAwayFrom(ChainLink link, LinkRun run) {
      if (run.isEmpty())
        return;
      
        // The chain becomes this, then the run from its first to its last link, then the old next.
        // Clearing the run afterwards keeps the same links from being spliced a second time.
        if (link == previous) {
            next.replaceNeighbour(this, run.getLastLink());
            run.attachLast(next);
            next = run.getFirstLink();
            run.attachFirst(this);
            run.clear();
            return;
        }
        if (link == next) {
            previous.replaceNeighbour(this, run.getLastLink());
            run.attachLast(previous);
            previous = run.getFirstLink();
            run.attachFirst(this);
            run.clear();
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * Example with pos 1, this A and next B: newLink gets B as next and A as previous, then B and
     * A point to newLink. The neighbour on side pos must not be null, because replaceNeighbour is
     * called on it.
     */
    final ChainLink insertLinkAt(int pos, ChainLink newLink) {
        ChainLink nbor = getNeighbour(pos);
        newLink.setNeighbour(pos, nbor);
        newLink.setNeighbour(pos ^ 1, this);
        nbor.replaceNeighbour(this, newLink);
        setNeighbour(pos, newLink);
        return newLink;
    }

    final ChainLink insertElementAt(int pos, ChainElement newData) {
        final ChainLink newLink = new ChainLink(newData, null, null);
        return insertLinkAt(pos, newLink);
    }
}
