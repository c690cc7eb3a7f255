package com.syvoto.ylafc.C.B;

// Element of a doubly linked chain; neighbour index 0 is B, index 1 is A.
final class $C {

    $C B;
    $C A;

    bA C;

    $C(bA data, $C prev, $C next) {
        this.C = data;
        this.B = prev;
        this.A = next;
    }

    final bA B() {
        return C;
    }

    /**
     * Returns the neighbour on the other side of node, and throws if node is neither link.
     */
    final $C A($C node) {
        if (node == B) {
            return A;
        }
        if (node == A) {
            return B;
        }
        throw new RuntimeException("Link not known!");
    }

    final $C A(int pos) {
        return pos == 0 ? B : A;
    }

    final void A(int pos, $C node) {
        if (pos == 0) {
            B = node;
        } else {
            A = node;
        }
    }

    /**
     * B is checked first, so when both links equal oldLink only B is replaced.
     */
    final void B($C oldLink, $C newLink) {
        if (oldLink == B) {
            B = newLink;
            return;
        }
        if (oldLink == A) {
            A = newLink;
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    final int B($C node) {
        if (node == B) {
            return 0;
        }
        if (node == A) {
            return 1;
        }
        throw new RuntimeException("Element not adjacent to this element!");
    }

    /**
     * Both neighbours are joined to each other before this element's own links are cleared, so the
     * returned element is fully detached.
     */
    final $C A() {
        if (B != null) {
            B.B(this, A);
        }
        if (A != null) {
            A.B(this, B);
        }
        B = null;
        A = null;
        return this;
    }

    /**
     * Inserts newLink on the side away from oldLink. The neighbour on that side must exist, and it
     * is re-pointed before A is overwritten.
     */
    final void A($C oldLink, $C newLink) {
        if (oldLink == B) {
            A.B(this, newLink);
            newLink.A(1, A);
            A = newLink;
            newLink.A(0, this);
            return;
        }
        if (oldLink == A) {
            B.B(this, newLink);
            newLink.A(0, B);
            B = newLink;
            newLink.A(1, this);
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * Does nothing when graph.K() is true.
     */
    final void A($C link, KB graph) {
      if (graph.K())
        return;
      
        if (link == B) {
            A.B(this, graph.N());
            graph.B(A);
            A = graph.M();
            graph.D(this);
            graph.L();
            return;
        }
        if (link == A) {
            B.B(this, graph.N());
            graph.B(B);
            B = graph.M();
            graph.D(this);
            graph.L();
            return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * pos must be 0 or 1, and pos ^ 1 is the opposite side. newLink ends up between this and the
     * old neighbour at pos, which must not be null.
     */
    final $C B(int pos, $C newLink) {
        $C nbor = A(pos);
        newLink.A(pos, nbor);
        newLink.A(pos ^ 1, this);
        nbor.B(this, newLink);
        A(pos, newLink);
        return newLink;
    }

    final $C A(int pos, bA newData) {
        final $C newLink = new $C(newData, null, null);
        return B(pos, newLink);
    }
}
