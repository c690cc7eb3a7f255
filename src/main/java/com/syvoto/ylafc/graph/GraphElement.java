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

    /** The graph the element belongs to, or null when it was removed. */
    public Graph getGraph() {
        return graph;
    }

    /** The element this element was copied from, or null. */
    public abstract GraphElement original();

    /** The position of the element in the node or edge list of its graph. */
    public int getIndex() {
        return index;
    }
}
