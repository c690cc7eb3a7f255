package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structural tests and traversals on a graph: trees, roots, components, connectivity and
 * orderings. A flag named {@code directed} makes the test follow edge directions; otherwise
 * edges are taken as undirected.
 */
public final class GraphUtil {

  private GraphUtil() {
  }

  /** Whether the graph is a tree (undirected), or a rooted tree with all edges pointing away from the root (directed). */
  public static boolean isTree(Graph graph, boolean directed) {
    int n = graph.nodeCount();
    if (n == 0) {
      return true;
    }
    if (graph.edgeCount() != n - 1) {
      return false;
    }
    if (!directed) {
      return isConnected(graph, false);
    }
    Node root = null;
    for (Node node : graph.getNodes()) {
      int in = node.inDegree();
      if (in == 0) {
        if (root != null) {
          return false;
        }
        root = node;
      } else if (in != 1) {
        return false;
      }
    }
    return root != null && reach(root, true).size() == n;
  }

  /** Same as {@link #isTree(Graph, boolean)}: the check a structure must pass to be laid out as tree. */
  public static boolean isValid(Graph graph, boolean directed) {
    return isTree(graph, directed);
  }

  /** Whether the graph is biconnected (taken as undirected; self-loops are ignored). */
  public static boolean validate(Graph graph, boolean directed) {
    int n = graph.nodeCount();
    if (n < 3) {
      return n < 2 || isConnected(graph, false);
    }
    if (!isConnected(graph, false)) {
      return false;
    }
    // a connected graph is biconnected when it has no articulation point
    Map<Node, Integer> dfsNum = new HashMap<>();
    Map<Node, Integer> low = new HashMap<>();
    Node root = graph.firstNode();
    int[] counter = {0};
    int rootChildren = 0;
    dfsNum.put(root, counter[0]);
    low.put(root, counter[0]++);
    for (Edge e : root.edges()) {
      Node child = e.opposite(root);
      if (child != root && !dfsNum.containsKey(child)) {
        rootChildren++;
        if (hasArticulation(child, e, dfsNum, low, counter)) {
          return false;
        }
      }
    }
    return rootChildren <= 1;
  }

  private static boolean hasArticulation(Node start, Edge startEdge, Map<Node, Integer> dfsNum,
      Map<Node, Integer> low, int[] counter) {
    // iterative dfs keeping the tree edge of each node
    ArrayDeque<Object[]> stack = new ArrayDeque<>();
    dfsNum.put(start, counter[0]);
    low.put(start, counter[0]++);
    stack.push(new Object[]{start, startEdge, edgesOf(start).iterator()});
    while (!stack.isEmpty()) {
      Object[] top = stack.peek();
      Node v = (Node) top[0];
      Edge treeEdge = (Edge) top[1];
      @SuppressWarnings("unchecked")
      java.util.Iterator<Edge> it = (java.util.Iterator<Edge>) top[2];
      if (it.hasNext()) {
        Edge e = it.next();
        if (e == treeEdge) {
          continue;
        }
        Node w = e.opposite(v);
        if (w == v) {
          continue;
        }
        if (!dfsNum.containsKey(w)) {
          dfsNum.put(w, counter[0]);
          low.put(w, counter[0]++);
          stack.push(new Object[]{w, e, edgesOf(w).iterator()});
        } else {
          low.put(v, Math.min(low.get(v), dfsNum.get(w)));
        }
      } else {
        stack.pop();
        if (!stack.isEmpty()) {
          Node parent = (Node) stack.peek()[0];
          low.put(parent, Math.min(low.get(parent), low.get(v)));
          if (low.get(v) >= dfsNum.get(parent)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static List<Edge> edgesOf(Node node) {
    List<Edge> list = new ArrayList<>();
    for (Edge e : node.edges()) {
      list.add(e);
    }
    return list;
  }

  /**
   * Whether the graph is connected. Undirected: one component. Directed: strongly connected,
   * every node reaches every other node along the edge directions.
   */
  public static boolean isConnected(Graph graph, boolean directed) {
    int n = graph.nodeCount();
    if (n <= 1) {
      return true;
    }
    Node first = graph.firstNode();
    if (!directed) {
      return reach(first, false).size() == n;
    }
    if (reach(first, true).size() != n) {
      return false;
    }
    // every node must reach the first node as well
    Set<Node> seen = new HashSet<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    seen.add(first);
    queue.add(first);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (Edge e : v.inEdges()) {
        Node w = e.source();
        if (seen.add(w)) {
          queue.add(w);
        }
      }
    }
    return seen.size() == n;
  }

  /** Whether the graph has no edges besides self-loops (and {@code countSelfLoops} is unset) or at most one node. */
  public static boolean isTrivial(Graph graph, boolean countSelfLoops) {
    if (graph.nodeCount() <= 1) {
      return true;
    }
    for (Edge e : graph.getEdges()) {
      if (countSelfLoops || !e.isSelfLoop()) {
        return false;
      }
    }
    return true;
  }

  /** Nodes reached from the start node, in breadth-first order. */
  private static NodeList<Node> reach(Node start, boolean directed) {
    NodeList<Node> order = new NodeList<>();
    Set<Node> seen = new HashSet<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    seen.add(start);
    queue.add(start);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      order.add(v);
      for (Edge e : directed ? v.outEdges() : v.edges()) {
        Node w = e.opposite(v);
        if (seen.add(w)) {
          queue.add(w);
        }
      }
    }
    return order;
  }

  /**
   * The components of the graph: connected components (undirected) or strongly connected
   * components (directed). Each holds its nodes in traversal order.
   */
  @SuppressWarnings("unchecked")
  public static NodeList<Node>[] components(Graph graph, boolean directed) {
    List<NodeList<Node>> result = directed ? strongComponents(graph) : weakComponents(graph);
    return result.toArray(new NodeList[result.size()]);
  }

  /**
   * The trees hanging off the graph: leaves (nodes with one edge; directed: the target of it) are
   * peeled off, and so is each node whose edges but one lead to peeled children (directed: that one
   * edge enters it), into the node at the other end of that edge. Each group holds a node that was
   * not peeled, first, and the nodes peeled into it. A component that is a tree ends as one group.
   */
  @SuppressWarnings("unchecked")
  public static NodeList<Node>[] findSubtrees(Graph graph, boolean directed) {
    Map<Node, NodeList<Node>> below = new HashMap<>();
    Map<Node, Integer> children = new HashMap<>();
    Set<Node> peeled = new HashSet<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    for (Node node : graph.getNodes()) {
      if (node.degree() == 1 && (!directed || node.inDegree() == 1)) {
        queue.add(node);
      }
    }
    while (!queue.isEmpty()) {
      Node node = queue.poll();
      Edge up = null;
      for (Edge e : directed ? node.inEdges() : node.edges()) {
        if (!peeled.contains(e.opposite(node))) {
          up = e;
          break;
        }
      }
      // all neighbours were peeled into this node: it heads a whole tree
      if (up == null || up.isSelfLoop()) {
        continue;
      }
      peeled.add(node);
      Node parent = up.opposite(node);
      NodeList<Node> group = below.computeIfAbsent(parent, k -> new NodeList<>());
      group.add(node);
      NodeList<Node> own = below.remove(node);
      if (own != null) {
        group.splice(own);
      }
      int count = children.merge(parent, 1, Integer::sum);
      if (count == parent.degree() - 1 && (!directed || parent.inDegree() == 1)) {
        queue.add(parent);
      }
    }
    List<NodeList<Node>> result = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      NodeList<Node> group = below.get(node);
      if (group != null && !peeled.contains(node)) {
        group.addFirst(node);
        result.add(group);
      }
    }
    return result.toArray(new NodeList[result.size()]);
  }

  private static List<NodeList<Node>> weakComponents(Graph graph) {
    List<NodeList<Node>> result = new ArrayList<>();
    Set<Node> seen = new HashSet<>();
    for (Node node : graph.getNodes()) {
      if (!seen.contains(node)) {
        NodeList<Node> component = reach(node, false);
        for (Node member : component) {
          seen.add(member);
        }
        result.add(component);
      }
    }
    return result;
  }

  private static List<NodeList<Node>> strongComponents(Graph graph) {
    // Tarjan's algorithm, iterative
    List<NodeList<Node>> result = new ArrayList<>();
    Map<Node, Integer> index = new HashMap<>();
    Map<Node, Integer> low = new HashMap<>();
    Set<Node> onStack = new HashSet<>();
    ArrayDeque<Node> sccStack = new ArrayDeque<>();
    int counter = 0;
    for (Node start : graph.getNodes()) {
      if (index.containsKey(start)) {
        continue;
      }
      ArrayDeque<Object[]> stack = new ArrayDeque<>();
      index.put(start, counter);
      low.put(start, counter++);
      sccStack.push(start);
      onStack.add(start);
      stack.push(new Object[]{start, successorsOf(start).iterator()});
      while (!stack.isEmpty()) {
        Object[] top = stack.peek();
        Node v = (Node) top[0];
        @SuppressWarnings("unchecked")
        java.util.Iterator<Node> it = (java.util.Iterator<Node>) top[1];
        if (it.hasNext()) {
          Node w = it.next();
          if (!index.containsKey(w)) {
            index.put(w, counter);
            low.put(w, counter++);
            sccStack.push(w);
            onStack.add(w);
            stack.push(new Object[]{w, successorsOf(w).iterator()});
          } else if (onStack.contains(w)) {
            low.put(v, Math.min(low.get(v), index.get(w)));
          }
        } else {
          stack.pop();
          if (!stack.isEmpty()) {
            Node parent = (Node) stack.peek()[0];
            low.put(parent, Math.min(low.get(parent), low.get(v)));
          }
          if (low.get(v).intValue() == index.get(v).intValue()) {
            NodeList<Node> component = new NodeList<>();
            Node w;
            do {
              w = sccStack.pop();
              onStack.remove(w);
              component.addFirst(w);
            } while (w != v);
            result.add(component);
          }
        }
      }
    }
    return result;
  }

  private static List<Node> successorsOf(Node node) {
    List<Node> list = new ArrayList<>();
    for (Edge e : node.outEdges()) {
      list.add(e.target());
    }
    return list;
  }

  /**
   * The root of the graph: the only node without incoming edges when there is one; otherwise the
   * node with the fewest incoming edges (ties: the first such node). Null for an empty graph.
   */
  public static Node findRoot(Graph graph) {
    Node best = null;
    for (Node node : graph.getNodes()) {
      if (best == null || node.inDegree() < best.inDegree()) {
        best = node;
      }
    }
    return best;
  }

  /** Same as {@link #findRoot(Graph)}. */
  public static Node findRootNode(Graph graph) {
    return findRoot(graph);
  }

  /** Reverses edges so that every edge of the spanning tree of root's component points away from root. */
  public static void rootAt(Graph graph, Node root) {
    if (root == null) {
      return;
    }
    Set<Node> seen = new HashSet<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    seen.add(root);
    queue.add(root);
    List<Edge> toReverse = new ArrayList<>();
    Set<Edge> visited = new HashSet<>();
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (Edge e : v.edges()) {
        if (!visited.add(e)) {
          continue;
        }
        Node w = e.opposite(v);
        if (seen.add(w)) {
          if (e.target() != w) {
            toReverse.add(e);
          }
          queue.add(w);
        }
      }
    }
    for (Edge e : toReverse) {
      graph.reverseEdge(e);
    }
  }

  /** The edges of the graph reached from root, in depth-first (preorder) discovery order; each edge once. */
  public static NodeList<Edge> getEdgesInOrder(Graph graph, Node root) {
    NodeList<Edge> result = new NodeList<>();
    if (root == null) {
      return result;
    }
    Set<Node> seen = new HashSet<>();
    Set<Edge> used = new HashSet<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      Node v = stack.pop();
      if (!seen.add(v)) {
        continue;
      }
      List<Node> next = new ArrayList<>();
      for (Edge e : v.edges()) {
        Node w = e.opposite(v);
        if (!seen.contains(w) && used.add(e)) {
          result.add(e);
          next.add(w);
        }
      }
      for (int i = next.size() - 1; i >= 0; i--) {
        stack.push(next.get(i));
      }
    }
    return result;
  }

  /** Same as {@link #getEdgesInOrder(Graph, Node)}. */
  public static NodeList<Edge> collectEdges(Graph graph, Node root) {
    return getEdgesInOrder(graph, root);
  }

  /** Appends the neighbours of node that the list does not yet hold. */
  public static void collectInto(Node node, NodeList<Node> nodes) {
    for (Edge e : node.edges()) {
      Node w = e.opposite(node);
      if (!nodes.contains(w)) {
        nodes.add(w);
      }
    }
  }

  /**
   * The nodes in topological order (sources first). Nodes on cycles follow in the order in which
   * they are met. When directed is unset the nodes come in breadth-first order, component after
   * component.
   */
  public static NodeList<Node> orderedNodes(Graph graph, boolean directed) {
    NodeList<Node> result = new NodeList<>();
    if (!directed) {
      for (NodeList<Node> component : weakComponents(graph)) {
        result.splice(component);
      }
      return result;
    }
    Map<Node, Integer> remaining = new HashMap<>();
    ArrayDeque<Node> ready = new ArrayDeque<>();
    for (Node node : graph.getNodes()) {
      int in = 0;
      for (Edge e : node.inEdges()) {
        if (!e.isSelfLoop()) {
          in++;
        }
      }
      remaining.put(node, in);
      if (in == 0) {
        ready.add(node);
      }
    }
    Set<Node> done = new HashSet<>();
    List<Node> byIndex = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      byIndex.add(node);
    }
    int next = 0;
    while (done.size() < byIndex.size()) {
      if (ready.isEmpty()) {
        // break a cycle at the first node not yet placed
        while (done.contains(byIndex.get(next))) {
          next++;
        }
        ready.add(byIndex.get(next));
      }
      Node v = ready.poll();
      if (!done.add(v)) {
        continue;
      }
      result.add(v);
      for (Edge e : v.outEdges()) {
        Node w = e.target();
        if (w != v && !done.contains(w)) {
          int left = remaining.get(w) - 1;
          remaining.put(w, left);
          if (left == 0) {
            ready.add(w);
          }
        }
      }
    }
    return result;
  }

  /** Stores for each node its position in {@link #orderedNodes(Graph, boolean) topological order}. */
  public static void assignIndices(Graph graph, ValueMap2<Node, Integer> orders) {
    int i = 0;
    for (Node node : orderedNodes(graph, true)) {
      orders.put2(node, i++);
    }
  }

  /** The edges of a spanning forest (one spanning tree per component, edges taken as undirected), in graph order. */
  public static NodeList<Edge> spanningTree(Graph graph) {
    return new NodeList<Edge>(minimumSpanningTree(graph, null));
  }

  /**
   * The edges of a spanning forest of least total weight (Kruskal; edges taken as undirected,
   * self-loops never taken). Without weights every edge weighs the same, so the edges are taken in
   * graph order.
   */
  public static ArrayList<Edge> minimumSpanningTree(Graph graph, ValueMap2<Edge, Double> weights) {
    List<Edge> edges = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      edges.add(e);
    }
    if (weights != null) {
      Map<Edge, Double> w = new HashMap<>();
      for (Edge e : edges) {
        Double d = weights.get2(e);
        w.put(e, d != null ? d : 0d);
      }
      // a stable sort keeps graph order among edges of equal weight
      edges.sort((a, b) -> Double.compare(w.get(a), w.get(b)));
    }
    Map<Node, Node> parent = new HashMap<>();
    ArrayList<Edge> result = new ArrayList<>();
    for (Edge e : edges) {
      Node a = findSet(parent, e.source());
      Node b = findSet(parent, e.target());
      if (a != b) {
        parent.put(a, b);
        result.add(e);
      }
    }
    return result;
  }

  private static Node findSet(Map<Node, Node> parent, Node node) {
    Node root = node;
    while (parent.containsKey(root)) {
      root = parent.get(root);
    }
    while (node != root) {
      Node next = parent.get(node);
      parent.put(node, root);
      node = next;
    }
    return root;
  }
}
