/*
 * Collects an edge-to-FlagSet edge-class lookup and registers it on a graph under the edge-class
 * key. Each setter feeds one source of the same Lookup (a function, a mapping, a map or a default
 * value). The Lookup is created on first use through getEdgeClasses.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EdgeClassConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
   private Lookup<TEdge, FlagSet> edgeClasses;

   @Nonnull
   public final Lookup<TEdge, FlagSet> getEdgeClasses() {
      // The new lookup starts with a null default value, which setDefaultEdgeClass later replaces.
      this.edgeClasses = this.edgeClasses != null ? this.edgeClasses : new Lookup((FlagSet)null);
      return this.edgeClasses;
   }

   public final void setEdgeClasses(@Nonnull Lookup<TEdge, FlagSet> value) {
      this.edgeClasses = value;
   }

   public final void setEdgeClassFunction(@Nullable Function<TEdge, ? extends FlagSet> value) {
      // The cast only narrows the wildcard type to fit the Lookup setter; the function object
      // itself is passed on as given.
      this.getEdgeClasses().setFunction((Function<TEdge, FlagSet>)value);
   }

   public final void setEdgeClassMapping(@Nonnull ValueMap2<TEdge, ? extends FlagSet> value) {
      this.getEdgeClasses().setMapping((ValueMap2<TEdge, FlagSet>)value);
   }

   public final void setEdgeClassMap(@Nullable Map<TEdge, ? extends FlagSet> value) {
      this.getEdgeClasses().setDictionary((Map<TEdge, FlagSet>)value);
   }

   public final void setDefaultEdgeClass(@Nullable FlagSet value) {
      this.getEdgeClasses().setValue(value);
   }

   @Override
   @Deprecated
   @ApiMarker
   public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
      // Reads the field, not getEdgeClasses, so nothing is created here: a lookup exists only if a
      // getter or setter ran before apply.
      this.provideLookup(FlagSet.class, graph, Config.EDGE_CLASS_KEY, this.edgeClasses);
   }
}
