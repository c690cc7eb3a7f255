package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the tree substructure stages: the nodes of a local tree are replaced by a proxy node and
 * laid out by the step that {@link #newStep()} creates, around the anchor node where the tree hangs
 * on the rest of the graph.
 */
abstract class PlacementStageBase extends ProxyNodeLayouter {

  /** Free space between neighbouring subtrees. */
  final double minGapHorizontal;
  /** Distance between a node and its children. */
  final double minGapVertical;
  /**
   * Whether the children of a node keep the order of the stage's comparator; otherwise they keep
   * the order of their current coordinates.
   */
  final boolean inSwimlane;

  PlacementStageBase(NodeList<Node> nodes, Graph graph, double minGapHorizontal, double minGapVertical,
      boolean inSwimlane) {
    super(nodes, graph);
    this.minGapHorizontal = minGapHorizontal;
    this.minGapVertical = minGapVertical;
    this.inSwimlane = inSwimlane;
    // A tree needs at least one edge.
    this.active = nodes.size() > 1;
  }

  /** Creates the step that lays out the copy of the tree. */
  abstract OrderingStage newStep();

  @Override
  OrderingStage getRouter() {
    OrderingStage step = newStep();
    if (inSwimlane) {
      step.setComparator(OrderingStage.createComparator(this));
    }
    return step;
  }

  /**
   * Returns the copy, in the given graph of the step, of the node that connects the tree with the
   * rest of the graph. When no edge leaves the tree, the centre of the tree (the node left after
   * peeling off the leaves round by round) is the anchor.
   */
  Node findAnchor(Graph graph, OrderingStage step) {
    if (unmatchedEdges != null && edgeEndpoints != null) {
      for (Edge e : unmatchedEdges) {
        Node inner = edgeEndpoints.get2(e);
        Node copy = inner != null ? step.copyOf(inner) : null;
        if (copy != null) {
          return copy;
        }
      }
    }
    return treeCenter(graph);
  }

  /** The last node that remains when the leaves are removed round by round. */
  static Node treeCenter(Graph graph) {
    Map<Node, Integer> degrees = new HashMap<>();
    ArrayDeque<Node> leaves = new ArrayDeque<>();
    Node last = null;
    for (Node n : graph.nodes()) {
      int degree = 0;
      for (Edge e : n.edges()) {
        if (!e.isSelfLoop()) {
          degree++;
        }
      }
      degrees.put(n, degree);
      if (degree <= 1) {
        leaves.add(n);
      }
      last = n;
    }
    while (!leaves.isEmpty()) {
      Node leaf = leaves.poll();
      last = leaf;
      for (Edge e : leaf.edges()) {
        if (e.isSelfLoop()) {
          continue;
        }
        Node other = e.opposite(leaf);
        int degree = degrees.get(other) - 1;
        degrees.put(other, degree);
        if (degree == 1) {
          leaves.add(other);
        }
      }
      degrees.put(leaf, -1);
    }
    return last;
  }

  /**
   * The children of each node of the tree on the given graph when it hangs from root (breadth-first
   * over the edges, in either direction; self-loops and edges to reached nodes are skipped). The
   * children keep the node order of the graph, or, without swimlane order, the order of their
   * current position along the given axis (x when horizontal).
   */
  Map<Node, List<Node>> childrenOf(Graph graph, Node root, boolean horizontal) {
    Map<Node, Integer> order = new HashMap<>();
    int i = 0;
    for (Node n : graph.nodes()) {
      order.put(n, i++);
    }
    Map<Node, List<Node>> children = new HashMap<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    children.put(root, new ArrayList<>());
    queue.add(root);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      List<Node> list = children.get(v);
      for (Edge e : v.edges()) {
        if (e.isSelfLoop()) {
          continue;
        }
        Node w = e.opposite(v);
        if (!children.containsKey(w)) {
          children.put(w, new ArrayList<>());
          list.add(w);
          queue.add(w);
        }
      }
      if (inSwimlane) {
        Collections.sort(list, (a, b) -> Integer.compare(order.get(a), order.get(b)));
      } else if (horizontal) {
        Collections.sort(list, (a, b) -> Double.compare(a.getLayout().getCenterX(), b.getLayout().getCenterX()));
      } else {
        Collections.sort(list, (a, b) -> Double.compare(angleAround(v, a), angleAround(v, b)));
      }
    }
    return children;
  }

  private static double angleAround(Node center, Node n) {
    return Math.atan2(n.getLayout().getCenterY() - center.getLayout().getCenterY(),
        n.getLayout().getCenterX() - center.getLayout().getCenterX());
  }

  /** Removes the bends of all edges of the graph, so they run straight between their nodes. */
  static void straightenEdges(Graph graph) {
    for (Edge e : graph.edges()) {
      e.clearBends();
    }
  }
}
