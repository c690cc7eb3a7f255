/*
 * Holds the settings for one layout run and carries it out in reset. apply stores the host routing
 * graph and its graph, and step stores the iteration limit. reset then builds a LayoutSession from
 * these, feeds its routing graph into a LayoutPipeline with the step chosen by strategyType, and
 * binds the per-node results onto the stored graph. The node map that carries those results is
 * created on the routing graph and released after binding.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

class LayoutRunner implements Stepper {
    /**
     * Holds the same key object as LayoutDataKeys.kanCompactorBorder.
     */
    public static final NamedKey<Integer> DEFAULT_PRIORITY = LayoutDataKeys.kanCompactorBorder;
    protected com.syvoto.ylafc.routing.Graph host;
    protected Graph graph;
    private EdgeMerger placer;
    private short mode = 0;
    protected short strategyType = 0;
    /**
     * Defaults are depth 3 and 50 iterations, with no practical time limit since it starts at
     * Long.MAX_VALUE.
     */
    protected int depth = 3;
    protected int maxIterations = 50;
    private long timeLimit = Long.MAX_VALUE;
    private boolean fastMode;
    private Bend2 listener;
    private boolean debug;
    private boolean enabled;

    public final long getTimeLimit() {
        return this.timeLimit;
    }

    public final void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public final boolean isFastMode() {
        return this.fastMode;
    }

    public final void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public final Bend2 getListener() {
        return listener;
    }

    public final void setListener(Bend2 listener) {
        this.listener = listener;
    }

    @Override
    public final void apply(com.syvoto.ylafc.routing.Graph host) {
        graph = host.getGraph();
        this.host = host;
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Only records the limit, which takes effect in the next reset.
     */
    @Override
    public final void step(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public final short getMode() {
        return mode;
    }

    public final void setMode(short mode) {
        this.mode = mode;
    }

    public final void setStrategyType(short strategyType) {
        this.strategyType = strategyType;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final void setPlacer(EdgeMerger placer) {
        this.placer = placer;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses host, graph and maxIterations, so apply has to be called first, and step before it to
     * change the limit.
     */
    @Override
    public void reset() {
        LayoutSession layoutSession = new LayoutSession(host, mode, maxIterations, getListener());
        layoutSession.setFastMode(isFastMode());
        layoutSession.setDebug(isDebug());
        layoutSession.prepare();
        LayoutPipeline layoutPipeline = new LayoutPipeline();
        layoutPipeline.setStep(createStrategy());
        layoutPipeline.setGraph(layoutSession.getRoutingGraph());
        layoutPipeline.setTimeLimit(this.getTimeLimit());
        ValueMap2 nodeValues = layoutSession.getRoutingGraph().getGraph().createNodeMap(Point.class, new Point());
        NodeList nodes = layoutSession.getNodes();
        // Only a DefaultEdgeMerger receives the session's nodes; any other placer is handed to the
        // pipeline unchanged.
        if (this.placer instanceof DefaultEdgeMerger) {
            ((DefaultEdgeMerger)this.placer).setNodes(nodes);
        }
        layoutPipeline.setPlacer(placer);
        layoutPipeline.setDepth(depth);
        // The session's constraints (the ports of a side) hold their nodes exactly apart; where the
        // representation cannot keep them so, they are held at least apart instead.
        layoutPipeline.setCompactMode(true);
        layoutPipeline.setEnabled(this.isEnabled());
        // If setting the values fails with compact mode on, the call is retried once with it off.
        // A second failure propagates to the caller.
        try {
            layoutPipeline.setNodeValues(nodeValues);
        } catch (RuntimeException e) {
            layoutPipeline.setCompactMode(false);
            layoutPipeline.setNodeValues(nodeValues);
        }
        // bind receives the map, so releaseMap comes only after it.
        layoutSession.bind(nodeValues, this.graph);
        layoutSession.getRoutingGraph().getGraph().releaseMap(nodeValues);
    }

    /**
     * 0 gives a Compactor, 1 an EdgeBalancer and 2 a BendAssigner. Any other value gives null,
     * which reset then sets as the pipeline's step.
     */
    protected final LayoutStep createStrategy() {
        switch (strategyType) {
            case 0: {
                return new Compactor();
            }
            case 1: {
                return new EdgeBalancer();
            }
            case 2: {
                return new BendAssigner();
            }
        }
        return null;
    }

    /**
     * Starts with a DefaultEdgeMerger, so reset has a placer unless setPlacer replaces it.
     */
    public LayoutRunner() {
        this.placer = new DefaultEdgeMerger();
    }

}
