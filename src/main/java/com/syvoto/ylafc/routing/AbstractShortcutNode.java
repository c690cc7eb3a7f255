package com.syvoto.ylafc.routing;

/**
 * Every accessor reads from the single graph held in graph; replacing that field changes what
 * every method here sees.
 */
abstract class AbstractShortcutNode {
    Graph2 graph = new Graph2();

    final Corner opposite(Corner corner) {
        return graph.otherEnd(corner);
    }

    abstract String label();

    boolean isInvalid() {
        return false;
    }

    abstract NodeChain getChain();

    final String describeGraph() {
        return graph.toString();
    }

    final Graph2 getGraph() {
        return graph;
    }

    abstract int index();

    final Corner getSource() {
        return graph.firstCorner();
    }

    final Corner getTarget() {
        return graph.lastCorner();
    }

    /**
     * Index 0 selects firstCorner(); any other value, not only 1, selects lastCorner().
     */
    final Corner getEndpoint(int inputIdx) {
        return inputIdx == 0 ? graph.firstCorner() : graph.lastCorner();
    }

    /**
     * When graph.hasTwoEnds() is false, defaultIndex is returned without checking cursor;
     * otherwise cursor must equal firstCorner() (0) or lastCorner() (1), or this throws.
     */
    final int endpointIndex(Corner cursor, int defaultIndex) {
        if (!graph.hasTwoEnds())
            return defaultIndex;

        if (graph.firstCorner() == cursor) {
            return 0;
        } else if (graph.lastCorner() == cursor) {
            return 1;
        } else {
            throw new RuntimeException("Edge " + cursor + " not adjacent to the node" + this.toString() + "!");
        }
    }

    /**
     * Returns null when isShortcut() holds for neither firstCorner() nor lastCorner().
     */
    final Corner nextInShortcut() {
        if (graph.firstCorner().isShortcut()) {
            return graph.firstCell().detach().getCorner();
        } else if (graph.lastCorner().isShortcut()) {
            return graph.lastCell().detach().getCorner();
        }

        return null;
    }

    final boolean isShortcut() {
        return graph.hasTwoEnds();
    }

    final Link getInCursor(Corner cursor) {
        return graph.addLast(cursor);
    }

    final Link getOutCursor(Corner cursor) {
        return graph.addFirst(cursor);

    }

    /**
     * Only inputs 0 and 1 are accepted, and only when isShortcut() holds on that side; anything else
     * throws.
     */
    final void shortcut(final int shortcutInput) {
        final AbstractShortcutNode card;
        final Corner opposite;

        if (shortcutInput == 0 && graph.firstCorner().isShortcut()) {
            card = graph.firstCorner().opposite(this);
            opposite = graph.firstCell().detach().getCorner();
        } else if (shortcutInput == 1 && graph.lastCorner().isShortcut()) {
            card = graph.lastCorner().opposite(this);
            opposite = graph.lastCell().detach().getCorner();
        } else {
            throw new RuntimeException("Couldn't find any Shortcut-Edge!");
        }

        // If opposite equals neither of card's endpoints, card's graph is left untouched.
        if (card.getSource() == opposite) {
            card.getGraph().firstCell().detach();
        } else if (card.getTarget() == opposite) {
            card.getGraph().lastCell().detach();
        }
    }

    /**
     * Throws unless edge equals firstCorner() or lastCorner().
     */
    final void reroute(Corner cursor, Corner edge, int idx) {
        if (graph.firstCorner() == edge) {
            if (isShortcut()) {
                getOutCursor(cursor);
            } else {
                if (idx == 0) {
                    getOutCursor(cursor);
                } else {
                    getInCursor(cursor);
                }
            }
        } else if (graph.lastCorner() == edge) {
            getInCursor(cursor);
        } else {
            throw new RuntimeException("Edge was not found!");
        }
    }

    /**
     * A cursor that is neither firstCorner() nor lastCorner() goes to graph.remove instead of throwing.
     */
    final void unlink(Corner cursor) {
        if (graph.firstCorner() == cursor) {
            graph.firstCell().detach();
        } else if (graph.lastCorner() == cursor) {
            graph.lastCell().detach();
        } else {
            graph.remove(cursor);
        }
    }
}
