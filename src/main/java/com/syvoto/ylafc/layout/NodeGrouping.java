package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups parallel edges.
 */
final class NodeGrouping {

  private NodeGrouping() {
  }

  /**
   * Groups the edges that connect the same two nodes. The first such edge in graph order stands for
   * its group and maps to the list of the other edges of the group; every other edge maps to null.
   * With undirected set, edges in both directions between two nodes form one group; otherwise only
   * edges of the same direction do. Self-loops are grouped per node. Returns null when the graph has
   * no parallel edges.
   */
  @Nullable
  static Cache<Edge, NodeList<Edge>> groupEdges(@Nonnull Graph graph, boolean undirected) {
    Map<Node, Map<Node, Edge>> first = new HashMap<>();
    Cache<Edge, NodeList<Edge>> groups = null;
    for (Edge edge : graph.getEdges()) {
      Node a = edge.source();
      Node b = edge.target();
      if (undirected && a.index() > b.index()) {
        Node t = a;
        a = b;
        b = t;
      }
      Map<Node, Edge> byTarget = first.computeIfAbsent(a, k -> new HashMap<>());
      Edge representative = byTarget.get(b);
      if (representative == null) {
        byTarget.put(b, edge);
        continue;
      }
      if (groups == null) {
        groups = ValueMaps.forEdges((Class) NodeList.class, (NodeList<Edge>) null);
      }
      NodeList<Edge> members = groups.get2(representative);
      if (members == null) {
        members = new NodeList<>();
        groups.put2(representative, members);
      }
      members.add(edge);
    }
    return groups;
  }
}
