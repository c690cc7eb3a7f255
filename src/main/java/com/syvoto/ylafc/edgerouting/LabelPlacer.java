package com.syvoto.ylafc.edgerouting;

/**
 * Creates the routing obstacle for a node.
 */
interface LabelPlacer {
  RouteObstacle createLayout(com.syvoto.ylafc.layout.graph.Node n, RoutingContext context);
}
