package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;

/**
 * Interface to receive item context events.
 */
public interface ContextListener {
    /**
     * Called when a context has been created.
     * @param g the graph for which this event is triggered.
     * @param context the item context of the graph.
     */
    void onContextCreated(Graph g, GraphItemContext context);

    /**
     * Called when a context is about to be removed.
     * @param g the graph for which this event is triggered.
     * @param context the item context of the graph.
     */
    void onContextRemoved(Graph g, GraphItemContext context);
}
