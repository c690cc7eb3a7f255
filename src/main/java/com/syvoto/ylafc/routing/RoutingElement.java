package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * A stage that routes edges into an embedding ({@link Provider2#process}): it takes the edge
 * states and the prioritized edges, and gives the edges it added, the edges still pending and the
 * source and sink of its order.
 */
interface RoutingElement extends Provider2 {
  NodeList<Edge> getAddedEdges();

  TypedIterable<Edge> getPendingEdges();

  void setNodeState(EdgeSequencer state);

  void setPrioritized(ValueMap2<Edge, Boolean> prioritized);

  Node getSource();

  Node getSink();
}
