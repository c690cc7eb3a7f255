package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;

import javax.annotation.Nonnull;

/**
 * Callback that computes a rectangle for a node of a graph.
 */
public interface Router {

    /**
     * Computes a rectangle for the given node.
     * @param graph The graph under layout.
     * @param node The node to compute the rectangle for.
     * @param obstacles The nodes passed along with the node.
     * @return The computed rectangle.
     */
    @Nonnull
    Rectangle route(@Nonnull Graph graph,
                                 @Nonnull Node node,
                                 @Nonnull Indexable<Node> obstacles);

    /** Same as {@link #route(Graph, Node, Indexable)} for the given nodes. */
    @Nonnull
    default Rectangle computeBounds(@Nonnull Graph graph, @Nonnull Node node, @Nonnull Iterable<Node> nodes) {
        return route(graph, node, Indexable.of(nodes));
    }
}
