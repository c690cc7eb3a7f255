package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/**
 * Node information that keeps a list of pending edge proxies.
 */
abstract class AbstractEdgeProxy extends NodeInfo {
  NodeList<Edge> pendingProxies;

  AbstractEdgeProxy(Axis axis, PartitionGrid.Column item) {
    super(axis, item);
  }

  /**
   * Adds the edge to the pending proxies, creating the list if needed, and updates the index.
   */
  final Node2<Edge> reserveProxy(Edge edge) {
    // The list is created lazily and is null whenever no proxies are pending.
    pendingProxies = pendingProxies != null
                     ? pendingProxies
                     : new NodeList<>();
    setIndex(getIndex() + 1);
    final Node2<Edge> node = pendingProxies.add(edge);
    // After the add, the index is set to the number of pending proxies.
    setIndex(pendingProxies.getCount());
    return node;
  }

  /**
   * Removes the entry from the pending proxies; the list is dropped once it is empty.
   */
  final void releaseProxy(Node2<Edge> node) {
    // Releasing while no list exists does nothing; an emptied list is set back to null so
    // reserveProxy creates a new one.
    if (pendingProxies != null) {
      pendingProxies.remove(node);
      setIndex(pendingProxies.size);
      setIndex(pendingProxies.getCount());
      if (pendingProxies.size == 0) {
        pendingProxies = null;
      }
    }
  }

  static AbstractEdgeProxy createProxy(
          PartitionGrid.Column entry, Node anchor, Layer edge, Edge proxyKey)
  {
    CenterNodeLayout r = new CenterNodeLayout(proxyKey, entry);
    r.setKind(NodeType2.PROXY_FOR_EDGE_AT_GROUP);
    r.setTarget(anchor);
    r.setNode(anchor);
    r.setSlot(edge);
    return r;
  }

}
