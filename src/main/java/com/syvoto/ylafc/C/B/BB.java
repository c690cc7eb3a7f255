package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;

import java.util.Iterator;

class BB
    extends
      YA {

    BB() {
    }

    BB(Graph graph) {
        super(graph);
    }

    /**
     * Empty override; B() does nothing here.
     */
    @Override
    protected void B() {
    }

    @Override
    Iterator<Edge> A(Node node) {
        return new _B(node);
    }

    @Override
    Iterator<Node> A() {
        return new _A(this);
    }

    /**
     * next() reads the current element before advancing with next(). Swapping the two would skip the
     * first element.
     */
    private final static class _A
        implements Iterator<Node> {

        final Buffer<Node> B;
        private final BB A;

        public _A(BB owner) {
            this.A = owner;
            this.B = this.A.A.nodeCursor();
        }

        @Override
        public final boolean hasNext() {
            return B.ok();
        }

        @Override
        public final Node next() {
            final Node res = B.current();
            B.next();
            return res;
        }
    }

    /**
     * remove() is not overridden, so it throws UnsupportedOperationException. A new iterator is
     * built on every A(node) call.
     */
    private final static class _B
        implements Iterator<Edge> {

        final Buffer<Edge> A;

        public _B(Node origin) {
            this.A = origin.edges().cursor();
        }

        @Override
        public final boolean hasNext() {
            return A.ok();
        }

        @Override
        public final Edge next() {
            final Edge res = A.current();
            A.next();
            return res;
        }
    }
}
