/*
 * Derives one RoutingStyle per edge from edge and node filters and from penalty lookups, and
 * registers the resulting mapping under the routing-style key. The getters create the filters and
 * lookups lazily, and each convenience setter forwards to one of them. createPathFilter builds
 * matchers and mappings from the four sources once per call. It turns a filter match into PATH and
 * merges every contribution through combinePenalties, which keeps the strongest style.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PathSearchConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
   /**
    * Package-visible and null until getEdgeFilters or a setter creates it; createPathFilter treats
    * null as no filter at all.
    */
   FilterBuilder<TEdge> edgeFilterCollection;
   FilterBuilder<TNode> nodeFilterCollection;
   private Lookup<TEdge, RoutingStyle> edgePenaltyMap;
   private Lookup<TNode, RoutingStyle> nodePenaltyMap;

   PathSearchConfig() {
   }

   @Nonnull
   public final FilterBuilder<TEdge> getEdgeFilters() {
      this.edgeFilterCollection = this.edgeFilterCollection != null ? this.edgeFilterCollection : new FilterBuilder();
      return this.edgeFilterCollection;
   }

   public final void setEdgeFilters(@Nonnull FilterBuilder<TEdge> value) {
      this.edgeFilterCollection = value;
   }

   public final void setEdgeMatcher(@Nullable ValueMap2<TEdge, Boolean> value) {
      this.getEdgeFilters().setMatcher(value);
   }

   public final void addEdgePredicate(@Nullable Predicate<TEdge> value) {
      this.getEdgeFilters().setPredicate(value);
   }

   public final void addEdges(@Nullable Iterable<TEdge> value) {
      this.getEdgeFilters().setIterable(value);
   }

   public final void addEdge(@Nullable TEdge value) {
      this.getEdgeFilters().setItem(value);
   }

   @Nonnull
   public final FilterBuilder<TNode> getNodeFilters() {
      this.nodeFilterCollection = this.nodeFilterCollection != null ? this.nodeFilterCollection : new FilterBuilder();
      return this.nodeFilterCollection;
   }

   public final void setNodeFilters(@Nonnull FilterBuilder<TNode> value) {
      this.nodeFilterCollection = value;
   }

   public final void setNodeMatcher(@Nullable ValueMap2<TNode, Boolean> value) {
      this.getNodeFilters().setMatcher(value);
   }

   public final void addNodePredicate(@Nullable Predicate<TNode> value) {
      this.getNodeFilters().setPredicate(value);
   }

   public final void addNodes(@Nullable Iterable<TNode> value) {
      this.getNodeFilters().setIterable(value);
   }

   public final void addNode(@Nullable TNode value) {
      this.getNodeFilters().setItem(value);
   }

   @Nonnull
   public final Lookup<TEdge, RoutingStyle> getEdgePenalties() {
      // When the lookup yields this IGNORE default, combinePenalties leaves the running result
      // unchanged.
      this.edgePenaltyMap = this.edgePenaltyMap != null ? this.edgePenaltyMap : new Lookup(RoutingStyle.IGNORE);
      return this.edgePenaltyMap;
   }

   public final void setEdgePenaltyMap(@Nonnull Lookup<TEdge, RoutingStyle> value) {
      this.edgePenaltyMap = value;
   }

   public final void setEdgePenaltyFunction(@Nullable Function<TEdge, RoutingStyle> value) {
      this.getEdgePenalties().setFunction(value);
   }

   public final void setEdgePenaltyMapping(@Nonnull ValueMap2<TEdge, RoutingStyle> value) {
      this.getEdgePenalties().setMapping(value);
   }

   public final void setEdgePenalties(@Nullable Map<TEdge, RoutingStyle> value) {
      this.getEdgePenalties().setDictionary(value);
   }

   public final void setDefaultEdgePenalty(@Nullable RoutingStyle value) {
      this.getEdgePenalties().setValue(value);
   }

   @Nonnull
   public final Lookup<TNode, RoutingStyle> getNodePenalties() {
      this.nodePenaltyMap = this.nodePenaltyMap != null ? this.nodePenaltyMap : new Lookup(RoutingStyle.IGNORE);
      return this.nodePenaltyMap;
   }

   public final void setNodePenaltyMap(@Nonnull Lookup<TNode, RoutingStyle> value) {
      this.nodePenaltyMap = value;
   }

   public final void setNodePenaltyFunction(@Nullable Function<TNode, RoutingStyle> value) {
      this.getNodePenalties().setFunction(value);
   }

   public final void setNodePenaltyMapping(@Nonnull ValueMap2<TNode, RoutingStyle> value) {
      this.getNodePenalties().setMapping(value);
   }

   public final void setNodePenalties(@Nullable Map<TNode, RoutingStyle> value) {
      this.getNodePenalties().setDictionary(value);
   }

   public final void setDefaultNodePenalty(@Nullable RoutingStyle value) {
      this.getNodePenalties().setValue(value);
   }

   final ValueMap2<TEdge, RoutingStyle> createPathFilter(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
      final ValueMap2<TEdge, Boolean> edgeFilters = this.edgeFilterCollection != null ? this.edgeFilterCollection.buildMatcher() : null;
      final ValueMap2<TNode, Boolean> nodeFilters = this.nodeFilterCollection != null ? this.nodeFilterCollection.buildMatcher() : null;
      final ValueMap2<TEdge, RoutingStyle> edgePenalties = this.edgePenaltyMap != null ? this.edgePenaltyMap.buildMapping() : null;
      final ValueMap2<TNode, RoutingStyle> nodePenalties = this.nodePenaltyMap != null ? this.nodePenaltyMap.buildMapping() : null;
      // If none of the four sources was ever created, every edge maps to IGNORE without consulting
      // the graph.
      return edgeFilters == null && nodeFilters == null && edgePenalties == null && nodePenalties == null ? ValueMap2.constant(RoutingStyle.IGNORE) : ValueMap2.fromFunction((TEdge edge) -> {
         // Contributions are merged in this order: edge filter, source and target node filters,
         // edge penalty, source and target node penalties. Example: with no filters, an edge
         // penalty of SEGMENTS_AS_NEEDED and a source penalty of PATH_AS_NEEDED, the edge penalty
         // step gives SEGMENTS_AS_NEEDED and the source step then gives PATH_AS_NEEDED. Once any
         // step yields PATH, later steps cannot lower it.
         RoutingStyle e = filterPenalty(edgeFilters, edge);
         // A null source or target gets IGNORE from filterPenalty and is skipped in the
         // node-penalty steps below.
         TNode source = graph.getSource(edge);
         RoutingStyle s = combinePenalties(filterPenalty(nodeFilters, source), e);
         TNode target = graph.getTarget(edge);
         RoutingStyle t = combinePenalties(filterPenalty(nodeFilters, target), s);
         if (edgePenalties != null) {
            t = combinePenalties(edgePenalties.get(edge), t);
         }

         if (nodePenalties != null) {
            if (source != null) {
               t = combinePenalties(nodePenalties.get(source), t);
            }

            if (target != null) {
               t = combinePenalties(nodePenalties.get(target), t);
            }
         }

         return t;
      }, (KeyValueSink)null);
   }

   @Nonnull
   final <T> RoutingStyle filterPenalty(ValueMap2<T, Boolean> f, T item) {
      // A missing filter or a null item yields IGNORE; otherwise the filter's Boolean for the item
      // chooses between PATH and IGNORE.
      return f != null && item != null && f.get(item) ? RoutingStyle.PATH : RoutingStyle.IGNORE;
   }

   @Override
   @Deprecated
   @ApiMarker
   public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
      // createPathFilter runs on every apply, so the matchers and mappings are built from the
      // configuration as it stands at that call.
      this.provideMapping(RoutingStyle.class, graph, LayoutConfigBuilder.ROUTING_STYLE_KEY, this.createPathFilter(graph));
   }

   @Nonnull
   private static RoutingStyle combinePenalties(@Nonnull RoutingStyle a, @Nonnull RoutingStyle b) {
      // Ranks PATH above PATH_AS_NEEDED above SEGMENTS_AS_NEEDED and returns the higher of the two
      // arguments. Any other value counts as lowest, so IGNORE comes back only when neither
      // argument is one of those three. Example: combinePenalties(SEGMENTS_AS_NEEDED,
      // PATH_AS_NEEDED) returns PATH_AS_NEEDED, and swapping the arguments never changes the
      // result.
      if (a != RoutingStyle.PATH && b != RoutingStyle.PATH) {
         if (a != RoutingStyle.PATH_AS_NEEDED && b != RoutingStyle.PATH_AS_NEEDED) {
            return a != RoutingStyle.SEGMENTS_AS_NEEDED && b != RoutingStyle.SEGMENTS_AS_NEEDED ? RoutingStyle.IGNORE : RoutingStyle.SEGMENTS_AS_NEEDED;
         } else {
            return RoutingStyle.PATH_AS_NEEDED;
         }
      } else {
         return RoutingStyle.PATH;
      }
   }
}
