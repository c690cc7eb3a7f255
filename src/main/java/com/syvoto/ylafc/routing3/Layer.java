package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An object representing an ordered set of nodes and a set of edges that form a layer.
 */
public final class Layer {
  /**
   * Creates a new instance.
   * @param context the context that owns this layer.
   * @param type the type of this layer.
   * @param index the index of this layer.
   */
  Layer(GraphItemContext context, @Nonnull NodeType type, int index) {
    this.context = context;
    setNodes(new NodeList<Node>());
    setEdges(new NodeList<Edge>());
    this.index = index;
    setType(type);
  }

  /**
   * Adds the given node to the ordered nodes in this layer.
   * @param node the node to add.
   */
  public final void addNode(@Nonnull Node node) {
    // The position is the size before the add, so the node gets its zero-based index at the end. A
    // third node gets position 2.
    final NodeInfo nodeInfo = context.requireNodeContext(node);
    nodeInfo.setSlot(this);
    nodeInfo.setPosition(getNodes().size());
    getNodes().add(node);
  }

  /**
   * Adds the given edge to the edges in this layer.
   * @param edge the edge to add.
   */
  public final void addEdge(@Nonnull Edge edge) {
    getEdges().add(edge);
  }

  /**
   * Obtains the edges in this layer.
   * @return the list of edges in this layer.
   */
  @Nonnull
  public final NodeList<Edge> getEdges() {
    return edges;
  }

  final void setEdges(@Nonnull NodeList<Edge> value) {
    edges = value;
  }

  /**
   * Removes the given node from the ordered nodes in this layer
   * and renumbers the positions of the remaining nodes.
   * @param node the node to remove.
   */
  public final void removeNode(@Nonnull Node node) {
    final int dbg = GraphItemContext.debugFlags;
    int index = 0;
    // Walks from the head via getNextLink, the same direction reorderNodes uses, so both number
    // positions in the same order.
    Node2<Node> link = getNodes().firstNode();
    while (link != null) {
      final Node current = link.getValue();
      // read before removeLink clears the links of the cell
      final Node2<Node> following = link.getNextLink();
      update: {
        try {
          if (current == node) {
            // The removed node is not renumbered and does not advance index, so later nodes close
            // the gap. Removing the second of four nodes leaves positions 0, 1, 2.
            getNodes().removeLink(link);
            if (dbg == 0) {
              break update;
            }
          }
        }
        catch (IllegalArgumentException _x) {
          throw _x;
        }

        context.requireNodeContext(current).setPosition(index);
        ++index;
      }

      link = following;
      if (dbg != 0) {
        break;
      }
    }
  }

  /**
   * Obtains the nodes in this layer.
   * @return the list of nodes in this layer.
   * @see #reorderNodes
   */
  @Nonnull
  public final NodeList<Node> getNodes() {
    return nodes;
  }

  /** Same as {@link #getNodes()}. */
  @Nonnull
  public final NodeList<Node> getChain() {
    return getNodes();
  }

  /** Same as {@link #getNodes()}. */
  @Nonnull
  public final NodeList<Node> getNodeList() {
    return getNodes();
  }

  /**
   * This method is not public API. Clients may not call this method.
   * @see #reorderNodes
   */
  @Deprecated
  @ApiMarker
  public final void setNodes(@Nonnull NodeList<Node> value) {
    nodes = value;
  }

  /**
   * Reorders the nodes in this layer exactly to the node order in the given nodes list.
   * The given node list may contain neither duplicates nor null values.
   * @param orderedNodes a list containing each node in this layer exactly once,
   * in the desired linear order within this layer.
   * @throws NullPointerException if orderedNodes is null.
   * @throws IllegalArgumentException if orderedNodes does not have
   * as many nodes as this layer.
   * @see #getNodes
   */
  public final void reorderNodes(@Nonnull NodeList<Node> orderedNodes) {
    final int dbg = GraphItemContext.debugFlags;

    try {
      // The count is the only check made here. Duplicates or nodes from another layer are not
      // detected.
      if (orderedNodes.size() != getNodes().size()) {
        throw new IllegalArgumentException();
      }
    }
    catch (IllegalArgumentException _x) {
      throw _x;
    }

    try {
      // With both lists empty there is nothing to rewrite.
      if (getNodes().size() == 0) {
        return;
      }
    }
    catch (IllegalArgumentException _x) {
      throw _x;
    }

    // Both lists are walked in step, and each link's value is overwritten in place. The list
    // returned by getNodes stays the same object. Equal sizes keep nodeLink non-null while
    // orderLink is.
    Node2<Node> orderLink = orderedNodes.firstNode();
    Node2<Node> nodeLink = getNodes().firstNode();
    int i = 0;
    while (orderLink != null) {
      final Node node = orderLink.getValue();
      nodeLink.setValue(node);

      // The i-th node of the walk gets position i, matching the numbering in addNode and
      // removeNode.
      context.requireNodeContext(node).setPosition(i);
      ++i;
      orderLink = orderLink.getNextLink();
      nodeLink = nodeLink.getNextLink();
      if (dbg != 0) {
        break;
      }
    }
  }

  /**
   * Obtains the type of this layer.
   * @return the type of this layer.
   */
  @Nonnull
  public final NodeType getType() {
    return type;
  }

  /**
   * Sets the type of this layer.
   * @param value the type of this layer.
   * @see #getType
   */
  @Deprecated
  @ApiMarker
  public final void setType(@Nonnull NodeType value) {
    type = value;
  }

  /**
   * Gets the current index of this layer,
   * updating the indices of the context first if they are outdated.
   * @return the current index of this layer.
   */
  public final int getIndex() {
    // Indices are refreshed lazily, so this is the only place index is brought up to date before
    // being returned.
    try {
      if (context.indicesDirty) {
        context.updateIndices();
      }
    }
    catch (IllegalArgumentException _x) {
      throw _x;
    }
    return index;
  }

  /**
   * Obtains the node order of this layer.
   * @see #setNodeOrder
   */
  @Nullable
  public final PartitionGrid.NodeOrder getNodeOrder() {
    return nodeOrder;
  }

  /**
   * Sets the node order of this layer.
   * @see #getNodeOrder
   */
  public final void setNodeOrder(@Nullable PartitionGrid.NodeOrder value) {
    nodeOrder = value;
  }

  /**
   * Read it through getIndex, which refreshes it first when context.indicesDirty is set. A direct
   * read may be stale.
   */
  int index;

  private NodeList<Edge> edges;
  private NodeList<Node> nodes;
  private NodeType type;
  private PartitionGrid.NodeOrder nodeOrder;
  private final GraphItemContext context;
}
