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
public final class NodeGrouping {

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
  public static Cache<Edge, NodeList<Edge>> groupEdges(@Nonnull Graph graph, boolean undirected) {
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

  /**
   * The groups of parallel edges (at least two edges between the same two nodes; with directed set
   * only edges of the same direction), each with its representative first. With a node given, only
   * the groups at that node.
   */
  @SuppressWarnings("unchecked")
  public static NodeList<Edge>[] groupMultiEdges(@Nonnull Graph graph, boolean directed, @Nullable Node node) {
    Cache<Edge, NodeList<Edge>> groups = groupEdges(graph, !directed);
    java.util.List<NodeList<Edge>> result = new java.util.ArrayList<>();
    java.util.Set<Edge> done = new java.util.HashSet<>();
    if (groups != null) {
      for (Edge edge : node != null ? node.getEdges() : graph.getEdges()) {
        NodeList<Edge> others = groups.get2(edge);
        if (others != null && others.size() > 0 && done.add(edge)) {
          NodeList<Edge> group = new NodeList<>();
          group.add(edge);
          for (Edge other : others) {
            group.add(other);
          }
          result.add(group);
        }
      }
    }
    return result.toArray(new NodeList[0]);
  }
}
