/*
 * Holds default node bounds, a 30 by 30 box at the origin, and a chain of node labels; DEFAULT
 * shares LinkedChain.getInstance(), while each newly constructed instance gets its own empty
 * chain.
 */
package com.syvoto.ylafc.graph;

final class GraphDefaults {
    static final GraphDefaults DEFAULT;
    public BoundsRect bounds;
    public LinkedChain<NodeLabel> items;
    /**
     * Overwrites both fields on the given instance and returns it, so the static initializer can
     * replace the constructor's values in one expression.
     */
    private static GraphDefaults withDefaults(GraphDefaults defaults, BoundsRect bounds, LinkedChain<NodeLabel> items) {
        defaults.bounds = bounds;
        defaults.items = items;
        return defaults;
    }

    static {
        DEFAULT = withDefaults(new GraphDefaults(), new BoundsRect(0.0D, 0.0D, 30.0D, 30.0D), LinkedChain.getInstance());
    }

    public GraphDefaults() {
        this.bounds = new BoundsRect(0.0D, 0.0D, 30.0D, 30.0D);
        this.items = new LinkedChain();
    }
}
