/*
 * Implements LabelPlacer by handing layout creation for a node straight to the routing context's
 * findLayout.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.graph.Node;

final class DefaultLayoutFactory implements LabelPlacer
{
  @Override
  public final RouteObstacle createLayout(Node node, RoutingContext context)
  {
    return context.findLayout(node);
  }
}
