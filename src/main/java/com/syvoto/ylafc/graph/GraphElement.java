package com.syvoto.ylafc.graph;

public abstract class GraphElement extends ChainNode {
    public static boolean enabled;
    Graph graph;
    int index;
    Object[] data;

    /**
     * The data slots are fixed at capacity when the element is created.
     */
    GraphElement(Graph graph, int capacity) {
        this.graph = graph;
        this.data = new Object[capacity];
    }
}
