package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Side;

/** Joins darts in the cyclic order around a node. */
final class Direction2 {
  private Direction2() {
  }

  /**
   * Moves the dart, which leaves the node, directly after (or, with after false, directly before)
   * the reference dart, which leaves the node too, in the cyclic order around the node. Darts that
   * do not both leave the node are left where they are.
   */
  static void connect(Node node, Edge edge, Edge reference, boolean after) {
    if (edge == null || reference == null || edge == reference || edge.source() != node || reference.source() != node) {
      return;
    }
    node.getGraph().changeEdge(edge, node, edge.target(), reference, after ? Side.AFTER : Side.BEFORE, null, Side.AFTER);
  }
}
