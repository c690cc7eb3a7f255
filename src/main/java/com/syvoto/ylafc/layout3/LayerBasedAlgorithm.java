/*
 * Base for algorithms that keep a LayoutContext3 and a changed flag and obtain their ordering
 * stage from a subclass factory.
 */
package com.syvoto.ylafc.layout3;

abstract class LayerBasedAlgorithm extends ProxyNodeLayouter {
    LayoutContext3 layouter;

    public LayerBasedAlgorithm(com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodes, com.syvoto.ylafc.graph.Graph graph, LayoutContext3 layouter,
                               boolean changed) {
        super(nodes, graph);
        this.layouter = layouter;
        this.changed = changed;
    }

    public final LayoutContext3 getLayouter() {
        return this.layouter;
    }

    /**
     * Builds a fresh stage on every call, so a caller that needs one instance across calls must
     * keep the result.
     */
    @Override
    OrderingStage getRouter() {
        return createStage();
    }

    /**
     * Every subclass stage gets setComparator(true); subclasses cannot skip it through
     * createLayoutStyleStage.
     */
    OrderingStage createStage() {
        LayoutStyleStage stage = this.createLayoutStyleStage();
        stage.setComparator(true);
        return stage;
    }

    protected abstract LayoutStyleStage createLayoutStyleStage();
}
