package com.syvoto.ylafc.layout2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Wrapper class that combines commonly used providers like
 * node labels and edge labels into one object.
 * All providers are optional.
 */
public final class DataProviderSet<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * These stay null until the matching getter or a setter runs. apply reads the fields directly,
   * so a provider that was never touched goes to applyLookup as null.
   */
  private Lookup<TNode, LayoutContext> nodeLabels;
  private Lookup<TNode, InsetsD> nodeStyles;
  private Lookup<TEdge, Object> edgeLabels;
  private Lookup<TEdge, Object> edgeStyles;
  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> nodeFeatures;
  private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> edgeFeatures;

  /**
   * Gets the provider of node labels, creating it on first access.
   *
   * @return The provider of node labels.
   */
  @Nonnull
  public final Lookup<TNode, LayoutContext> getNodeLabels() {
    // Created lazily with a null constant and cached in the field, so every later call returns the
    // same instance and earlier setter calls on it are kept.
    return nodeLabels = nodeLabels != null ? nodeLabels : new Lookup<>((LayoutContext) null);
  }

  /**
   * Sets the nodeLabels to the specified value.
   *
   * @param value The new value for {@link #getNodeLabels()}.
   */
  public final void setNodeLabels(@Nonnull Lookup<TNode, LayoutContext> value) {
    // Replaces the whole lookup: any function, mapping, dictionary or constant set earlier through
    // the other overloads is dropped with the old instance.
    nodeLabels = value;
  }

  /**
   * Sets the nodeLabels to the specified function.
   *
   * @param value The new value for {@link #getNodeLabels()}.
   */
  public final void setNodeLabels(@Nullable Function<TNode, ? extends LayoutContext> value) {
    // Unchecked cast from the wildcard result type to LayoutContext. Erasure makes it free at
    // runtime. This overload changes the existing lookup in place and does not replace it.
    getNodeLabels().setFunction((Function<TNode, LayoutContext>) value);
  }

  /**
   * Sets the nodeLabels to the specified value mapping.
   *
   * @param value The new value for {@link #getNodeLabels()}.
   */
  public final void setNodeLabels(@Nonnull ValueMap2<TNode, ? extends LayoutContext> value) {
    // Same unchecked widening as the function overload. The mapping is set on the lazily created
    // lookup.
    getNodeLabels().setMapping((ValueMap2<TNode, LayoutContext>) value);
  }

  /**
   * Sets the nodeLabels to the specified dictionary.
   *
   * @param value The new value for {@link #getNodeLabels()}.
   */
  public final void setNodeLabels(@Nullable Map<TNode, ? extends LayoutContext> value) {
    // Same unchecked widening. The dictionary is set on the lazily created lookup and does not
    // replace it.
    getNodeLabels().setDictionary((Map<TNode, LayoutContext>) value);
  }

  /**
   * Sets the nodeLabels to the specified constant value.
   *
   * @param value The new value for {@link #getNodeLabels()}.
   */
  public final void setDefaultNodeLabel(@Nullable LayoutContext value) {
    // Sets the constant on the existing or newly created lookup. It does not remove any function
    // or map that is already set.
    getNodeLabels().setValue(value);
  }

  /**
   * Gets the provider of node styles, creating it on first access.
   *
   * @return The provider of node styles.
   */
  @Nonnull
  public final Lookup<TNode, InsetsD> getNodeStyles() {
    // Lazy creation as for node labels. Later calls return the cached instance.
    return nodeStyles = nodeStyles != null ? nodeStyles : new Lookup<>((InsetsD) null);
  }

  /**
   * Sets the nodeStyles to the specified value.
   *
   * @param value The new value for {@link #getNodeStyles()}.
   */
  public final void setNodeStyles(@Nonnull Lookup<TNode, InsetsD> value) {
    nodeStyles = value;
  }

  /**
   * Sets the nodeStyles to the specified function.
   *
   * @param value The new value for {@link #getNodeStyles()}.
   */
  public final void setNodeStyles(@Nullable Function<TNode, InsetsD> value) {
    getNodeStyles().setFunction(value);
  }

  /**
   * Sets the nodeStyles to the specified value mapping.
   *
   * @param value The new value for {@link #getNodeStyles()}.
   */
  public final void setNodeStyles(@Nonnull ValueMap2<TNode, InsetsD> value) {
    getNodeStyles().setMapping(value);
  }

  /**
   * Sets the nodeStyles to the specified dictionary.
   *
   * @param value The new value for {@link #getNodeStyles()}.
   */
  public final void setNodeStyles(@Nullable Map<TNode, InsetsD> value) {
    getNodeStyles().setDictionary(value);
  }

  /**
   * Sets the nodeStyles to the specified constant value.
   *
   * @param value The new value for {@link #getNodeStyles()}.
   */
  public final void setDefaultNodeStyle(@Nullable InsetsD value) {
    getNodeStyles().setValue(value);
  }

  /**
   * Gets the provider of edge labels, creating it on first access.
   *
   * @return The provider of edge labels.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeLabels() {
    // The value type is Object here, so the null constant needs no cast.
    return edgeLabels = edgeLabels != null ? edgeLabels : new Lookup<>(null);
  }

  /**
   * Sets the edgeLabels to the specified value.
   *
   * @param value The new value for {@link #getEdgeLabels()}.
   */
  public final void setEdgeLabels(@Nonnull Lookup<TEdge, Object> value) {
    edgeLabels = value;
  }

  /**
   * Sets the edgeLabels to the specified function.
   *
   * @param value The new value for {@link #getEdgeLabels()}.
   */
  public final void setEdgeLabels(@Nullable Function<TEdge, ? extends Object> value) {
    // Unchecked cast of the wildcard result type to Object.
    getEdgeLabels().setFunction((Function<TEdge, Object>) value);
  }

  /**
   * Sets the edgeLabels to the specified value mapping.
   *
   * @param value The new value for {@link #getEdgeLabels()}.
   */
  public final void setEdgeLabels(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
    getEdgeLabels().setMapping((ValueMap2<TEdge, Object>) value);
  }

  /**
   * Sets the edgeLabels to the specified dictionary.
   *
   * @param value The new value for {@link #getEdgeLabels()}.
   */
  public final void setEdgeLabels(@Nullable Map<TEdge, ? extends Object> value) {
    getEdgeLabels().setDictionary((Map<TEdge, Object>) value);
  }

  /**
   * Sets the edgeLabels to the specified constant value.
   *
   * @param value The new value for {@link #getEdgeLabels()}.
   */
  public final void setDefaultEdgeLabel(@Nullable Object value) {
    getEdgeLabels().setValue(value);
  }

  /**
   * Gets the provider of edge styles, creating it on first access.
   *
   * @return The provider of edge styles.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeStyles() {
    return edgeStyles = edgeStyles != null ? edgeStyles : new Lookup<>(null);
  }

  /**
   * Sets the edgeStyles to the specified value.
   *
   * @param value The new value for {@link #getEdgeStyles()}.
   */
  public final void setEdgeStyles(@Nonnull Lookup<TEdge, Object> value) {
    edgeStyles = value;
  }

  /**
   * Sets the edgeStyles to the specified function.
   *
   * @param value The new value for {@link #getEdgeStyles()}.
   */
  public final void setEdgeStyles(@Nullable Function<TEdge, ? extends Object> value) {
    getEdgeStyles().setFunction((Function<TEdge, Object>) value);
  }

  /**
   * Sets the edgeStyles to the specified value mapping.
   *
   * @param value The new value for {@link #getEdgeStyles()}.
   */
  public final void setEdgeStyles(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
    getEdgeStyles().setMapping((ValueMap2<TEdge, Object>) value);
  }

  /**
   * Sets the edgeStyles to the specified dictionary.
   *
   * @param value The new value for {@link #getEdgeStyles()}.
   */
  public final void setEdgeStyles(@Nullable Map<TEdge, ? extends Object> value) {
    getEdgeStyles().setDictionary((Map<TEdge, Object>) value);
  }

  /**
   * Sets the edgeStyles to the specified constant value.
   *
   * @param value The new value for {@link #getEdgeStyles()}.
   */
  public final void setDefaultEdgeStyle(@Nullable Object value) {
    getEdgeStyles().setValue(value);
  }

  /**
   * Gets the node feature configuration, creating it on first access.
   *
   * @return The node feature configuration.
   */
  @Nonnull
  public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getNodeFeatures() {
    // Created on first access and cached, so settings made through the returned object persist.
    return nodeFeatures = nodeFeatures != null ? nodeFeatures : new LabelingConfiguration<>();
  }

  /**
   * Sets the node feature configuration.
   *
   * @param value The new value for {@link #getNodeFeatures()}.
   */
  public final void setNodeFeatures(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
    nodeFeatures = value;
  }

  /**
   * Gets the edge feature configuration, creating it on first access.
   *
   * @return The edge feature configuration.
   */
  @Nonnull
  public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getEdgeFeatures() {
    // Created on first access and cached, like the node features.
    return edgeFeatures = edgeFeatures != null ? edgeFeatures : new GridLayoutData<>();
  }

  /**
   * Sets the edge feature configuration.
   *
   * @param value The new value for {@link #getEdgeFeatures()}.
   */
  public final void setEdgeFeatures(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
    edgeFeatures = value;
  }

  /**
   * Registers the configured providers and feature configurations with the given accessor.
   *
   * @param visitor The visitor to set the data to.
   */
  @Override
  @ApiMarker
  @Deprecated
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor) {
    // The fields are read instead of the getters so that applying creates no empty providers as a
    // side effect.
    applyLookup(LayoutContext.class, visitor, Keys.LAYER_KEY, nodeLabels);
    applyLookup(InsetsD.class, visitor, LayoutDefaults.NODE_MARGIN_KEY, nodeStyles);
    applyLookup(Object.class, visitor, Keys.NODE_KEY, edgeLabels);
    applyLookup(Object.class, visitor, Keys.EDGE_KEY, edgeStyles);
    // Feature configurations that were never accessed or set are skipped. Edge features are
    // applied before node features.
    if (edgeFeatures != null)
      edgeFeatures.apply(visitor);
    if (nodeFeatures != null)
      nodeFeatures.apply(visitor);
  }
}
