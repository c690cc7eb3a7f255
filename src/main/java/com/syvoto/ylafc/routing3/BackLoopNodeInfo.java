/*
 * Node information for a proxy on the source or target side of a back loop, anchored at an edge
 * and aimed at a target node, whose edge list can be created once from a single representative
 * edge.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

final class BackLoopNodeInfo extends NodeInfo {
  BackLoopNodeInfo(boolean sourceSide, Edge sourceEdge, Node target, PartitionGrid.Column preferredPosition) {
    super(null, preferredPosition);
    setKind(sourceSide ? NodeType2.SOURCE_BACK_LOOP_PROXY : NodeType2.TARGET_BACK_LOOP_PROXY);
    setAnchorEdge(sourceEdge);
    setTarget(target);
  }

  /**
   * Works only once: the list starts with the representative edge and index one, and any later
   * call throws.
   */
  final Node2<Edge> initEdgeList(Edge representative) {
    if (getEdgeList() == null) {
      setEdgeList(new NodeList<Edge>().addLink(representative));
      setIndex(1);
      return getEdgeList();
    }
    throw new UnsupportedOperationException();
  }
}
