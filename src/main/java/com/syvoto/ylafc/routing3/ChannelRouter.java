/*
 * Declares a deprecated routing contract over a Graph: tests whether one node or a node pair can
 * be routed, preparation and routing passes over a GraphItemContext, offset application, port
 * ordering, and a reset.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;

import java.util.Comparator;

@Deprecated
@ApiMarker
public interface ChannelRouter {
  boolean isRoutable(Graph g, Node route);

  boolean isRoutableBetween(Graph g, Node first, Node second);

  void routeAllWith(Graph g, GraphItemContext graphCtx, boolean incremental);

  void applyOffsets(Graph g, int[] sourceOffsets, int[] targetOffsets);

  Comparator<Node> createOrdering(Graph g, NodeList<Node>[] ports, int[] portNeighborIndex, boolean reverseEdges);

  void prepareRouting(Graph g, GraphItemContext graphCtx, boolean incremental);

  void routeAll(Graph g, GraphItemContext graphCtx);

  void reset();
}
