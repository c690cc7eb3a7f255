package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;

import javax.annotation.Nonnull;

/**
 * Base of the routers that compute the box of a node from a placement of their own.
 */
public abstract class AbstractRouter implements Router {

  @Nonnull
  @Override
  public Rectangle route(@Nonnull Graph graph, @Nonnull Node node, @Nonnull Indexable<Node> obstacles) {
    return computePlacement(graph, node, obstacles);
  }

  /** Computes the box of the node; the nodes passed along are those of its group. */
  @Nonnull
  public abstract Rectangle computePlacement(Graph graph, Node node, Indexable<Node> nodes);
}
