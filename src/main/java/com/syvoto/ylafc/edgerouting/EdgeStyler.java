package com.syvoto.ylafc.edgerouting;

import javax.annotation.Nonnull;

/**
 * Determines style related properties of the edges connected at a node.
 *
 * @see DistributedStyler
 */
public interface EdgeStyler {
  /**
   * Applies this style to the edges connected at the given node.
   */
  void styleEdge(@Nonnull com.syvoto.ylafc.graph.Graph g, @Nonnull com.syvoto.ylafc.graph.Node v);
}
