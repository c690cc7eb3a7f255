package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.TypedValueMap;

import javax.annotation.Nonnull;

/**
 * Connects algorithmic layout state with nodes.
 *
 * @param <TNode>      the node type.
 * @param <TEdge>      the edge type.
 * @param <TNodeLabel> the node label type.
 * @param <TEdgeLabel> the edge label type.
 */
public final class NodeStore<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * The layout state per node.
   */
  private TypedValueMap<TNode, LayoutState> store;

  /**
   * Returns the store, creating an empty one on first access.
   *
   * @return the layout state per node.
   */
  @Nonnull
  public final TypedValueMap<TNode, LayoutState> getStore() {
    // Created on first access and kept, so repeated calls return the same map.
    return store = store != null ? store : new TypedValueMap<>(LayoutState.class);
  }

  /**
   * Replaces the store.
   *
   * @param data the map to use. A {@code null} value causes the next {@link #getStore()} call to create a new and empty store.
   */
  public final void setStore(@Nonnull final TypedValueMap<TNode, LayoutState> data) {
    // null is not rejected here; the next getStore then creates a fresh empty store.
    this.store = data;
  }

  /**
   * Applies the store, if any, to the visitor.
   *
   * @param vd the visitor.
   */
  @Override
  @Deprecated
  @ApiMarker
  public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> vd) {
    // A store that was never created is skipped rather than created only to be applied.
    if (store != null) {
      store.applyTo(vd, LayoutKeys.NODE_STATE);
    }
  }
}
