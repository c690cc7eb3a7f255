package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout data of the compact disk layout ({@link ConfigB}): the order in which the nodes fill the
 * disk.
 */
public final class CircularLayoutConfigurator<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  private Comparator<TNode> nodeComparator;

  public CircularLayoutConfigurator() {
  }

  @Nullable
  public final Comparator<TNode> getNodeComparator() {
    return nodeComparator;
  }

  public final void setNodeComparator(@Nullable Comparator<TNode> nodeComparator) {
    this.nodeComparator = nodeComparator;
  }

  /**
   * Registers the node order with the given graph accessor; nothing when no order is set.
   */
  @Override
  public void apply(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor) {
    setNodeComparator(visitor, MappingKeys.NODE_COMPARATOR_KEY, nodeComparator);
  }
}
