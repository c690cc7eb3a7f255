/*
 * Collects the per-node and per-edge inputs of the router. These are a node filter, node styles,
 * node margins, edge flag sets, node weights, node data, an adjacency comparator, an edge filter
 * and labeling options. Most holders are created lazily by their getters, so the getters never
 * return null, and each convenience setter goes through its getter. apply writes every holder into
 * the visitor context under its key, and applies the labeling options last.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.ComparatorConfig;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout.placement.EdgeBundlingStage;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout data for the {@link Router}.
 */
public final class RouterSettings<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends com.syvoto.ylafc.layout2.ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  @Nonnull
  public final FilterBuilder<TNode> getNodeSet() {
    // Creates the builder on first access and stores it, so every node-set method below works on
    // one shared instance.
    nodeSet = nodeSet != null ? nodeSet : new FilterBuilder<>();
    return nodeSet;
  }

  public final void setNodeSet(@Nonnull FilterBuilder<TNode> value) {
    nodeSet = value;
  }

  private FilterBuilder<TNode> nodeSet;

  // ---- Node Set

  public final void setNodeFilter(@Nullable Cache<TNode, Boolean> filter) {
    // Each node-set method fills one slot of the shared builder: a matcher cache, a predicate, an
    // iterable or a single item.
    getNodeSet().setMatcher(filter);
  }

  public final void setNodeFilter(@Nullable Predicate<TNode> filter) {
    getNodeSet().setPredicate(filter);
  }

  public final void addNodes(@Nullable Iterable<TNode> nodes) {
    getNodeSet().setIterable(nodes);
  }

  public final void addNode(@Nullable TNode node) {
    getNodeSet().setItem(node);
  }

  @Nonnull
  public final Cache<TNode, Router.NodeStyle> getNodeStyles() {
    // Unlike the other holders, the styles map is created eagerly with the class and has no
    // setter, so callers fill it through this getter.
    return nodeStyles;
  }

  /**
   * Backed by a {@link DefaultValueMap}.
   */
  private final Cache<TNode, Router.NodeStyle> nodeStyles = new DefaultValueMap<>((Router.NodeStyle) null);

  @Nonnull
  public final Lookup<TNode, InsetsD> getNodeFills() {
    // Created lazily with null as its constructor argument; the fill setters below write into this
    // one instance.
    nodeFills = nodeFills != null ? nodeFills : new Lookup<TNode, InsetsD>(null);
    return nodeFills;
  }

  public final void setNodeFills(@Nonnull Lookup<TNode, InsetsD> value) {
    nodeFills = value;
  }

  private Lookup<TNode, InsetsD> nodeFills;

  public final void setNodeFillFunction(@Nullable Function<TNode, InsetsD> styleFunction) {
    getNodeFills().setFunction(styleFunction);
  }

  /**
   * Shares its name with the Function overload, but this one stores a Cache through setMapping.
   */
  public final void setNodeFillFunction(@Nonnull Cache<TNode, InsetsD> styleMap) {
    getNodeFills().setMapping(styleMap);
  }

  public final void setNodeFillMap(@Nullable Map<TNode, InsetsD> styleMap) {
    getNodeFills().setDictionary(styleMap);
  }

  public final void setNodeFill(@Nullable InsetsD value) {
    getNodeFills().setValue(value);
  }

  // ---- Edge Values

  @Nonnull
  public final Lookup<TEdge, FlagSet> getEdgeValues() {
    // Created lazily, like the node fills; every edge-value setter below writes into this
    // instance.
    edgeValues = edgeValues != null ? edgeValues : new Lookup<TEdge, FlagSet>(null);
    return edgeValues;
  }

  public final void setEdgeValues(@Nonnull Lookup<TEdge, FlagSet> value) {
    edgeValues = value;
  }

  private Lookup<TEdge, FlagSet> edgeValues;

  public final void setEdgeValueFunction(@Nullable Function<TEdge, ? extends FlagSet> styleFunction) {
    // Unchecked cast: results of a function returning a subtype of FlagSet can be read as
    // FlagSet.
    getEdgeValues().setFunction((Function<TEdge, FlagSet>) styleFunction);
  }

  public final void setEdgeValueFunction(@Nonnull Cache<TEdge, ? extends FlagSet> styleMap) {
    // Same unchecked cast as above, here for a cache and, in the next method, for a map whose
    // values are a subtype of FlagSet.
    getEdgeValues().setMapping((Cache<TEdge, FlagSet>) styleMap);
  }

  public final void setEdgeValueMap(@Nullable Map<TEdge, ? extends FlagSet> styleMap) {
    getEdgeValues().setDictionary((Map<TEdge, FlagSet>) styleMap);
  }

  public final void setEdgeValue(@Nullable FlagSet value) {
    getEdgeValues().setValue(value);
  }

  // ---- Node Weights

  @Nonnull
  public final Lookup<TNode, Integer> getNodeWeights() {
    // The only lazily created Lookup here whose constructor gets 0 rather than null.
    nodeWeights = nodeWeights != null ? nodeWeights : new Lookup<>(0);
    return nodeWeights;
  }

  public final void setNodeWeights(@Nonnull Lookup<TNode, Integer> value) {
    nodeWeights = value;
  }

  public final void setNodeWeightFunction(@Nullable Function<TNode, Integer> styleFunction) {
    getNodeWeights().setFunction(styleFunction);
  }

  /**
   * These holders are declared here, but their getters create them lazily.
   */
  private Lookup<TNode, Integer> nodeWeights;
  private Lookup<TNode, Object> nodeData;
  private ComparatorConfig<TNode, TEdge> adjacency;

  public final void setNodeWeightFunction(@Nonnull Cache<TNode, Integer> styleMap) {
    getNodeWeights().setMapping(styleMap);
  }

  public final void setNodeWeightMap(@Nullable Map<TNode, Integer> styleMap) {
    getNodeWeights().setDictionary(styleMap);
  }

  /**
   * The int is boxed to Integer for the shared lookup.
   */
  public final void setNodeWeight(int value) {
    getNodeWeights().setValue(value);
  }

  @Nonnull
  public final Lookup<TNode, Object> getNodeData() {
    // Created lazily with null as its constructor argument, like the fills and edge values.
    nodeData = nodeData != null ? nodeData : new Lookup<TNode, Object>(null);
    return nodeData;
  }

  // ---- Node Data

  public final void setNodeData(@Nonnull Lookup<TNode, Object> value) {
    nodeData = value;
  }

  public final void setNodeDataFunction(@Nullable Function<TNode, ? extends Object> styleFunction) {
    // Unchecked casts as with edge values: a value of any subtype can be read as Object.
    getNodeData().setFunction((Function<TNode, Object>) styleFunction);
  }

  public final void setNodeDataFunction(@Nonnull Cache<TNode, ? extends Object> styleMap) {
    getNodeData().setMapping((Cache<TNode, Object>) styleMap);
  }

  public final void setNodeDataMap(@Nullable Map<TNode, ? extends Object> styleMap) {
    getNodeData().setDictionary((Map<TNode, Object>) styleMap);
  }

  public final void setNodeDataValue(@Nullable Object value) {
    getNodeData().setValue(value);
  }

  @Nonnull
  public final ComparatorConfig<TNode, TEdge> getAdjacency() {
    // Created on first access; apply calls this getter, so a default config exists once apply has
    // run.
    adjacency = adjacency != null ? adjacency : new ComparatorConfig<>();
    return adjacency;
  }

  // ---- Adjacency

  public final void setAdjacency(@Nonnull ComparatorConfig<TNode, TEdge> value) {
    adjacency = value;
  }

  @Nonnull
  public final FilterBuilder<TEdge> getEdgeSet() {
    // Created lazily; the edge-set methods below share this builder as the node-set methods share
    // theirs.
    edgeSet = edgeSet != null ? edgeSet : new FilterBuilder<>();
    return edgeSet;
  }

  // ---- Edge Set

  public final void setEdgeSet(@Nonnull FilterBuilder<TEdge> value) {
    edgeSet = value;
  }

  private FilterBuilder<TEdge> edgeSet;

  /**
   * The edge counterpart of setNodeFilter, under a different name; one overload takes a cache and
   * the other a predicate.
   */
  public final void filterEdges(@Nullable Cache<TEdge, Boolean> filter) {
    getEdgeSet().setMatcher(filter);
  }

  public final void filterEdges(@Nullable Predicate<TEdge> filter) {
    getEdgeSet().setPredicate(filter);
  }

  public final void addEdges(@Nullable Iterable<TEdge> edges) {
    getEdgeSet().setIterable(edges);
  }

  public final void addEdge(@Nullable TEdge edge) {
    getEdgeSet().setItem(edge);
  }

  @Nonnull
  public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getOptions() {
    // Created lazily; apply skips it while it is still null.
    options = options != null ? options : new LabelingConfiguration<>();
    return options;
  }

  public final void setOptions(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
    options = value;
  }

  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> options;

  @Override
  @Deprecated
  @ApiMarker
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> context) {
    // Reads the field, not getNodeSet(), so a node set that was never touched is passed as null.
    // The same holds for fills, edge values, weights, data and the edge set.
    setNodeFlag(context, Router.NODE_FLAG, nodeSet);
    setNodeProvider(Router.NodeStyle.class, context, Router.NODE_STYLE_KEY, getNodeStyles());
    // The margins go under the shared layout-defaults key rather than a Router key.
    setNodeValue(InsetsD.class, context, LayoutDefaults.NODE_MARGIN_KEY, nodeFills);
    setEdgeValue(FlagSet.class, context, Config.EDGE_VALUE_KEY, edgeValues);
    setNodeValue(Integer.class, context, Router.NODE_WEIGHT_KEY, nodeWeights);
    setNodeValue(Object.class, context, LayoutDefaults.NODE_TYPE_KEY, nodeData);
    // The node-edge comparator is resolved against this context before it is stored.
    setEdgeComparatorValue(context, Router.NODE_EDGE_KEY, getAdjacency().resolveNodeEdgeComparator(context));
    // The edge filter is stored under the edge bundling stage's selected-edges key rather than a
    // Router key.
    setEdgeFlag(context, EdgeBundlingStage.selectedEdgesKey, edgeSet);

    // The options are applied after all keys above are set, and only if the options were ever
    // created.
    if (options != null) {
      options.apply(context);
    }
  }
}
