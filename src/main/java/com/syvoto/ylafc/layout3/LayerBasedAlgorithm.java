package com.syvoto.ylafc.layout3;

abstract class LayerBasedAlgorithm extends ProxyNodeLayouter {
    Layouter layouter;

    public LayerBasedAlgorithm(com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodes, com.syvoto.ylafc.graph.Graph graph, Layouter layouter,
                               boolean changed) {
        super(nodes, graph);
        this.layouter = layouter;
        // changed is inherited; it is assigned here after the super constructor has run.
        this.changed = changed;
    }

    public final Layouter getLayouter() {
        return this.layouter;
    }

    /**
     * Every subclass stage gets setComparator(true); subclasses cannot skip it through
     * createStage2.
     */
    @Override
    OrderingStage createStage() {
        LayoutStyleStage stage = this.createStage2();
        stage.setComparator(true);
        return stage;
    }

    protected abstract LayoutStyleStage createStage2();
}
