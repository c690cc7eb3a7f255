package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/**
 * The edges that connect a {@link NodeGroup} with the rest of the graph, each held by a proxy.
 */
final class EdgeProxies {

  private EdgeProxies() {
  }

  /**
   * Stands for one edge of a node group. The end nodes are read from the edge when asked, so they
   * follow its reconnections.
   */
  static final class EdgeProxy {
    private final Edge edge;

    EdgeProxy(@Nonnull Edge edge) {
      this.edge = edge;
    }

    @Nonnull
    Edge getEdge() {
      return edge;
    }

    @Nonnull
    Node getSourceNode() {
      return edge.getSource();
    }

    @Nonnull
    Node getTargetNode() {
      return edge.getTarget();
    }
  }
}
