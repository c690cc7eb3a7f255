/*
 * Collects a Lookup for each of three label attributes and four edge attributes. Callers fill each
 * one in one of four ways: a Function, a ValueMap2 mapper, a Map, or one constant value. Each of
 * those setters goes through the getter, so the Lookup exists before it is written. A whole Lookup
 * can also be swapped in through the plain setter, which drops whatever the earlier instance held.
 * The deprecated apply step registers each Lookup with the visitor under its own data key, so all
 * configuration must be done before apply is called.
 */
package com.syvoto.ylafc.layout2;

import java.util.Map;
import java.util.function.Function;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds one Lookup per label or edge attribute. Each getter creates its Lookup on first use with a
 * null default, and apply hands the Lookups to the graph accessor.
 */
public final class LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * Edge labels that apply registers under ElementList.NODE_TYPE; this stays null until the getter
   * or setter first touches it.
   */
  private Lookup<TEdge, ElementList> edgeSourceLabels;
  @Nonnull
  public final Lookup<TEdge, ElementList> getEdgeSourceLabels() {
    // The first call builds a Lookup whose default is null, and later calls return that same
    // instance, so settings made through the other setters build up on one object. The cast gives
    // the null default the ElementList value type.
    edgeSourceLabels = edgeSourceLabels != null ? edgeSourceLabels : new Lookup<>((ElementList) null);
    return edgeSourceLabels;
  }
  /**
   * Replaces the Lookup outright. If null is passed, the next getter call builds a fresh empty
   * one.
   */
  public final void setEdgeSourceLabels(@Nonnull Lookup<TEdge, ElementList> edgeSourceLabels) {
    this.edgeSourceLabels = edgeSourceLabels;
  }
  /**
   * The unchecked cast lets a function returning an ElementList subtype be stored where the Lookup
   * expects exactly ElementList; the mapper and map setters use the same pattern.
   */
  public final void setEdgeSourceLabelsFunction(@Nullable Function<TEdge, ? extends ElementList> function) {
    getEdgeSourceLabels().setFunction((Function<TEdge, ElementList>) function);
  }
  /**
   * Unlike the function and map arguments, the mapper is marked non-null.
   */
  public final void setEdgeSourceLabelsMapper(@Nonnull ValueMap2<TEdge, ? extends ElementList> mapper) {
    getEdgeSourceLabels().setMapping((ValueMap2<TEdge, ElementList>) mapper);
  }
  /**
   * Hands the map to the Lookup as its dictionary of per-edge values.
   */
  public final void setEdgeSourceLabelsMap(@Nullable Map<TEdge, ? extends ElementList> map) {
    getEdgeSourceLabels().setDictionary((Map<TEdge, ElementList>) map);
  }
  /**
   * Sets one value shared by all edges rather than a per-edge source.
   */
  public final void setEdgeSourceLabelValue(@Nullable ElementList value) {
    getEdgeSourceLabels().setValue(value);
  }


  /**
   * Edge labels that apply registers under ElementList.EDGE_TYPE; created and filled exactly like
   * the source labels above.
   */
  private Lookup<TEdge, ElementList> edgeTargetLabels;
  @Nonnull
  public final Lookup<TEdge, ElementList> getEdgeTargetLabels() {
    edgeTargetLabels = edgeTargetLabels != null ? edgeTargetLabels : new Lookup<>((ElementList) null);
    return edgeTargetLabels;
  }
  public final void setEdgeTargetLabels(@Nonnull Lookup<TEdge, ElementList> edgeTargetLabels) {
    this.edgeTargetLabels = edgeTargetLabels;
  }
  public final void setEdgeTargetLabelsFunction(@Nullable Function<TEdge, ? extends ElementList> function) {
    getEdgeTargetLabels().setFunction((Function<TEdge, ElementList>) function);
  }
  public final void setEdgeTargetLabelsMapper(@Nonnull ValueMap2<TEdge, ? extends ElementList> mapper) {
    getEdgeTargetLabels().setMapping((ValueMap2<TEdge, ElementList>) mapper);
  }
  public final void setEdgeTargetLabelsMap(@Nullable Map<TEdge, ? extends ElementList> map) {
    getEdgeTargetLabels().setDictionary((Map<TEdge, ElementList>) map);
  }
  public final void setEdgeTargetLabelValue(@Nullable ElementList value) {
    getEdgeTargetLabels().setValue(value);
  }


  /**
   * Per-node label values, keyed by TNode rather than TEdge, which apply registers under
   * NodeLabelValue.NODE_LABEL_TYPE.
   */
  private Lookup<TNode, NodeLabelValue> nodeLabels;
  @Nonnull
  public final Lookup<TNode, NodeLabelValue> getNodeLabels() {
    nodeLabels = nodeLabels != null ? nodeLabels : new Lookup<>((NodeLabelValue) null);
    return nodeLabels;
  }
  public final void setNodeLabels(@Nonnull Lookup<TNode, NodeLabelValue> nodeLabels) {
    this.nodeLabels = nodeLabels;
  }
  public final void setNodeLabelsFunction(@Nullable Function<TNode, ? extends NodeLabelValue> function) {
    getNodeLabels().setFunction((Function<TNode, NodeLabelValue>) function);
  }
  public final void setNodeLabelsMapper(@Nonnull ValueMap2<TNode, ? extends NodeLabelValue> mapper) {
    getNodeLabels().setMapping((ValueMap2<TNode, NodeLabelValue>) mapper);
  }
  public final void setNodeLabelsMap(@Nullable Map<TNode, ? extends NodeLabelValue> map) {
    getNodeLabels().setDictionary((Map<TNode, NodeLabelValue>) map);
  }
  public final void setNodeLabelValue(@Nullable NodeLabelValue value) {
    getNodeLabels().setValue(value);
  }


  /**
   * From here on the edge Lookups hold plain Object values, so their null default needs no cast;
   * apply registers this one under LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeStyles;
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeStyles() {
    edgeStyles = edgeStyles != null ? edgeStyles : new Lookup<>(null);
    return edgeStyles;
  }
  public final void setEdgeStyles(@Nonnull Lookup<TEdge, Object> edgeStyles) {
    this.edgeStyles = edgeStyles;
  }
  public final void setEdgeStylesFunction(@Nullable Function<TEdge, ? extends Object> function) {
    getEdgeStyles().setFunction((Function<TEdge, Object>) function);
  }
  public final void setEdgeStylesMapper(@Nonnull ValueMap2<TEdge, ? extends Object> mapper) {
    getEdgeStyles().setMapping((ValueMap2<TEdge, Object>) mapper);
  }
  public final void setEdgeStylesMap(@Nullable Map<TEdge, ? extends Object> map) {
    getEdgeStyles().setDictionary((Map<TEdge, Object>) map);
  }
  public final void setEdgeStyleValue(@Nullable Object value) {
    getEdgeStyles().setValue(value);
  }

  /**
   * Registered by apply under LayoutDefaults.TARGET_PORT_GROUP_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeWidths;

  @Nonnull
  public final Lookup<TEdge, Object> getEdgeWidths() {
    edgeWidths = edgeWidths != null ? edgeWidths : new Lookup<>(null);
    return edgeWidths;
  }
  public final void setEdgeWidths(@Nonnull Lookup<TEdge, Object> edgeWidths) {
    this.edgeWidths = edgeWidths;
  }
  public final void setEdgeWidthsFunction(@Nullable Function<TEdge, ? extends Object> function) {
    getEdgeWidths().setFunction((Function<TEdge, Object>) function);
  }
  public final void setEdgeWidthsMapper(@Nonnull ValueMap2<TEdge, ? extends Object> mapper) {
    getEdgeWidths().setMapping((ValueMap2<TEdge, Object>) mapper);
  }
  public final void setEdgeWidthsMap(@Nullable Map<TEdge, ? extends Object> map) {
    getEdgeWidths().setDictionary((Map<TEdge, Object>) map);
  }
  public final void setEdgeWidthValue(@Nullable Object value) {
    getEdgeWidths().setValue(value);
  }


  /**
   * Registered by apply under LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeDashes;
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeDashes() {
    edgeDashes = edgeDashes != null ? edgeDashes : new Lookup<>(null);
    return edgeDashes;
  }
  public final void setEdgeDashes(@Nonnull Lookup<TEdge, Object> edgeDashes) {
    this.edgeDashes = edgeDashes;
  }
  public final void setEdgeDashesFunction(@Nullable Function<TEdge, ? extends Object> function) {
    getEdgeDashes().setFunction((Function<TEdge, Object>) function);
  }
  public final void setEdgeDashesMapper(@Nonnull ValueMap2<TEdge, ? extends Object> mapper) {
    getEdgeDashes().setMapping((ValueMap2<TEdge, Object>) mapper);
  }
  public final void setEdgeDashesMap(@Nullable Map<TEdge, ? extends Object> map) {
    getEdgeDashes().setDictionary((Map<TEdge, Object>) map);
  }
  public final void setEdgeDashValue(@Nullable Object value) {
    getEdgeDashes().setValue(value);
  }


  /**
   * Registered by apply under LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeArrows;
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeArrows() {
    edgeArrows = edgeArrows != null ? edgeArrows : new Lookup<>(null);
    return edgeArrows;
  }
  public final void setEdgeArrows(@Nonnull Lookup<TEdge, Object> edgeArrows) {
    this.edgeArrows = edgeArrows;
  }
  public final void setEdgeArrowsFunction(@Nullable Function<TEdge, ? extends Object> function) {
    getEdgeArrows().setFunction((Function<TEdge, Object>) function);
  }
  public final void setEdgeArrowsMapper(@Nonnull ValueMap2<TEdge, ? extends Object> mapper) {
    getEdgeArrows().setMapping((ValueMap2<TEdge, Object>) mapper);
  }
  public final void setEdgeArrowsMap(@Nullable Map<TEdge, ? extends Object> map) {
    getEdgeArrows().setDictionary((Map<TEdge, Object>) map);
  }
  public final void setEdgeArrowValue(@Nullable Object value) {
    getEdgeArrows().setValue(value);
  }


  /**
   * Reads the fields directly rather than through the getters, so a Lookup that was never created
   * or set is passed to applyLookup as null instead of being built here. The first argument of
   * each call names the value type that Lookup holds.
   */
  @Override
  @ApiMarker
  @Deprecated
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
    // The two ElementList lookups go first, then the node labels, then the four Object-valued edge
    // lookups.
    applyLookup(ElementList.class, accessor, ElementList.NODE_TYPE, edgeSourceLabels);
    applyLookup(ElementList.class, accessor, ElementList.EDGE_TYPE, edgeTargetLabels);
    applyLookup(NodeLabelValue.class, accessor, NodeLabelValue.NODE_LABEL_TYPE, nodeLabels);
    applyLookup(Object.class, accessor, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, edgeStyles);
    applyLookup(Object.class, accessor, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, edgeWidths);
    applyLookup(Object.class, accessor, LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY, edgeDashes);
    applyLookup(Object.class, accessor, LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY, edgeArrows);
  }
}
