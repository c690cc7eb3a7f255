package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;

/**
 * A port of an edge that follows a group node: it takes over the port range and the group of the
 * node it belongs to. A marked port is a special one (fixed by a constraint).
 */
final class RouteInfo {
  private final Edge edge;
  boolean marked;
  private Interval port;
  private SegmentGroup group;

  RouteInfo(Edge edge, boolean marked) {
    this.edge = edge;
    this.marked = marked;
  }

  Edge getEdge() {
    return edge;
  }

  /**
   * The range that the port may use, or null while none is attached.
   */
  Interval getPort() {
    return port;
  }

  void attachPort(Interval port) {
    this.port = port;
  }

  SegmentGroup getGroup() {
    return group;
  }

  void applyProvider(SegmentGroup group) {
    this.group = group;
  }
}
