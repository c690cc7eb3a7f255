package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;

/**
 * Routes an edge whose two nodes stand directly next to each other in one layer, as a node of
 * degree one that has been put beside the node it hangs on.
 */
interface SideRoutingStrategy {

  /** Routes the edge between its two neighbouring nodes. */
  void applyTo(@Nonnull Graph graph, @Nonnull Edge edge);
}
