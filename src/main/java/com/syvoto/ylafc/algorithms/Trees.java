package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tree algorithms of the graph facade (graph2.GraphUtils). A rooted tree has its edges pointing
 * away from the root; undirected variants take the edges in either direction.
 */
public final class Trees {

  private Trees() {
  }

  /**
   * For each group of tree nodes, the edges that join two nodes of the group. Without groups, the
   * trees hanging off the graph (GraphUtil.findSubtrees, undirected) are used.
   */
  @Nonnull
  @SuppressWarnings("unchecked")
  public static NodeList<Edge>[] treeEdges(@Nonnull Graph graph, @Nullable Iterable[] treeNodes) {
    Iterable[] groups = treeNodes != null ? treeNodes : GraphUtil.findSubtrees(graph, false);
    int[] groupOf = new int[graph.nodeCount()];
    java.util.Arrays.fill(groupOf, -1);
    for (int i = 0; i < groups.length; i++) {
      for (Object node : groups[i]) {
        groupOf[((Node) node).index()] = i;
      }
    }
    NodeList<Edge>[] result = new NodeList[groups.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = new NodeList<>();
    }
    for (Edge e : graph.edges()) {
      int g = groupOf[e.source().index()];
      if (g >= 0 && g == groupOf[e.target().index()]) {
        result[g].add(e);
      }
    }
    return result;
  }

  /** Whether the graph is a rooted tree in which no node has more than n children. */
  public static boolean isNaryTree(@Nonnull Graph graph, int n) {
    if (!GraphUtil.isTree(graph, true)) {
      return false;
    }
    for (Node node : graph.nodes()) {
      if (node.outDegree() > n) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether every connected component is a tree: undirected, the graph has no cycle; directed, in
   * addition no node has more than one incoming edge.
   */
  public static boolean isForest(@Nonnull Graph graph, boolean directed) {
    for (Edge e : graph.edges()) {
      if (e.isSelfLoop()) {
        return false;
      }
    }
    if (directed) {
      for (Node node : graph.nodes()) {
        if (node.inDegree() > 1) {
          return false;
        }
      }
    }
    // A forest has exactly n - c edges for c components.
    int components = com.syvoto.ylafc.layout.BiconnectedComponents.nodeComponents(graph, null).length;
    return graph.edgeCount() == graph.nodeCount() - components;
  }

  /** The leaves: nodes without outgoing edges (directed) or with at most one edge (undirected). */
  @Nonnull
  public static NodeList<Node> leafNodes(@Nonnull Graph graph, boolean directed) {
    NodeList<Node> result = new NodeList<>();
    for (Node node : graph.nodes()) {
      if (directed ? node.outDegree() == 0 : node.degree() <= 1) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * The center of the tree: leaves are peeled off round by round (edges taken as undirected), and
   * a node of the last round is returned. Null for an empty graph.
   */
  public static Node centerRoot(@Nonnull Graph graph) {
    int[] degree = new int[graph.nodeCount()];
    List<Node> round = new ArrayList<>();
    for (Node node : graph.nodes()) {
      degree[node.index()] = node.degree();
      if (degree[node.index()] <= 1) {
        round.add(node);
      }
    }
    int remaining = graph.nodeCount();
    while (remaining > round.size() && !round.isEmpty()) {
      remaining -= round.size();
      List<Node> next = new ArrayList<>();
      for (Node leaf : round) {
        degree[leaf.index()] = 0;
        for (Edge e : leaf.edges()) {
          Node other = e.opposite(leaf);
          if (degree[other.index()] > 0 && --degree[other.index()] == 1) {
            next.add(other);
          }
        }
      }
      round = next;
    }
    return round.isEmpty() ? (graph.isEmpty() ? null : graph.nodes().iterator().next()) : round.get(0);
  }

  /**
   * The weighted center (centroid) of the tree: the node whose removal leaves the lightest
   * heaviest part. Edges are taken as undirected; without weights every node weighs 1.
   */
  public static Node weightedCenterNode(@Nonnull Graph graph, @Nullable ValueMap2<Node, Integer> nodeWeights) {
    if (graph.isEmpty()) {
      return null;
    }
    Node start = graph.nodes().iterator().next();
    int n = graph.nodeCount();
    Node[] order = new Node[n];
    Node[] parent = new Node[n];
    boolean[] seen = new boolean[n];
    int count = 0;
    ArrayDeque<Node> queue = new ArrayDeque<>();
    queue.add(start);
    seen[start.index()] = true;
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      order[count++] = v;
      for (Edge e : v.edges()) {
        Node w = e.opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          parent[w.index()] = v;
          queue.add(w);
        }
      }
    }
    long[] below = new long[n];
    long total = 0;
    for (int i = 0; i < count; i++) {
      total += weight(nodeWeights, order[i]);
    }
    // children before parents
    for (int i = count - 1; i >= 0; i--) {
      Node v = order[i];
      below[v.index()] += weight(nodeWeights, v);
      if (parent[v.index()] != null) {
        below[parent[v.index()].index()] += below[v.index()];
      }
    }
    Node best = null;
    long bestPart = Long.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      Node v = order[i];
      long heaviest = total - below[v.index()];
      for (Edge e : v.edges()) {
        Node w = e.opposite(v);
        if (parent[w.index()] == v && w != v) {
          heaviest = Math.max(heaviest, below[w.index()]);
        }
      }
      if (heaviest < bestPart) {
        bestPart = heaviest;
        best = v;
      }
    }
    return best;
  }

  private static long weight(ValueMap2<Node, Integer> nodeWeights, Node node) {
    if (nodeWeights == null) {
      return 1;
    }
    Integer w = nodeWeights.get2(node);
    return w != null ? w : 0;
  }

  /**
   * Reverses edges so that the tree points away from root, and returns the reversed edges.
   * Without a root the center of the tree is used.
   */
  @Nonnull
  public static NodeList<Edge> directTree(@Nonnull Graph graph, @Nullable Node root) {
    NodeList<Edge> reversed = new NodeList<>();
    Node start = root != null ? root : centerRoot(graph);
    if (start == null) {
      return reversed;
    }
    boolean[] seen = new boolean[graph.nodeCount()];
    boolean[] used = new boolean[graph.edgeCount()];
    ArrayDeque<Node> queue = new ArrayDeque<>();
    seen[start.index()] = true;
    queue.add(start);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (Edge e : v.edges()) {
        if (used[e.index()]) {
          continue;
        }
        used[e.index()] = true;
        Node w = e.opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          if (e.target() != w) {
            reversed.add(e);
          }
          queue.add(w);
        }
      }
    }
    for (Edge e : reversed) {
      graph.reverseEdge(e);
    }
    return reversed;
  }

  /** Adds root and all nodes below it (along outgoing edges) to result, root first. */
  public static void subtree(@Nonnull Node root, @Nonnull List<Node> result) {
    ArrayDeque<Node> stack = new ArrayDeque<>();
    java.util.Set<Node> seen = new java.util.HashSet<>();
    stack.push(root);
    seen.add(root);
    while (!stack.isEmpty()) {
      Node v = stack.pop();
      result.add(v);
      for (Edge e : v.outEdges()) {
        Node w = e.target();
        if (seen.add(w)) {
          stack.push(w);
        }
      }
    }
  }

  /**
   * The deepest node that is an ancestor of (or equal to) all given nodes in the tree rooted at
   * root. rootedDown: edges point away from the root; otherwise towards it. Null without nodes.
   */
  @Nullable
  public static Node nearestCommonAncestor(@Nonnull Graph graph, @Nonnull Node root, boolean rootedDown,
                                           @Nonnull Iterable<Node> nodes) {
    Node result = null;
    for (Node node : nodes) {
      if (result == null) {
        result = node;
        continue;
      }
      java.util.Set<Node> ancestors = new java.util.HashSet<>();
      for (Node v = result; v != null; v = parentOf(v, root, rootedDown)) {
        ancestors.add(v);
      }
      Node v = node;
      while (v != null && !ancestors.contains(v)) {
        v = parentOf(v, root, rootedDown);
      }
      result = v != null ? v : root;
    }
    return result;
  }

  private static Node parentOf(Node node, Node root, boolean rootedDown) {
    if (node == root) {
      return null;
    }
    for (Edge e : rootedDown ? node.inEdges() : node.outEdges()) {
      return e.opposite(node);
    }
    return null;
  }

  /** Stores the depth of every node below a root (a node without incoming edges); roots have 0. */
  public static void nodeDepths(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> depths) {
    breadthFirstFromRoots(graph, depths);
  }

  /** Stores for every node the number of nodes below it in the tree (along outgoing edges). */
  public static void descendantCounts(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> counts) {
    List<Node> order = breadthFirstFromRoots(graph, null);
    int[] below = new int[graph.nodeCount()];
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = order.get(i);
      for (Edge e : v.outEdges()) {
        if (e.target() != v) {
          below[v.index()] += below[e.target().index()] + 1;
        }
      }
      counts.put2(v, below[v.index()]);
    }
  }

  /**
   * The nodes reached from the roots (nodes without incoming edges) along outgoing edges, in
   * breadth-first order; where depths is given it gets the depth of every node reached (roots 0).
   */
  private static List<Node> breadthFirstFromRoots(@Nonnull Graph graph, @Nullable ValueMap2<Node, Integer> depths) {
    List<Node> order = new ArrayList<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    for (Node node : graph.nodes()) {
      if (node.inDegree() == 0) {
        if (depths != null) {
          depths.put2(node, 0);
        }
        queue.add(node);
      }
    }
    boolean[] seen = new boolean[graph.nodeCount()];
    for (Node root : queue) {
      seen[root.index()] = true;
    }
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      order.add(v);
      int depth = depths != null ? depths.get2(v) : 0;
      for (Edge e : v.outEdges()) {
        if (!seen[e.target().index()]) {
          seen[e.target().index()] = true;
          if (depths != null) {
            depths.put2(e.target(), depth + 1);
          }
          queue.add(e.target());
        }
      }
    }
    return order;
  }
}
