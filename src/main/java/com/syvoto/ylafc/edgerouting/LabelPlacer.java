/*
 * Contract for building the route obstacle of a node.
 */
package com.syvoto.ylafc.edgerouting;

interface LabelPlacer {
  RouteObstacle createLayout(com.syvoto.ylafc.graph.Node n, RoutingContext context);
}
