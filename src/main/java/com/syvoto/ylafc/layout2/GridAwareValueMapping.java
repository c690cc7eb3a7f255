/*
 * Holds optional grid layout data and an edge filter for the edges to hide, each created on its
 * first get and then kept. All the edge setters configure that one filter through getEdgeFilter,
 * so calling any of them creates it. apply first passes the visitor to the grid data, then hands
 * the filter to setEdgeFlag under PartitionLayouter.HIDDEN_KEY.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value mapping with grid layout data and a filter for the edges to hide.
 */
public final class GridAwareValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> gridLayoutData;

  @Nonnull
  public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getGridLayoutData() {
    // On first call this creates empty grid data and stores it, so later calls return the same
    // instance and apply will use it.
    return null != gridLayoutData ? gridLayoutData
        : (gridLayoutData = new GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel>());
  }

  public final void setGridLayoutData(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
    gridLayoutData = value;
  }

  private FilterBuilder<TEdge> edgeFilter;

  @Nonnull public final FilterBuilder<TEdge> getEdgeFilter() {
    return edgeFilter != null ? edgeFilter : (edgeFilter = new FilterBuilder<TEdge>());
  }
  public final void setEdgeFilter(@Nonnull FilterBuilder<TEdge> value) {
    edgeFilter = value;
  }

  public final void setEdgeMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TEdge, Boolean> value) {
    getEdgeFilter().setMatcher(value);
  }

  /**
   * Sets a predicate for the edges to hide.
   */
  public final void setEdgePredicate(@Nullable Predicate<TEdge> predicate) {
    getEdgeFilter().setPredicate(predicate);
  }

  /**
   * Sets the edges to hide.
   */
  public final void setEdges(@Nullable Iterable<TEdge> filter) {
    getEdgeFilter().setIterable(filter);
  }

  /**
   * Sets a single edge to hide.
   */
  public final void addEdge(@Nullable TEdge item) {
    getEdgeFilter().setItem(item);
  }

  @ApiMarker
  @Deprecated
  @Override
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> layout) {
    // Grid data is applied only if it was set or fetched through the getter; otherwise this step
    // is skipped.
    if (gridLayoutData != null) {
      gridLayoutData.apply(layout);
    }
    // This passes the field rather than getEdgeFilter(), so no filter is created here when no edge
    // setter or getter was called.
    setEdgeFlag(layout, PartitionLayouter.HIDDEN_KEY, edgeFilter);
  }

}
