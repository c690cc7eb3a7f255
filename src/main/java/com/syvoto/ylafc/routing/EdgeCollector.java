package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Collects the edges of a grouped graph that need no chain through group nodes: self-loops, and
 * edges whose two ends lie directly in the same group (or both on the top level) when neither end
 * is a group with members of its own.
 */
final class EdgeCollector {
  private EdgeCollector() {
  }

  static NodeList<Edge> collect(Graph graph, Bundles tree) {
    NodeList<Edge> result = new NodeList<Edge>();
    for (Edge edge : graph.getEdges()) {
      if (edge.isSelfLoop()) {
        result.add(edge);
        continue;
      }
      DataNode source = tree.getDataNode(edge.source());
      DataNode target = tree.getDataNode(edge.target());
      if (source == null || target == null) {
        continue;
      }
      if (source.getParent() == target.getParent() && !hasMembers(source) && !hasMembers(target)) {
        result.add(edge);
      }
    }
    return result;
  }

  /** Whether the tree node stands for a group node with members. */
  static boolean hasMembers(DataNode node) {
    return !node.isLeaf();
  }

  /** Whether the graph node is a group node with members in the tree. */
  static boolean hasMembers(Bundles tree, Node node) {
    DataNode data = tree.getDataNode(node);
    return data != null && hasMembers(data);
  }
}
