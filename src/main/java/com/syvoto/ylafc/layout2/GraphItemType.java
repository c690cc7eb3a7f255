package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.TypedKey;

import javax.annotation.Nonnull;

/**
 * The kinds of graph items a {@link GraphFilter} selects, each with the key under which the
 * selection of that kind is registered (the sub-graph keys of {@link NodeEdgePruner}).
 */
public enum GraphItemType {
  NODE(NodeEdgePruner.nodeHideFilter),
  EDGE(NodeEdgePruner.nodeFilter),
  NODE_LABEL(NodeEdgePruner.edgeFilter),
  EDGE_LABEL(NodeEdgePruner.portFilter);

  private final TypedKey<Boolean> key;

  GraphItemType(TypedKey<Boolean> key) {
    this.key = key;
  }

  /** The key under which items of this kind are flagged. */
  @Nonnull
  public TypedKey<Boolean> getKey() {
    return key;
  }
}
