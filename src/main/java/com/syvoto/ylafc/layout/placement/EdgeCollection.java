package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the edge selection and the per-edge flag sets and registers them as data providers
 * under {@link EdgeBundlingStage#SELECTED_EDGES_KEY} and {@link Config#EDGE}.
 */
public final class EdgeCollection<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * Created lazily by getEdgeSet. apply reads this field directly, so it passes null when neither
   * the getter nor the setter was used.
   */
  private FilterBuilder<TEdge> edgeSet;
  private final Collection<TEdge> edges = new ArrayList<>();
  private Lookup<TEdge, FlagSet> edgeLabelModel;

  /**
   * Returns the filter that selects edges; it is created on first access.
   */
  @Nonnull
  public final FilterBuilder<TEdge> getEdgeSet() {
    // Storing the new filter means later setters configure the same instance.
    return edgeSet = edgeSet != null ? edgeSet : new FilterBuilder<TEdge>();
  }

  /**
   * Sets the filter that selects edges.
   * @param edgeSet the new value
   * @see #getEdgeSet()
   */
  public final void setEdgeSet(@Nonnull final FilterBuilder<TEdge> edgeSet) {
    this.edgeSet = edgeSet;
  }

  /**
   * Sets a {@linkplain FilterBuilder#setMatcher(Cache) matcher} for the filter obtained from {@link #getEdgeSet()}.
   */
  public final void setEdgeMatcher(@Nullable Cache<TEdge, Boolean> matcher) {
    // Each edge setter goes through getEdgeSet, so the filter is created on demand.
    getEdgeSet().setMatcher(matcher);
  }
  public final void setEdgePredicate(@Nullable Predicate<TEdge> predicate) {
    getEdgeSet().setPredicate(predicate);
  }
  public final void setEdgeIterable(@Nullable Iterable<TEdge> iterable) {
    getEdgeSet().setIterable(iterable);
  }
  public final void setEdgeItem(@Nullable TEdge item) {
    getEdgeSet().setItem(item);
  }
  @Nonnull
  public final Collection<TEdge> getEdges() {
    return edges;
  }
  

  /**
   * Returns the per-edge flag set lookup; it is created on first access with a {@code null} default.
   */
  @Nonnull
  public final Lookup<TEdge, FlagSet> getEdgeLabelModel() {
    // Created on first access with a null default value. apply reads the field directly, so it
    // passes null when the lookup was never created.
    return edgeLabelModel = edgeLabelModel != null ? edgeLabelModel : new Lookup<TEdge, FlagSet>((FlagSet) null);
  }

  /**
   * Sets the per-edge flag set lookup.
   * @param model the new value
   */
  public final void setEdgeLabelModel(@Nonnull Lookup<TEdge, FlagSet> model) {
    this.edgeLabelModel = model;
  }
  public final void setEdgeLabelFunction(@Nullable Function<TEdge, ? extends FlagSet> function) {
    // Unchecked cast from a wildcard type to the FlagSet type the lookup declares.
    getEdgeLabelModel().setFunction((Function<TEdge, FlagSet>) function);
  }
  public final void setEdgeLabelMapping(@Nonnull Cache<TEdge, ? extends FlagSet> mapping) {
    getEdgeLabelModel().setMapping((Cache<TEdge, FlagSet>) mapping);
  }
  
  public final void setEdgeLabelMap(@Nullable Map<TEdge, ? extends FlagSet> map) {
    getEdgeLabelModel().setDictionary((Map<TEdge, FlagSet>) map);
  }

  
  public final void addEdgeLabel(@Nullable FlagSet value) {
    getEdgeLabelModel().setValue(value);
  }

  @Override
  @Deprecated
  @ApiMarker
  public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> closure) {
    // Registers the selection under SELECTED_EDGES_KEY and the flag sets under Config.EDGE.
    setEdgeFlag(closure, EdgeBundlingStage.SELECTED_EDGES_KEY, edgeSet);
    setEdgeValue(FlagSet.class, closure, Config.EDGE, edgeLabelModel);
    // The edge list is emptied on every call, before its membership view is registered under
    // SECONDARY_EDGES_KEY.
    getEdges().clear();
    setEdgeProvider(Boolean.class, closure, EdgeBundlingStage.SECONDARY_EDGES_KEY, new CollectionMembership(getEdges()));
  }  
}
