package com.syvoto.ylafc.routing;

/**
 * Every accessor reads from the single graph held in graph; replacing that field changes what
 * every method here sees.
 */
abstract class AbstractShortcutNode {
    Graph2 graph = new Graph2();

    final Corner opposite(Corner corner) {
        return graph.A(corner);
    }

    abstract String label();

    boolean allowsShortcut() {
        return false;
    }

    abstract NodeChain getOrdering();

    final String describeGraph() {
        return graph.toString();
    }

    final Graph2 getGraph() {
        return graph;
    }

    abstract int degree();

    final Corner getSource() {
        return graph.H();
    }

    final Corner getTarget() {
        return graph.E();
    }

    /**
     * Index 0 selects H(); any other value, not only 1, selects E().
     */
    final Corner getEndpoint(int inputIdx) {
        return inputIdx == 0 ? graph.H() : graph.E();
    }

    /**
     * When graph.B() is false, defaultIndex is returned without checking cursor; otherwise cursor
     * must equal H() (0) or E() (1), or this throws.
     */
    final int endpointIndex(Corner cursor, int defaultIndex) {
        if (!graph.B())
            return defaultIndex;

        if (graph.H() == cursor) {
            return 0;
        } else if (graph.E() == cursor) {
            return 1;
        } else {
            throw new RuntimeException("Edge " + cursor + " not adjacent to the node" + this.toString() + "!");
        }
    }

    /**
     * Returns null when E() holds for neither H() nor E().
     */
    final Corner nextInShortcut() {
        if (graph.H().E()) {
            return graph.M().A().B();
        } else if (graph.E().E()) {
            return graph.N().A().B();
        }

        return null;
    }

    final boolean isShortcut() {
        return graph.B();
    }

    final Link getInCursor(Corner cursor) {
        return graph.B(cursor);
    }

    final Link getOutCursor(Corner cursor) {
        return graph.D(cursor);

    }

    /**
     * Only inputs 0 and 1 are accepted, and only when F() holds on that side; anything else
     * throws.
     */
    final void shortcut(final int shortcutInput) {
        final AbstractShortcutNode card;
        final Corner opposite;

        if (shortcutInput == 0 && graph.H().F()) {
            card = graph.H().B(this);
            opposite = graph.M().A().B();
        } else if (shortcutInput == 1 && graph.E().F()) {
            card = graph.E().B(this);
            opposite = graph.N().A().B();
        } else {
            throw new RuntimeException("Couldn't find any Shortcut-Edge!");
        }

        // If opposite equals neither of card's endpoints, card's graph is left untouched.
        if (card.getSource() == opposite) {
            card.getGraph().M().A();
        } else if (card.getTarget() == opposite) {
            card.getGraph().N().A();
        }
    }

    /**
     * Throws unless edge equals H() or E().
     */
    final void reroute(Corner cursor, Corner edge, int idx) {
        if (graph.H() == edge) {
            if (isShortcut()) {
                getOutCursor(cursor);
            } else {
                if (idx == 0) {
                    getOutCursor(cursor);
                } else {
                    getInCursor(cursor);
                }
            }
        } else if (graph.E() == edge) {
            getInCursor(cursor);
        } else {
            throw new RuntimeException("Edge was not found!");
        }
    }

    /**
     * A cursor that is neither H() nor E() goes to graph.C instead of throwing.
     */
    final void unlink(Corner cursor) {
        if (graph.H() == cursor) {
            graph.M().A();
        } else if (graph.E() == cursor) {
            graph.N().A();
        } else {
            graph.C(cursor);
        }
    }
}
