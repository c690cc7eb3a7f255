package com.syvoto.ylafc.routing;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * A rooted tree over the nodes of a graph (for example a spanning tree): one {@link DataNode} per
 * graph node, found by {@link #getDataNode}, below a root whose data may be null.
 */
class Bundles implements RoutingProvider {
  @Nonnull
  private final Graph graph;
  private final Map<Node, DataNode> dataNodes = new HashMap<Node, DataNode>();
  private final NodeList<DataNode> entries = new NodeList<DataNode>();
  @Nonnull
  private DataNode root;

  Bundles(@Nonnull Graph graph) {
    this.graph = graph;
    this.root = new DataNode();
    entries.add(root);
  }

  @Nonnull
  public final Graph getGraph() {
    return graph;
  }

  /** Starts the tree anew with a root that holds the given node (which may be null). */
  public final void setRoot(@Nullable Node data) {
    entries.clear();
    dataNodes.clear();
    root = new DataNode(null, null, data);
    entries.add(root);
    if (data != null) {
      dataNodes.put(data, root);
    }
  }

  @Nonnull
  public final DataNode getRoot() {
    return root;
  }

  @Override
  public final Traversable getRouting() {
    return root;
  }

  /** The root of the tree (same as {@link #getRoot()}). */
  @Nonnull
  public final DataNode getOwner() {
    return root;
  }

  /**
   * Creates the tree node of the graph node below parent, one level deeper. The parent does not
   * list the new node as a child until the caller adds it.
   */
  @Nonnull
  public final DataNode createChild(@Nonnull DataNode parent, @Nullable NodeList<Traversable> children, @Nullable Node data) {
    DataNode child = new DataNode(parent, children, data);
    entries.add(child);
    if (data != null) {
      dataNodes.put(data, child);
    }
    return child;
  }

  /**
   * Puts the graph node (a node added during the layout, such as a bend) into the tree as a new
   * child of the given tree node, and returns the data of that tree node, which callers set back
   * on it ({@code current.setData(createNodeFor(current, bend))} keeps the group in place).
   */
  @Nullable
  public final Node createNodeFor(@Nonnull DataNode treeNode, @Nonnull Node node) {
    DataNode child = createChild(treeNode, null, node);
    treeNode.addChild(child);
    return treeNode.getData();
  }

  /** The tree nodes that hold a graph node (all but a root without data), in creation order. */
  @Nonnull
  public final NodeList<DataNode> getMembers() {
    NodeList<DataNode> members = new NodeList<DataNode>();
    for (DataNode entry : entries) {
      if (!entry.isSkipped()) {
        members.add(entry);
      }
    }
    return members;
  }

  /** The tree node of the graph node, or null when the node is not in the tree. */
  @Nullable
  public final DataNode getDataNode(Node node) {
    return dataNodes.get(node);
  }

  @Nullable
  public final DataNode getTreeNode(Node node) {
    return getDataNode(node);
  }

  /** All tree nodes in the order they were created, the root first. */
  @Nonnull
  public final NodeList<DataNode> getEntries() {
    return entries;
  }
}
