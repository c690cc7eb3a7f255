/*
 * Lazily builds two pieces of routing configuration, a Boolean ScopedGraphFilter under the
 * route-edges key and a LabelingConfiguration, and registers whichever of them exist on a graph
 * when apply runs.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

public final class ConditionalPathConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
   private ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> pathConditions;
   private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> pathFilters;

   @Nonnull
   public final ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> getPathConditions() {
      // Created on first access with one supplier returning true and one returning false; there is
      // no setter, so this getter is the only way the filter comes into being.
      this.pathConditions = this.pathConditions != null ? this.pathConditions : new ScopedGraphFilter(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, () -> {
         return true;
      }, () -> {
         return false;
      });
      return this.pathConditions;
   }

   @Nonnull
   public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getPathFilters() {
      this.pathFilters = this.pathFilters != null ? this.pathFilters : new LabelingConfiguration();
      return this.pathFilters;
   }

   public final void setPathFilters(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
      this.pathFilters = value;
   }

   @Override
   @Deprecated
   @ApiMarker
   public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
      // A piece that was never fetched through its getter or given through a setter is still null
      // here, and is not registered at all.
      if (this.pathConditions != null) {
         this.pathConditions.applyTo(graph);
      }

      if (this.pathFilters != null) {
         this.pathFilters.apply(graph);
      }

   }
}
