package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The group-wise subgraph algorithm ({@link SubgraphLayouter#MODE_SUBGRAPH}): a spanning forest
 * that joins the members of the deepest groups first. The edges are taken by the depth of the
 * group that holds both their ends (deepest first, the fixed edges of the grouping before all
 * others); an edge that would close a cycle leaves the graph and becomes a subgraph edge. The
 * trees are joined by marked edges, so that the embedding is connected, and the cyclic order
 * around each node is the order of its edges in the graph (any order of a forest is planar).
 */
final class CycleRemovalStage implements SequenceSource {
  private final NodeList<Edge> edges = new NodeList<Edge>();
  private final NodeList<Edge> subgraphEdges = new NodeList<Edge>();

  @Override
  public final void initialize(EmbeddingModel model) {
    edges.clear();
    subgraphEdges.clear();
    Graph graph = model.getGraph();
    Bundles tree = model.getContext();
    Map<Node, Node> parent = new HashMap<Node, Node>();
    List<Edge> candidates = new ArrayList<Edge>();
    for (Edge edge : graph.getEdges()) {
      if (!edge.isSelfLoop()) {
        candidates.add(edge);
      }
    }
    candidates.sort(Comparator.comparingInt((Edge e) -> model.isFixed(e) ? 0 : 1)
        .thenComparingInt(e -> -commonDepth(tree, e)));
    for (Edge edge : candidates) {
      Node a = find(parent, edge.source());
      Node b = find(parent, edge.target());
      if (a == b) {
        subgraphEdges.add(edge);
      } else {
        parent.put(a, b);
        edges.add(edge);
      }
    }
    for (Edge edge : subgraphEdges) {
      graph.removeEdge(edge);
    }
    Node previousRoot = null;
    for (Node node : graph.getNodeArray()) {
      Node root = find(parent, node);
      if (root == node) {
        if (previousRoot != null) {
          Edge join = graph.createEdge(previousRoot, node);
          model.setMarked(join, true);
          edges.add(join);
        }
        previousRoot = node;
      }
    }
    for (Node node : graph.getNodeArray()) {
      NodeList<Edge> around = new NodeList<Edge>();
      for (Edge edge : node.edges()) {
        if (!edge.isSelfLoop()) {
          around.add(edge);
        }
      }
      model.setNodeEdges(node, around);
    }
  }

  /** The depth of the deepest group that holds both ends of the edge. */
  private static int commonDepth(Bundles tree, Edge edge) {
    DataNode source = tree.getDataNode(edge.source());
    DataNode target = tree.getDataNode(edge.target());
    DefaultTreeNode lca = TreeAlgorithms.lowestCommonAncestor(source, target);
    return lca != null ? lca.getDepth() : 0;
  }

  private static Node find(Map<Node, Node> parent, Node node) {
    Node root = node;
    while (parent.containsKey(root)) {
      root = parent.get(root);
    }
    Node current = node;
    while (parent.containsKey(current)) {
      Node next = parent.get(current);
      if (next != root) {
        parent.put(current, root);
      }
      current = next;
    }
    return root;
  }

  @Override
  public final NodeList<Edge> getEdges() {
    return edges;
  }

  @Override
  public final NodeList<Edge> getSubgraphEdges() {
    return subgraphEdges;
  }
}
