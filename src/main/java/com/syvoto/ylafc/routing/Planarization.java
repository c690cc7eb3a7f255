package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;

/**
 * What the port constraint setup reads of a planarization: its graph, and per edge the ends at
 * which the edge has a port constraint.
 */
interface Planarization {
  Graph getGraph();

  /**
   * The ends of the edge that carry a port constraint: {@link Direction#SOURCE},
   * {@link Direction#TARGET}, both or neither.
   */
  Direction getState(Edge edge);
}
