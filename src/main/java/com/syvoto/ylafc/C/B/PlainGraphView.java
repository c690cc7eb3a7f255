package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;

import java.util.Iterator;

class PlainGraphView
    extends
      TraversalBase {

    PlainGraphView() {
    }

    PlainGraphView(Graph graph) {
        super(graph);
    }

    /**
     * Empty override; init() does nothing here.
     */
    @Override
    protected void init() {
    }

    @Override
    Iterator<Edge> edgesOf(Node node) {
        return new EdgeIterator(node);
    }

    @Override
    Iterator<Node> nodes() {
        return new NodeIterator(this);
    }

    /**
     * next() reads the current element before advancing with next(). Swapping the two would skip the
     * first element.
     */
    private final static class NodeIterator
        implements Iterator<Node> {

        final Buffer<Node> cursor;
        private final PlainGraphView owner;

        public NodeIterator(PlainGraphView owner) {
            this.owner = owner;
            this.cursor = this.owner.graph.nodeCursor();
        }

        @Override
        public final boolean hasNext() {
            return cursor.ok();
        }

        @Override
        public final Node next() {
            final Node res = cursor.current();
            cursor.next();
            return res;
        }
    }

    /**
     * remove() is not overridden, so it throws UnsupportedOperationException. A new iterator is
     * built on every edgesOf(node) call.
     */
    private final static class EdgeIterator
        implements Iterator<Edge> {

        final Buffer<Edge> cursor;

        public EdgeIterator(Node origin) {
            this.cursor = origin.edges().cursor();
        }

        @Override
        public final boolean hasNext() {
            return cursor.ok();
        }

        @Override
        public final Edge next() {
            final Edge res = cursor.current();
            cursor.next();
            return res;
        }
    }
}
