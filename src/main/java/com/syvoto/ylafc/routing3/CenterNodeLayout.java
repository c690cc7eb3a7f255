package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.util.NodeList;

/**
 * An edge proxy of kind {@link NodeType2#SAME_LAYER_CENTER_NODE}.
 */
final class CenterNodeLayout extends AbstractEdgeProxy {
  /**
   * Creates a new {@link com.syvoto.ylafc.routing3.CenterNodeLayout}.
   *
   * @param e    The edge.
   * @param containedLayoutWrapper The layout wrapper.
   */
  CenterNodeLayout(final com.syvoto.ylafc.graph.Edge e, final PartitionGrid.Column containedLayoutWrapper) {
    // Created without a preferred context; each instance gets its own empty pending list before
    // the edge is reserved.
    super(null, containedLayoutWrapper);
    this.pendingProxies = new NodeList<>();
    this.reserveProxy(e);
    this.setKind(NodeType2.SAME_LAYER_CENTER_NODE);
  }
}
