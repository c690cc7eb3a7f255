/*
 * Proxy for a recursive edge bend in a partition grid column: the constructor binds the given edge
 * and sets its kind, and a routing style, SOURCE by default, can be read or replaced.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Edge;

import javax.annotation.Nonnull;

final class RecursiveEdgeRouter extends AbstractEdgeProxy {

  private PortLocation routingStyle=PortLocation.SOURCE;

  RecursiveEdgeRouter(Edge c, PartitionGrid.Column column) {
    super(null, column);
    this.setEdge(c);
    this.setKind(NodeType2.RECURSIVE_EDGE_BEND);
  }


  @Nonnull
  public final PortLocation getRoutingStyle() {
    return routingStyle;
  }

  public final void setRoutingStyle(@Nonnull PortLocation routingStyle) {
    this.routingStyle = routingStyle;
  }
}
