package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class TreeNavigator {

  Graph graph;

  Node root;

  /**
   * The root becomes the first node with in-degree 0, and stays null if there is none.
   */
  public TreeNavigator(Graph graph) {
    this.graph = graph;
    findRoot();
  }

  public TreeNavigator(Graph graph, Node root) {
    this.graph = graph;
    this.root = root;
  }

  /**
   * Returns the parent of the node, or {@code null} if it has none.
   */
  public final Node getParent(Node node) {
    final Edge edge = getParentEdge(node);
    return edge == null ? null : edge.getSource();
  }

  /**
   * Returns the edge to the parent of the node.
   */
  public final Edge getParentEdge(Node node) {
    return node.getParentEdge();
  }

  /**
   * Returns {@code true} if this node is the root, {@code false} otherwise.
   */
  public final boolean isRoot(Node node) {
    return root == node;
  }

  /**
   * Returns the root of the associated tree.
   * @return {@code null} if the tree is empty; else the root of the associated tree
   */
  public final Node getRoot() {
    // This searches for the root only when none was given or found before.
    if (root == null) {
      findRoot();
    }
    return root;
  }

  /**
   * Returns the number of levels of the tree, or -1 if there is no root.
   */
  public final int getLevelCount() {
    // This reads the field directly, so it returns -1 without searching for a root.
    if (root == null) return -1;
    return computeLevelCount(root);
  }

  private int computeLevelCount(Node root) {
    final ValueMap2<Node, Integer> level = ValueMaps.withDefault(Integer.class, 0);
    if (root == null) return -1;

    // The root counts as level 1, so a single node yields 1.
    int maxLevel = 1;
    NodeList nodeQueue = new NodeList();
    nodeQueue.addFirst(root);
    level.put2(root, maxLevel);

    while (nodeQueue.count != 0) {
      final Node node = (Node) nodeQueue.poll();
      int lvl = level.get2(node);
      if (lvl > maxLevel) {
        maxLevel = lvl;
      }

      for (Node child : node.getChildren()) {
        level.put2(child, lvl + 1);
        nodeQueue.addFirst(child);
      }
    }
    return maxLevel;
  }

  /**
   * Returns {@code true} if this node has no child nodes, {@code false} otherwise.
   */
  public final boolean isLeaf(Node node) {
    return node.getChildCount() == 0;
  }

  private void findRoot() {
    for (Node n : graph.getNodes()) {
      // Only the first node with in-degree 0 is taken, even if there are several.
      if (n.getInDegree() == 0) {
        this.root = n;
        return;
      }
    }
  }

}
