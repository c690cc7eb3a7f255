/*
 * Gathers two edge filters and a selected-edges collection. One filter is registered under the
 * edge-filter key and the other under the node-filter key, and the collection is exposed to the
 * graph as a Boolean membership mapping. Each filter is created lazily on first access, and the
 * convenience setters forward a matcher, predicate, iterable or single edge to it. apply registers
 * all three on a graph.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PathEdgeSelection<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
   private FilterBuilder<TEdge> edgeFilter;
   private FilterBuilder<TEdge> nodeFilter;
   /**
    * This collection is final and handed out directly, so callers holding it see it cleared on
    * every apply.
    */
   private final Collection<TEdge> selectedEdges = new ArrayList();

   @Nonnull
   public final FilterBuilder<TEdge> getEdgeFilter() {
      // Creates the builder on the first call and keeps it, so the setters below all configure the
      // same instance until setEdgeFilter replaces it.
      this.edgeFilter = this.edgeFilter != null ? this.edgeFilter : new FilterBuilder();
      return this.edgeFilter;
   }

   public final void setEdgeFilter(@Nonnull FilterBuilder<TEdge> value) {
      this.edgeFilter = value;
   }

   public final void setEdgeMatcher(@Nullable ValueMap2<TEdge, Boolean> value) {
      this.getEdgeFilter().setMatcher(value);
   }

   public final void setEdgePredicate(@Nullable Predicate<TEdge> value) {
      this.getEdgeFilter().setPredicate(value);
   }

   public final void addEdges(@Nullable Iterable<TEdge> value) {
      this.getEdgeFilter().setIterable(value);
   }

   public final void addEdge(@Nullable TEdge value) {
      this.getEdgeFilter().setItem(value);
   }

   @Nonnull
   public final FilterBuilder<TEdge> getNodeFilter() {
      this.nodeFilter = this.nodeFilter != null ? this.nodeFilter : new FilterBuilder();
      return this.nodeFilter;
   }

   public final void setNodeFilter(@Nonnull FilterBuilder<TEdge> value) {
      this.nodeFilter = value;
   }

   public final void setNodeMatcher(@Nullable ValueMap2<TEdge, Boolean> value) {
      this.getNodeFilter().setMatcher(value);
   }

   public final void setNodePredicate(@Nullable Predicate<TEdge> value) {
      this.getNodeFilter().setPredicate(value);
   }

   public final void addNodeEdges(@Nullable Iterable<TEdge> value) {
      this.getNodeFilter().setIterable(value);
   }

   public final void addNodeEdge(@Nullable TEdge value) {
      this.getNodeFilter().setItem(value);
   }

   @Nonnull
   public final Collection<TEdge> getSelectedEdges() {
      // Returns the live collection rather than a copy, so callers and the membership mapping
      // registered in apply share one set of edges.
      return this.selectedEdges;
   }

   @Override
   @Deprecated
   @ApiMarker
   public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
      // Passes the fields rather than the getters, so a filter that was never accessed is passed
      // as null instead of being created here.
      this.provideFilter(graph, LabelConfig.EDGE_FILTER_KEY, this.edgeFilter);
      this.provideFilter(graph, LabelConfig.NODE_FILTER_KEY, this.nodeFilter);
      // Cleared before registration, so entries from an earlier apply do not carry over. The
      // mapping wraps this same collection, which getSelectedEdges returns.
      this.getSelectedEdges().clear();
      this.provideMapping(Boolean.class, graph, LabelConfig.SELECTED_EDGES_KEY, new CollectionMembership(this.getSelectedEdges()));
   }
}
