package com.syvoto.ylafc.routing;

/**
 * Path between two chains: its index comes from the start chain, and the level tests use the end
 * chain.
 */
class RoutedPath extends AbstractShortcutNode {
    
    private final NodeChain start;
    private final NodeChain end;
    private ChainLink path;
    private boolean invalid;
    /** The corner by which the path hangs at its start chain; turnRound() turns it round. */
    Corner owner;
    
    RoutedPath(NodeChain startChain, NodeChain endChain) {
        this.start = startChain;
        this.end = endChain;
    }
    
    @Override
    public String toString() {
        NodeChain chain = this.end;
        if (owner != null) {
            return this.index() + "^" + chain.index() + ": " + this.owner;
        } else {
            return this.index() + "^" + chain.index();
        }
    }
    
    @Override
    String label() {
        return this.index() + "^" + end.index();
    }
    
    @Override
    NodeChain getChain() { 
        return this.start;
    }
    
    final NodeChain getEnd() { 
        return this.end;
    }

    /** Same as {@link #getChain()}: the chain that this root is a copy of. */
    final NodeChain getStart() {
        return getChain();
    }
    
    /**
     * Needs a non-null owner. The parent of the end chain is inverted only when an end chain
     * exists.
     */
    final void turnRound() {
        owner.invert();
        if (end != null) {
            end.getParent().invert();
        }
    }
    
    /**
     * Unlinks and drops the current path. isInvalid returns true from here on until validate
     * is called.
     */
    final void invalidate() {
        invalid = true;
        if (path != null) {
            path.unlink();
        }
        path = null;
    }
    
    final void validate() {
        invalid = false;
    }
    
    /** The corners along the path (its graph), which a chain takes over when it joins the path. */
    final Graph2 getProvider() {
        return getGraph();
    }

    final void setPath(ChainLink link) {
        path = link;
    }
    
    @Override
    int index() {
        return start.index();
    }

    final boolean isBeforeLevel(int i) { 
        return end.getLevel() < i;
    }

    final boolean isAtLevel(int i) { 
        return end.getLevel() == i;
    }
    
    @Override
    boolean isInvalid() {
        return this.invalid;
    }
    
}
