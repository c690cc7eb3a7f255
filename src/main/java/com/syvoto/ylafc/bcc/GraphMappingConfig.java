/*
 * Holds the mappings a layout run reads for its graph elements: node values, node insets, extra
 * node data, edge flags, an edge filter, edge weights, a node order and label settings. Each
 * mapping is created lazily by its accessor, so the convenience setters (function, provider, map,
 * default) all configure that same instance. A whole-object setter replaces the instance, and
 * later convenience setters then act on the replacement. apply clears the node index map and
 * registers every mapping with the given visitor under its key, then hands the visitor to the
 * labeling configuration if one exists.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a storage for graph element data mappings used during layout algorithm run.
 */
public final class GraphMappingConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /**
   * Created eagerly with a null default, unlike the other mappings, so nodeIndices() never returns
   * null. apply empties it at the start of each run so entries from an earlier run do not carry
   * over.
   */
  private final ValueMap2<TNode, Integer> nodeIndices = new DefaultValueMap<>((Integer) null);
  /**
   * Stays null until nodeValues() or setNodeValues runs. apply reads this field directly, so if
   * neither was called, null is what gets registered.
   */
  private Lookup<TNode, Object> nodeValues;
  private Lookup<TNode, InsetsD> nodeInsets;
  /**
   * Has no default. A null comparator is passed to apply unchanged rather than being replaced by
   * some built-in order.
   */
  private Comparator<TNode> nodeComparator;

  private Lookup<TNode, Object> nodeAnyValues;
  private Lookup<TEdge, FlagSet> edgeFlags;
  private FilterBuilder<TEdge> edgeFilter;
  private Lookup<TEdge, Double> edgeWeights;
  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelingConfiguration;

  /**
   * Provides a value used internally by the algorithm to identify the nodes.
   */
  public final @Nonnull ValueMap2<TNode, Integer> nodeIndices() {
    return nodeIndices;
  }

  /**
   * Returns the data mapping of values for the nodes, creating it on first access.
   */
  public final @Nonnull Lookup<TNode, Object> nodeValues() {
    // The assignment inside the return caches the lookup built on the first call, so repeated
    // calls and every setNodeValue* method share one instance.
    return nodeValues = (nodeValues != null ? nodeValues : new Lookup<>(null));
  }

  /**
   * Replaces the whole lookup, so any function, provider, map or default set on the previous
   * instance is dropped. Convenience setters called afterwards modify this new object.
   */
  public final void setNodeValues(@Nonnull Lookup<TNode, Object> nodeData) {
    this.nodeValues = nodeData;
  }

  /**
   * The cast only widens the declared result type to Object. Generic casts are unchecked, so the
   * function's results reach the lookup unchanged.
   */
  @SuppressWarnings("unchecked")
  public final void setNodeValueFunction(@Nullable Function<TNode, ?> nodeSemanticFunction) {
    nodeValues().setFunction((Function<TNode, Object>) nodeSemanticFunction);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeValueProvider(@Nonnull ValueMap2<TNode, ?> nodeSemanticProvider) {
    nodeValues().setMapping((ValueMap2<TNode, Object>) nodeSemanticProvider);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeValueMap(@Nullable Map<TNode, ?> nodeValueMap) {
    nodeValues().setDictionary((Map<TNode, Object>) nodeValueMap);
  }

  public final void setNodeValueDefault(@Nullable Object defaultNodeValue) {
    nodeValues().setValue(defaultNodeValue);
  }

  /**
   * Returns a data mapping used internally by the algorithm to retrieve additional insets information of the nodes.
   */
  public final @Nonnull Lookup<TNode, InsetsD> nodeInsets() {
    // Starts with a null insets default, typed as InsetsD for the constructor call, until
    // setNodeInsetsValue supplies one.
    return nodeInsets = (nodeInsets != null ? nodeInsets : new Lookup<>((InsetsD) null));
  }

  public final void setNodeInsets(@Nonnull Lookup<TNode, InsetsD> nodeInsets) {
    this.nodeInsets = nodeInsets;
  }

  public final void setNodeInsetsFunction(@Nullable Function<TNode, InsetsD> nodeInsetsFunction) {
    nodeInsets().setFunction(nodeInsetsFunction);
  }

  public final void setNodeInsetsProvider(@Nonnull ValueMap2<TNode, InsetsD> nodeInsetsProvider) {
    nodeInsets().setMapping(nodeInsetsProvider);
  }

  public final void setNodeInsetsMap(@Nullable Map<TNode, InsetsD> nodeInsetsMap) {
    nodeInsets().setDictionary(nodeInsetsMap);
  }

  public final void setNodeInsetsValue(@Nullable InsetsD defaultNodeInsets) {
    nodeInsets().setValue(defaultNodeInsets);
  }

  /**
   * Returns the comparator used to determine the order of the nodes.
   */
  public final @Nullable Comparator<TNode> getNodeComparator() {
    return nodeComparator;
  }

  public final void setNodeComparator(@Nullable Comparator<TNode> nodeComparator) {
    this.nodeComparator = nodeComparator;
  }

  /**
   * Returns a data mapping used internally by the algorithm to retrieve additional information of the nodes.
   */
  public final @Nonnull Lookup<TNode, Object> nodeAnyValues() {
    // Same lazy pattern as nodeValues(), but a separate instance. That instance is registered
    // under a different key in apply, so the two never share configuration.
    return nodeAnyValues = (nodeAnyValues != null ? nodeAnyValues : new Lookup<>(null));
  }

  public final void setNodeAnyValues(@Nonnull Lookup<TNode, Object> nodeData) {
    this.nodeAnyValues = nodeData;
  }

  @SuppressWarnings("unchecked")
  public final void setNodeAnyValueFunction(@Nullable Function<TNode, ?> nodeSemanticFunction) {
    nodeAnyValues().setFunction((Function<TNode, Object>) nodeSemanticFunction);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeAnyValueProvider(@Nonnull ValueMap2<TNode, ?> nodeSemanticProvider) {
    nodeAnyValues().setMapping((ValueMap2<TNode, Object>) nodeSemanticProvider);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeAnyValueMap(@Nullable Map<TNode, ?> nodeValueMap) {
    nodeAnyValues().setDictionary((Map<TNode, Object>) nodeValueMap);
  }

  public final void setNodeAnyValueDefault(@Nullable Object defaultNodeValue) {
    nodeAnyValues().setValue(defaultNodeValue);
  }

  /**
   * Specifies a data mapping used internally by the algorithm to retrieve additional information about the edges.
   */
  public final @Nonnull Lookup<TEdge, FlagSet> edgeFlags() {
    return edgeFlags = (edgeFlags != null ? edgeFlags : new Lookup<>((FlagSet) null));
  }

  public final void setEdgeFlags(@Nonnull Lookup<TEdge, FlagSet> edgeFlags) {
    this.edgeFlags = edgeFlags;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeFlagFunction(@Nullable Function<TEdge, ? extends FlagSet> edgeFlagFunction) {
    edgeFlags().setFunction((Function<TEdge, FlagSet>) edgeFlagFunction);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeFlagProvider(@Nonnull ValueMap2<TEdge, ? extends FlagSet> edgeFlagProvider) {
    edgeFlags().setMapping((ValueMap2<TEdge, FlagSet>) edgeFlagProvider);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeFlagMap(@Nullable Map<TEdge, ? extends FlagSet> edgeFlagMap) {
    edgeFlags().setDictionary((Map<TEdge, FlagSet>) edgeFlagMap);
  }

  public final void setEdgeFlagDefault(@Nullable FlagSet defaultFlags) {
    edgeFlags().setValue(defaultFlags);
  }

  /**
   * Specifies a filter used internally by the algorithm to select edges.
   */
  public final @Nonnull FilterBuilder<TEdge> edgeFilter() {
    // Built with no arguments on first access. The four setEdgeFilter* methods below each pass one
    // kind of selector to this shared builder.
    return edgeFilter = (edgeFilter != null ? edgeFilter : new FilterBuilder<>());
  }

  public final void setEdgeFilter(@Nonnull FilterBuilder<TEdge> edgeFilterBuilder) {
    this.edgeFilter = edgeFilterBuilder;
  }

  public final void setEdgeFilterMatcher(@Nullable ValueMap2<TEdge, Boolean> edgeFilterProvider) {
    edgeFilter().setMatcher(edgeFilterProvider);
  }

  public final void setEdgeFilterPredicate(@Nullable Predicate<TEdge> edgeFilterPredicate) {
    edgeFilter().setPredicate(edgeFilterPredicate);
  }

  public final void setEdgeFilterIterable(@Nullable Iterable<TEdge> edgeFilterCollection) {
    edgeFilter().setIterable(edgeFilterCollection);
  }

  /**
   * Hands a single edge to the builder, for configuring the filter by one item instead of a
   * collection or predicate.
   */
  public final void setEdgeFilterItem(@Nullable TEdge edge) {
    edgeFilter().setItem(edge);
  }

  /**
   * Specifies a mapping used internally by the algorithm to retrieve weights for the edges.
   */
  public final @Nonnull Lookup<TEdge, Double> edgeWeights() {
    // Unlike the other lookups, which start from null, the weight lookup is created with 0d as its
    // initial value.
    return edgeWeights = (edgeWeights != null ? edgeWeights : new Lookup<>(0d));
  }

  public final void setEdgeWeights(@Nonnull Lookup<TEdge, Double> edgeWeights) {
    this.edgeWeights = edgeWeights;
  }

  public final void setEdgeWeightFunction(@Nullable Function<TEdge, Double> edgeWeightFunction) {
    edgeWeights().setFunction(edgeWeightFunction);
  }

  public final void setEdgeWeightProvider(@Nonnull ValueMap2<TEdge, Double> edgeWeightProvider) {
    edgeWeights().setMapping(edgeWeightProvider);
  }

  public final void setEdgeWeightMap(@Nullable Map<TEdge, Double> edgeWeightMap) {
    edgeWeights().setDictionary(edgeWeightMap);
  }

  /**
   * The primitive double is boxed to Double for the lookup, so this default can never be null.
   */
  public final void setEdgeWeightDefault(double defaultWeight) {
    edgeWeights().setValue(defaultWeight);
  }

  /**
   * Returns the labeling configuration, creating it on first access.
   */
  public final @Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelingConfiguration() {
    return (labelingConfiguration = (labelingConfiguration != null ? labelingConfiguration : new LabelingConfiguration<>()));
  }

  /**
   * Sets the labeling configuration.
   */
  public final void setLabelingConfiguration(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
    this.labelingConfiguration = value;
  }

  /**
   * Registers the configured mappings with the given graph accessor.
   */
  @Deprecated
  @ApiMarker
  @Override
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> config) {
    ((DefaultValueMap<TNode, Integer>) nodeIndices()).clear();

    // Node indices go through setNodeProvider while the other node mappings use setItemValues. The
    // map cleared just above is what gets registered.
    setNodeProvider(Integer.class, config, MappingKeys.NODE_INDEX_KEY, nodeIndices());
    // Fields are read directly instead of through their accessors, so apply does not create
    // missing lookups. A mapping never touched is passed as null.
    setItemValues(Object.class, config, MappingKeys.NODE_VALUE_KEY, this.nodeValues);
    setItemValues(InsetsD.class, config, LayoutDefaults.NODE_INSETS_KEY, this.nodeInsets);
    setItemValues(Object.class, config, LayoutDefaults.NODE_DATA_KEY, this.nodeAnyValues);

    setItemValues(FlagSet.class, config, Config.EDGE_FLAGS_KEY, this.edgeFlags);

    // The comparator is registered through its own method, since it is a Comparator rather than a
    // Lookup.
    setNodeComparator(config, MappingKeys.NODE_COMPARATOR_KEY, getNodeComparator());
    // The filter builder is registered as an edge flag under the filter key, null if edgeFilter()
    // was never used.
    setEdgeFlag(config, MappingKeys.EDGE_FILTER_KEY, this.edgeFilter);
    // Edge weights are registered under the directedness key. The identity lambda l -> l means no
    // conversion is applied in between.
    setEdgeValueMapped(Double.class, config, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, this.edgeWeights, (l) -> l);

    // The labeling configuration is only applied if labelingConfiguration() or
    // setLabelingConfiguration created or set it. Otherwise no label mappings are registered for
    // this run.
    if (this.labelingConfiguration != null) {
      this.labelingConfiguration.apply(config);
    }
  }
}
