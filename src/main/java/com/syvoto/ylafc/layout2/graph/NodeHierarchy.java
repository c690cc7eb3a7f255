package com.syvoto.ylafc.layout2.graph;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A view of the group hierarchy of a graph, taken when it is created: the parent of each node, the
 * group nodes and their children. The root is {@code null}; the nodes without a parent are its
 * children. A filtered view names its own group nodes and parents (see
 * {@link #createFiltered(Graph, Predicate, Function)}).
 */
public final class NodeHierarchy {
  private final ChainIndex index;

  private NodeHierarchy(@Nonnull ChainIndex index) {
    this.index = index;
  }

  /** The hierarchy the graph holds. */
  @Nonnull
  public static NodeHierarchy create(@Nonnull Graph graph) {
    return new NodeHierarchy(ChainIndex.of(graph));
  }

  /**
   * A view in which the nodes the predicate accepts are the group nodes and the function gives the
   * parent of each node (null: a top-level node).
   */
  @Nonnull
  public static NodeHierarchy createFiltered(@Nonnull Graph graph, @Nonnull Predicate<Node> isGroup,
      @Nonnull Function<Node, Node> parentOf) {
    return new NodeHierarchy(ChainIndex.createFiltered(graph, isGroup, parentOf));
  }

  /** The index behind this view. */
  @Nonnull
  public ChainIndex getIndex() {
    return index;
  }

  /** The root of the hierarchy, {@code null}. */
  @Nullable
  public Node getRoot() {
    return index.getRoot();
  }

  /** The parent of the node, null for a top-level node. */
  @Nullable
  public Node getParent(@Nullable Node node) {
    return index.getParent(node);
  }

  /** The children of the group node (null: the top-level nodes). */
  @Nonnull
  public NodeList<Node> getChildren(@Nullable Node group) {
    return index.getChildren(group);
  }

  /**
   * All descendants of the node (null: all nodes), each group node after its own descendants, so
   * that walking the list from the head handles the innermost groups first.
   */
  @Nonnull
  public NodeList<Node> getDescendants(@Nullable Node node) {
    NodeList<Node> result = new NodeList<>();
    addDescendants(node, result);
    return result;
  }

  private void addDescendants(Node node, NodeList<Node> result) {
    for (Node child : index.getChildren(node)) {
      addDescendants(child, result);
      result.add(child);
    }
  }

  /** Whether the node is a group node of this view. */
  public boolean isGroupNode(@Nullable Node node) {
    return index.isGroupNode(node);
  }

  /** Whether the group node shows its content: it has children in this view. */
  public boolean isExpanded(@Nullable Node node) {
    return index.hasChildren(node);
  }

  /**
   * The node on the way from the node up to the ancestor whose parent is the ancestor (the node
   * itself when the ancestor is its parent); null when the ancestor is not above the node.
   */
  @Nullable
  public Node getRepresentative(@Nullable Node node, @Nullable Node ancestor) {
    return index.between(node, ancestor);
  }

  /** Drops the view. */
  public void dispose() {
    index.dispose();
  }
}
