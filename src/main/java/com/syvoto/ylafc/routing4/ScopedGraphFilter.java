/*
 * Assigns each edge one of two scope values and registers that assignment with the graph through
 * setEdgeProvider. The edge and node filters are builders created on first use; the add methods
 * fill them, and buildEdgeMapper turns them into mappings when apply runs. An edge gets the
 * edge-scope provider's value when the edge filter accepts it or the node filter accepts its
 * source or target node, and gets the node-scope provider's value otherwise. When neither filter
 * exists, every edge gets the node-scope value.
 */
package com.syvoto.ylafc.routing4;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.graph.DefaultValueProperty;

/**
 * A generic property binding implementation for edges with optional support for node scopes, edge
 * filters and node filters.
 *
 * @param <TEdgeScope> the type of the resolved scope
 */
public final class ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope>
    extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * Type token handed to setEdgeProvider together with the selector and the built mapping.
   */
  private final Class<TEdgeScope> scopeClass;
  private ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> edgeScope;
  private ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> nodeScope;
  private DefaultValueProperty<TEdgeScope> scopeSelector;
  /**
   * Both filter builders stay null until first requested or set; buildEdgeMapper reads the fields
   * directly, so a filter never touched counts as no filter at all.
   */
  FilterBuilder<TEdge> edgeFilter;
  FilterBuilder<TNode> nodeFilter;

  final ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> getEdgeScope() {
    return edgeScope;
  }

  final void setEdgeScope(ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> edgeScope) {
    this.edgeScope = edgeScope;
  }

  final ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> getNodeScope() {
    return nodeScope;
  }

  final void setNodeScope(ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> nodeScope) {
    this.nodeScope = nodeScope;
  }

  final DefaultValueProperty<TEdgeScope> getScopeSelector() {
    return scopeSelector;
  }

  final void setScopeSelector(final DefaultValueProperty<TEdgeScope> scopeSelector) {
    this.scopeSelector = scopeSelector;
  }

  @Deprecated
  @ApiMarker
  public ScopedGraphFilter(final Class<TEdgeScope> scopeClass,
      final DefaultValueProperty<TEdgeScope> scopeSelector,
      final ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> edgeScope,
      final ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> nodeScope) {
    this.scopeClass = scopeClass;
    setScopeSelector(scopeSelector);
    setEdgeScope(edgeScope);
    setNodeScope(nodeScope);
  }

  @Nonnull
  public final FilterBuilder<TEdge> getEdgeFilter() {
    // Creates and stores a builder on the first call, so later add calls write into that same
    // builder.
    return edgeFilter = edgeFilter != null ? edgeFilter : new FilterBuilder<>();
  }

  public final void setEdgeFilter(@Nonnull FilterBuilder<TEdge> edgeFilter) {
    this.edgeFilter = edgeFilter;
  }

  public final void addEdgeMapping(@Nullable ValueMap2<TEdge, Boolean> mapping) {
    // Forwards to the builder's setMatcher; the other add methods likewise forward to
    // setPredicate, setIterable and setItem.
    getEdgeFilter().setMatcher(mapping);
  }

  public final void addEdgePredicate(@Nullable Predicate<TEdge> predicate) {
    getEdgeFilter().setPredicate(predicate);
  }

  public final void addEdges(@Nullable Iterable<TEdge> elements) {
    getEdgeFilter().setIterable(elements);
  }

  public final void addEdge(@Nullable TEdge element) {
    getEdgeFilter().setItem(element);
  }

  @Nonnull
  public final FilterBuilder<TNode> getNodeFilter() {
    if (nodeFilter == null) {
      setNodeFilter(new FilterBuilder<>());
    }
    return nodeFilter;
  }

  public final void setNodeFilter(@Nonnull FilterBuilder<TNode> nodeFilter) {
    this.nodeFilter = nodeFilter;
  }

  public final void addNodeMapping(@Nullable ValueMap2<TNode, Boolean> mapping) {
    getNodeFilter().setMatcher(mapping);
  }

  public final void addNodePredicate(@Nullable Predicate<TNode> predicate) {
    getNodeFilter().setPredicate(predicate);
  }

  public final void addNodes(@Nullable Iterable<TNode> elements) {
    getNodeFilter().setIterable(elements);
  }

  public final void addNode(@Nullable TNode element) {
    getNodeFilter().setItem(element);
  }

  final ValueMap2<TEdge, TEdgeScope> buildEdgeMapper(
      Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {

    final ValueMap2<TEdge, Boolean> edgeMapping = edgeFilter != null ? edgeFilter.toMapping() : null;
    final ValueMap2<TNode, Boolean> nodeMapping = nodeFilter != null ? nodeFilter.toMapping() : null;
    if (edgeMapping == null && nodeMapping == null) {
      // With neither mapping present, every edge gets the node-scope value, read from its provider
      // once at this point.
      return ValueMap2.constant(getNodeScope().getScope());
    }

    // For each edge, the edge filter is tried first, then the node filter on the source and then
    // on the target. The first hit selects the edge-scope value; otherwise the node-scope value
    // applies. Both providers are asked at lookup time, not at build time.
    return ValueMap2.fromFunction(
        element ->
            (edgeMapping != null && edgeMapping.get2(element))
                || (nodeMapping != null
                && (nodeMapping.get2(accessor.getSource(element)) || nodeMapping
                .get2(accessor.getTarget(element))))
                ? getEdgeScope().getScope()
                : getNodeScope().getScope(),
        (KeyValueSink<TEdge, TEdgeScope>) null);
  }

  /** {@inheritDoc} */
  @Override
  @Deprecated
  @ApiMarker
  public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> portedGraph) {
    // The graph passed in also serves as the accessor that reaches each edge's source and target
    // nodes.
    setEdgeProvider(scopeClass, portedGraph, getScopeSelector(), buildEdgeMapper(portedGraph));
  }

  /** Same as {@link #apply(Visitor)}. */
  public final void applyTo(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> portedGraph) {
    apply(portedGraph);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Interfaces
  // ////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * A simple interface for value providers to be used with {@link ScopedGraphFilter}
   *
   * @param <TEdgeScope> the type of the scope
   */
  @Deprecated
  @ApiMarker
  public interface ScopeProvider<TNode, TEdge, TNodeLabel, TEdgeLabel, TEdgeScope> {
    /**
     * Queried by the built mapping whenever it needs the scope value.
     */
    TEdgeScope getScope();
  }
}
