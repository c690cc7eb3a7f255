package com.syvoto.ylafc.C.B;

import java.util.Iterator;

class BB
    extends
      YA {

    BB() {
    }

    BB(com.syvoto.ylafc.C.L.J graph) {
        super(graph);
    }

    /**
     * Empty override; B() does nothing here.
     */
    @Override
    protected void B() {
    }

    @Override
    Iterator<com.syvoto.ylafc.C.L.C> A(com.syvoto.ylafc.C.L.R node) {
        return new _B(node);
    }

    @Override
    Iterator<com.syvoto.ylafc.C.L.R> A() {
        return new _A(this);
    }

    /**
     * next() reads the current element before advancing with B(). Swapping the two would skip the
     * first element.
     */
    private final static class _A
        implements Iterator<com.syvoto.ylafc.C.L.R> {

        final com.syvoto.ylafc.A.OA<com.syvoto.ylafc.C.L.R> B;
        private final BB A;

        public _A(BB owner) {
            this.A = owner;
            this.B = this.A.A.N();
        }

        @Override
        public final boolean hasNext() {
            return B.C();
        }

        @Override
        public final com.syvoto.ylafc.C.L.R next() {
            final com.syvoto.ylafc.C.L.R res = B.D();
            B.B();
            return res;
        }
    }

    /**
     * remove() is not overridden, so it throws UnsupportedOperationException. A new iterator is
     * built on every A(node) call.
     */
    private final static class _B
        implements Iterator<com.syvoto.ylafc.C.L.C> {

        final com.syvoto.ylafc.A.OA<com.syvoto.ylafc.C.L.C> A;

        public _B(com.syvoto.ylafc.C.L.R origin) {
            this.A = origin.Ë();
        }

        @Override
        public final boolean hasNext() {
            return A.C();
        }

        @Override
        public final com.syvoto.ylafc.C.L.C next() {
            final com.syvoto.ylafc.C.L.C res = A.D();
            A.B();
            return res;
        }
    }
}
