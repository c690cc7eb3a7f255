package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The item factory of a layered graph: creates the helper nodes and edges that the steps of the
 * hierarchic layout insert (bend nodes of long edges, port nodes of edge groups, the parts of
 * split edges), records their node and edge contexts in the {@link GraphItemContext}, and sets
 * the temporary port constraints of the edges.
 */
public interface PortUpdater {

  /**
   * An edge that {@link #findInsertions} replaced by a helper node, with the neighbours it had in
   * the order of the edges at its source.
   */
  interface Insertion {
    /** The helper node that now stands for the edge. */
    @Nonnull
    Node getNode();

    /** The replaced edge. */
    @Nonnull
    Edge getEdge();

    /** The edge before the replaced one, or null. */
    @Nullable
    Edge getBefore();

    /** The edge after the replaced one, or null. */
    @Nullable
    Edge getAfter();

    /** Where the layout data of the replaced edge is registered again when the edge is put back. */
    @Nonnull
    GraphItemContext getRegistry();

    /** The layout data of the replaced edge, or null. */
    @Nullable
    EdgeLayoutData getEdgeData();
  }

  /**
   * Sets the temporary port constraint of the given end of the edge.
   */
  void update(@Nonnull Edge edge, boolean atSource, @Nullable LabelSet portConstraint);

  /** Same as {@link #update(Edge, boolean, LabelSet)}: records the label set chosen for that end. */
  default void recordLabelSet(@Nonnull Edge edge, boolean atSource, @Nullable LabelSet labelSet) {
    update(edge, atSource, labelSet);
  }

  /**
   * Creates a part of the original edge between the two nodes. The flags tell whether the part
   * starts at the original source, ends at the original target, is reversed, and lies in a group.
   */
  @Nonnull
  Edge update(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup);

  /** Same as {@link #update(Node, Node, Edge, boolean, boolean, boolean, boolean)}. */
  @Nonnull
  Edge createEdge(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup);

  /** Same as {@link #update(Node, Node, Edge, boolean, boolean, boolean, boolean)}. */
  @Nonnull
  Edge routeEdge(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup);

  /** Creates an edge between two port nodes of an edge group chain. */
  @Nonnull
  Edge createChainEdge(@Nonnull Node source, @Nonnull Node target, @Nullable Object reference);

  /** Creates a port node for the edge group with the given key in the given layer. */
  @Nonnull
  Node createNode(@Nonnull Layer layer, @Nullable Object groupKey);

  /** Creates a bend node of the edge in the given layer. */
  @Nonnull
  Node createNode(@Nonnull Edge edge, @Nonnull Layer layer, @Nullable PartitionGrid.Column column, boolean fixed);

  /** Sets the level of an edge part. */
  void setLevel(@Nonnull Edge edge, double level);

  /** Whether the node is a group node. */
  boolean isGroupNode(@Nonnull Node node);

  /** Whether the node lies in the given group node. */
  boolean isInGroup(@Nonnull Node node, @Nonnull Node group);

  /** Sets the port data of both ends of the edge. */
  void updatePort(@Nonnull Edge edge, @Nullable Object sourceData, @Nullable Object targetData);

  /**
   * Replaces the edges between the layer and the group layer for which the filter holds by helper
   * nodes in the group layer, and gives the replacements.
   */
  @Nonnull
  Iterable<Insertion> findInsertions(@Nonnull Layer layer, boolean below, @Nonnull Layer groupLayer,
      @Nonnull ValueMap2<Edge, Boolean> filter);
}
