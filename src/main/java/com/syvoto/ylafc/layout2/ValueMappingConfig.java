package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.util.ApiMarker;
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
 * Collects optional data for nodes and edges. Each part is only applied to the
 * graph when the corresponding property has been set.
 *
 * @param <TNode> the node type
 * @param <TEdge> the edge type
 * @param <TNodeLabel> the node label type
 * @param <TEdgeLabel> the edge label type
 */
public final class ValueMappingConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /**
   * These fields stay null until a getter or setter touches them. apply reads the fields
   * directly, so parts never touched are not applied.
   */
  private Lookup<TNode,InsetsD> nodeInsets;
  private FilterBuilder<TNode> nodeFilter;
  private Lookup<TNode,Double> nodeSpacing;
  private Lookup<TEdge,FlagSet> edgeFlags;
  private Comparator<TNode> nodeComparator;

  // nested configurations
  private LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> labelingConfiguration;

  public ValueMappingConfig() {
  }

  /**
   * Gets a {@link Lookup} that, if set, provides mappings to define the insets for all nodes.
   */
  @Nonnull
  public final Lookup<TNode,InsetsD> getNodeInsets() {
    // Created lazily with a null value; calling the getter alone is enough for apply to pass this
    // lookup on.
    return nodeInsets = nodeInsets != null ? nodeInsets : new Lookup<>((InsetsD) null);
  }

  /**
   * Sets the {@code Lookup} that provides mappings to define the insets for all nodes.
   *
   * @see #setNodeInsets(Map)
   * @see #setNodeInsets(Function)
   * @see #setNodeInsetsValue(InsetsD)
   * @see #setNodeInsets(ValueMap2)
   */
  public final void setNodeInsets(@Nonnull Lookup<TNode, InsetsD> nodeInsets) {
    // Replaces the whole lookup, while the other setters change the current lookup in place.
    this.nodeInsets = nodeInsets;
  }

  /**
   * Sets a {@code Function} that maps every node to its insets.
   *
   * @see #setNodeInsets(Map)
   * @see #setNodeInsets(ValueMap2)
   * @see #setNodeInsetsValue(InsetsD)
   * @see #setNodeInsets(Lookup)
   */
  public final void setNodeInsets(@Nullable Function<TNode,InsetsD> nodeInsets) {
    // Goes through the getter, so earlier settings on the same lookup are kept.
    getNodeInsets().setFunction(nodeInsets);
  }

  /**
   * Sets a {@code ValueMap2} mapping every node to its insets.
   *
   * @see #setNodeInsets(Function)
   * @see #setNodeInsets(Map)
   * @see #setNodeInsetsValue(InsetsD)
   * @see #setNodeInsets(Lookup)
   */
  public final void setNodeInsets(@Nonnull ValueMap2<TNode,InsetsD> nodeInsets) {
    getNodeInsets().setMapping(nodeInsets);
  }

  /**
   * Sets a {@code Map} mapping every node to its insets.
   *
   * @see #setNodeInsets(Function)
   * @see #setNodeInsets(ValueMap2)
   * @see #setNodeInsetsValue(InsetsD)
   * @see #setNodeInsets(Lookup)
   */
  public final void setNodeInsets(@Nullable Map<TNode,InsetsD> nodeInsets) {
    getNodeInsets().setDictionary(nodeInsets);
  }

  /**
   * Provides a default/fallback value to define the insets for all nodes.
   *
   * @see #setNodeInsets(Function)
   * @see #setNodeInsets(Map)
   * @see #setNodeInsets(ValueMap2)
   * @see #setNodeInsets(Lookup)
   */
  public final void setNodeInsetsValue(@Nullable InsetsD nodeInsets) {
    getNodeInsets().setValue(nodeInsets);
  }

  /**
   * Gets a {@link FilterBuilder} that, if set, provides mappings to define filter criteria for nodes.
   */
  @Nonnull
  public final FilterBuilder<TNode> getNodeFilter() {
    // Created lazily; calling the getter alone makes apply pass this filter on.
    return nodeFilter = nodeFilter != null ? nodeFilter : new FilterBuilder<>();
  }

  /**
   * Sets the {@link FilterBuilder} that, if set, provides mappings to define filter criteria for nodes.
   *
   * @see #setNodeFilter(Predicate)
   * @see #setNodeFilterMatcher(ValueMap2)
   * @see #addNodes(Iterable)
   * @see #addNode(Object)
   */
  public final void setNodeFilter(@Nonnull FilterBuilder<TNode> nodeFilter) {
    this.nodeFilter = nodeFilter;
  }

  /**
   * Sets a {@code ValueMap2} specifying which nodes to match with this instance.
   *
   * @see #setNodeFilter(Predicate)
   * @see #addNodes(Iterable)
   * @see #addNode(Object)
   */
  public final void setNodeFilterMatcher(@Nullable ValueMap2<TNode,Boolean> nodeFilter) {
    getNodeFilter().setMatcher(nodeFilter);
  }

  /**
   * Sets a {@link Predicate} specifying which nodes to match with this instance.
   *
   * @see #setNodeFilterMatcher(ValueMap2)
   * @see #addNodes(Iterable)
   * @see #addNode(Object)
   */
  public final void setNodeFilter(@Nullable Predicate<TNode> nodeFilter) {
    getNodeFilter().setPredicate(nodeFilter);
  }

  /**
   * Adds a list of {@code TNode} instances to the filter criteria for nodes.
   *
   * @see #setNodeFilter(Predicate)
   * @see #setNodeFilterMatcher(ValueMap2)
   * @see #addNode(Object)
   */
  public final void addNodes(@Nullable Iterable<TNode> nodeFilter) {
    // Hands the iterable to the filter builder's setIterable.
    getNodeFilter().setIterable(nodeFilter);
  }

  /**
   * Adds a single {@code TNode} instance to the filter criteria for nodes.
   *
   * @see #setNodeFilter(Predicate)
   * @see #addNodes(Iterable)
   * @see #setNodeFilterMatcher(ValueMap2)
   */
  public final void addNode(@Nullable TNode nodeFilter) {
    getNodeFilter().setItem(nodeFilter);
  }

  /**
   * Gets a {@link Lookup} that, if set, provides mappings to define the spacing for all nodes.
   */
  @Nonnull
  public final Lookup<TNode,Double> getNodeSpacing() {
    // A new lookup with value 0.0 and default value 0.2 is built on every call but stored only if
    // no lookup is set yet.
    Lookup<TNode,Double> d = new Lookup<>(0.0);
    d.setDefaultValue(0.2);
    return nodeSpacing = nodeSpacing != null ? nodeSpacing : d;
  }

  /**
   * Sets the {@code Lookup} that provides mappings to define the spacing for all nodes.
   * If the lookup does not provide a default value, 0.2 is used instead.
   *
   * @see #setNodeSpacing(Map)
   * @see #setNodeSpacing(Function)
   * @see #setNodeSpacingValue(double)
   * @see #setNodeSpacing(ValueMap2)
   */
  public final void setNodeSpacing(@Nonnull Lookup<TNode, Double> nodeSpacing) {
    // A lookup without its own default value gets 0.2, as documented above.
    this.nodeSpacing = LayoutUtils.addValue(nodeSpacing, 0.2);
  }

  /**
   * Sets a {@code Function} that maps every node to its spacing.
   *
   * @see #setNodeSpacing(Map)
   * @see #setNodeSpacing(ValueMap2)
   * @see #setNodeSpacingValue(double)
   * @see #setNodeSpacing(Lookup)
   */
  public final void setNodeSpacing(@Nullable Function<TNode,Double> nodeSpacing) {
    // Changes the current or newly created spacing lookup, which keeps its default of 0.2.
    getNodeSpacing().setFunction(nodeSpacing);
  }

  /**
   * Sets a {@code ValueMap2} mapping every node to its spacing.
   *
   * @see #setNodeSpacing(Function)
   * @see #setNodeSpacing(Map)
   * @see #setNodeSpacingValue(double)
   * @see #setNodeSpacing(Lookup)
   */
  public final void setNodeSpacing(@Nonnull ValueMap2<TNode,Double> nodeSpacing) {
    getNodeSpacing().setMapping(nodeSpacing);
  }

  /**
   * Sets a {@code Map} mapping every node to its spacing.
   *
   * @see #setNodeSpacing(Function)
   * @see #setNodeSpacing(ValueMap2)
   * @see #setNodeSpacingValue(double)
   * @see #setNodeSpacing(Lookup)
   */
  public final void setNodeSpacing(@Nullable Map<TNode,Double> nodeSpacing) {
    getNodeSpacing().setDictionary(nodeSpacing);
  }

  /**
   * Provides a default/fallback value to define the spacing for all nodes.
   *
   * @see #setNodeSpacing(Function)
   * @see #setNodeSpacing(Map)
   * @see #setNodeSpacing(ValueMap2)
   * @see #setNodeSpacing(Lookup)
   */
  public final void setNodeSpacingValue(double nodeSpacing) {
    getNodeSpacing().setValue(nodeSpacing);
  }

  /**
   * Gets a {@link Lookup} that, if set, provides mappings between edges and their flags.
   */
  @Nonnull
  public final Lookup<TEdge,FlagSet> getEdgeFlags() {
    // Created lazily with a null value; calling the getter alone makes apply pass this lookup on.
    return edgeFlags = edgeFlags != null ? edgeFlags : new Lookup<>((FlagSet) null);
  }

  /**
   * Sets the {@link Lookup} that provides mappings between edges and their flags.
   *
   * @see #setEdgeFlags(Map)
   * @see #setEdgeFlags(Function)
   * @see #setEdgeFlagsValue(FlagSet)
   * @see #setEdgeFlags(ValueMap2)
   */
  public final void setEdgeFlags(@Nonnull Lookup<TEdge,FlagSet> edgeFlags) {
    this.edgeFlags = edgeFlags;
  }

  /**
   * Sets a {@code Function} that maps every edge to its flags.
   *
   * @see #setEdgeFlags(Map)
   * @see #setEdgeFlags(ValueMap2)
   * @see #setEdgeFlagsValue(FlagSet)
   * @see #setEdgeFlags(Lookup)
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeFlags(@Nullable Function<TEdge,? extends FlagSet> edgeFlags) {
    // The unchecked cast lets callers pass functions that produce a FlagSet subtype; their results
    // are returned as FlagSet.
    getEdgeFlags().setFunction((Function<TEdge,FlagSet>) edgeFlags);
  }

  /**
   * Sets a {@code ValueMap2} mapping every edge to its flags.
   *
   * @see #setEdgeFlags(Function)
   * @see #setEdgeFlags(Map)
   * @see #setEdgeFlagsValue(FlagSet)
   * @see #setEdgeFlags(Lookup)
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeFlags(@Nonnull ValueMap2<TEdge,? extends FlagSet> edgeFlags) {
    // Same unchecked cast as for the function overload, here for a ValueMap2 whose values are a
    // FlagSet subtype.
    getEdgeFlags().setMapping((ValueMap2<TEdge,FlagSet>) edgeFlags);
  }

  /**
   * Sets a {@code Map} mapping every edge to its flags.
   *
   * @see #setEdgeFlags(Function)
   * @see #setEdgeFlags(ValueMap2)
   * @see #setEdgeFlagsValue(FlagSet)
   * @see #setEdgeFlags(Lookup)
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeFlags(@Nullable Map<TEdge,? extends FlagSet> edgeFlags) {
    getEdgeFlags().setDictionary((Map<TEdge,FlagSet>) edgeFlags);
  }

  /**
   * Provides a default/fallback value for the flags of all edges.
   *
   * @see #setEdgeFlags(Function)
   * @see #setEdgeFlags(Map)
   * @see #setEdgeFlags(ValueMap2)
   * @see #setEdgeFlags(Lookup)
   */
  public final void setEdgeFlagsValue(@Nullable FlagSet edgeFlags) {
    getEdgeFlags().setValue(edgeFlags);
  }

  /**
   * Gets the {@link Comparator} that specifies an order of the nodes.
   */
  @Nullable
  public final Comparator<TNode> getNodeComparator() {
    // Not created lazily; stays null until it is set.
    return nodeComparator;
  }

  /**
   * Sets the {@link Comparator} that specifies an order of the nodes.
   */
  public final void setNodeComparator(@Nullable Comparator<TNode> nodeComparator) {
    this.nodeComparator = nodeComparator;
  }

  /**
   * Gets the {@link LabelingConfiguration} with additional labeling settings.
   */
  @Nonnull
  public final LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> getLabelingConfiguration() {
    // Created lazily; apply applies it only once it exists.
    return labelingConfiguration = labelingConfiguration != null ? labelingConfiguration : new LabelingConfiguration<>();
  }

  /**
   * Sets the {@link LabelingConfiguration} with additional labeling settings.
   */
  public final void setLabelingConfiguration(@Nonnull LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> labelingConfiguration) {
    this.labelingConfiguration = labelingConfiguration;
  }

  @Deprecated
  @ApiMarker
  @Override
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
    // Raw fields are passed, so a part that was never touched is handed over as null.
    setValue(InsetsD.class, accessor, LayoutDefaults.NODE_MARGIN_KEY, nodeInsets);
    setNodeFlag(accessor, LayoutMarker.NODE_FILTER, nodeFilter);
    setValue(Double.class, accessor, LayoutMarker.NODE_SPACING, nodeSpacing);
    setValue(FlagSet.class, accessor, Config.EDGE_FLAGS, edgeFlags);

    // The labeling configuration is applied only after a getter or setter created it.
    if (labelingConfiguration != null) {
      labelingConfiguration.apply(accessor);
    }

    final Comparator<TNode> comparator = getNodeComparator();
    // A comparator is applied only when one was set.
    if (comparator != null) {
      setNodeComparator(accessor, LayoutMarker.NODE_COMPARATOR, comparator);
    }
  }

}
