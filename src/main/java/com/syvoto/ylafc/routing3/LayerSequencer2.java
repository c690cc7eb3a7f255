package com.syvoto.ylafc.routing3;

import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/**
 * Holds the edges whose ports are placed through it rather than on the edge itself. For such an
 * edge the port location that a segment router computes along a node side is kept here, per node
 * and side, and the edge's own end points are left as they are.
 */
final class LayerSequencer2 {
  @Nonnull
  private final HashSet<Edge> edges = new HashSet<Edge>();
  /** The placed port of each node, indexed by side (0 to 3, as {@link NodeSide#getSide()}). */
  @Nonnull
  private final HashMap<Node, Point[]> ports = new HashMap<Node, Point[]>();

  LayerSequencer2(@Nonnull Iterable<Edge> edges) {
    for (Edge edge : edges) {
      this.edges.add(edge);
    }
  }

  final boolean containsEdge(@Nullable Edge edge) {
    return edges.contains(edge);
  }

  /**
   * Keeps the location, relative to the node's center, as the port of the node at the given side.
   * A later port at the same side of the node replaces the earlier one.
   */
  final void placePort(@Nonnull Node node, int side, @Nonnull Point location) {
    ports.computeIfAbsent(node, n -> new Point[4])[side] = location;
  }
}
