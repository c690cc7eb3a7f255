/*
 * Collects optional per-element settings for a routing run and writes them to a graph visitor in
 * one pass. Each lookup, nested configuration or typed map is created lazily by its getter, so a
 * field stays null until its getter or a setter touches it. Setters either replace a whole lookup
 * or forward a function, mapping, map or default value to the lookup returned by the getter. apply
 * then writes every lookup under a fixed key, runs the nested configurations that exist against
 * the same graph, and finally adds the edge comparator if one was set.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.TypedValueMap;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups lookups and settings that are lazily created and written to a graph accessor.
 */
public final class DataProviderConfig <TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  /**
   * Each field below stays null until its getter or a setter runs. apply writes only what was
   * created or assigned.
   */
  private PathSearchConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> nodeData;
  /**
   * Per-edge NodeGaps lookup, written under EDGE_STYLE_KEY by apply.
   */
  private Lookup<TEdge, NodeGaps> edgeStyles;
  /**
   * Per-node-label and per-edge-label Double lookups, both created with a default of 0.
   */
  private Lookup<TNodeLabel, Double> nodeLabelValues;
  private Lookup<TEdgeLabel, Double> edgeLabelValues;
  /**
   * Per-node InsetsD lookup, written under NODE_MARGIN_KEY.
   */
  private Lookup<TNode, InsetsD> nodeShapes;
  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> layerData;
  /**
   * These two lookups supply the values written under SOURCE_EDGE_GROUP_ID_KEY and
   * TARGET_EDGE_GROUP_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeUserData;
  private Lookup<TEdge, Object> edgeTags;
  /**
   * Per-edge BackboneSettings map, written under EDGE_TYPE_KEY only if it exists.
   */
  private TypedValueMap<TEdge, BackboneSettings> edgeTypes;
  private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> labelConfig;
  private Lookup<TEdgeLabel, LabelParameters> edgeLabelPositions;
  /**
   * The only setting with no lazy creation: it stays null until assigned, and apply skips it while
   * null.
   */
  private Comparator<TEdge> edgeComparator;

  @Nonnull
  public final PathSearchConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> getNodeData() {
    // The first call creates and caches the object, so merely reading it makes apply include it.
    return nodeData = nodeData != null ? nodeData : new PathSearchConfig<TNode, TEdge, TNodeLabel, TEdgeLabel>();
  }

  @Nonnull
  public final Lookup<TEdge, NodeGaps> getEdgeStyles() {
    // The cast on null picks the constructor overload that takes a default value, so a new lookup
    // starts with a null default.
    return edgeStyles = edgeStyles != null ? edgeStyles : new Lookup<TEdge, NodeGaps>((NodeGaps)null);
  }


  /**
   * Replacing the lookup drops any function, mapping, map or default set earlier through the other
   * edge style setters, because those act on whatever instance the field holds; call this first if
   * you combine them.
   */
  public final void setEdgeStyles(@Nonnull final Lookup<TEdge, NodeGaps> edgeStyles) {
    this.edgeStyles = edgeStyles;
  }

  public final void setEdgeStyleFunction(@Nullable final Function<TEdge, ? extends NodeGaps> edgeStyleFunction) {
    // The unchecked cast lets a function whose result type is a subtype of NodeGaps fill a lookup
    // typed exactly to NodeGaps; a null function is passed on as it is.
    getEdgeStyles().setFunction((Function<TEdge, NodeGaps>) edgeStyleFunction);
  }

  public final void setEdgeStyleMapping(@Nonnull final ValueMap2<TEdge, ? extends NodeGaps> edgeStyleMap) {
    getEdgeStyles().setMapping((ValueMap2<TEdge, NodeGaps>) edgeStyleMap);
  }

  public final void setEdgeStyleMap(@Nullable final java.util.Map<TEdge, ? extends NodeGaps> edgeStyleMap) {
    getEdgeStyles().setDictionary((Map<TEdge, NodeGaps>) edgeStyleMap);
  }

  /**
   * Sets the value the lookup uses as its default, creating the lookup first if needed.
   */
  public final void setDefaultEdgeStyle(@Nullable final NodeGaps setDefaultEdgeStyle) {
    getEdgeStyles().setValue(setDefaultEdgeStyle);
  }


  @Nonnull
  public final Lookup<TNodeLabel, Double> getNodeLabelValues() {
    // Starts with a default of 0, so a label with nothing else configured takes the value 0.
    return nodeLabelValues = nodeLabelValues != null ? nodeLabelValues : new Lookup<TNodeLabel, Double>(0d);
  }

  public final void setNodeLabelValues(@Nonnull final Lookup<TNodeLabel, Double> nodeLabelValues) {
    this.nodeLabelValues = nodeLabelValues;
  }

  public final void setNodeLabelFunction(@Nullable final Function<TNodeLabel, Double> nodeLabelWeightFunction) {
    getNodeLabelValues().setFunction(nodeLabelWeightFunction);
  }

  public final void setNodeLabelMapping(@Nonnull final ValueMap2<TNodeLabel, Double> mapping) {
    getNodeLabelValues().setMapping(mapping);
  }

  public final void setNodeLabelMap(@Nullable final java.util.Map<TNodeLabel, Double> nodeLabelWeightMap) {
    getNodeLabelValues().setDictionary(nodeLabelWeightMap);
  }

  /**
   * The primitive argument is boxed to Double for the lookup.
   */
  public final void setDefaultNodeLabelValue(final double setDefaultNodeLabelValue) {
    getNodeLabelValues().setValue(setDefaultNodeLabelValue);
  }


  @Nonnull
  public final Lookup<TEdgeLabel, Double> getEdgeLabelValues() {
    return edgeLabelValues = edgeLabelValues != null ? edgeLabelValues :  new Lookup<TEdgeLabel, Double>(0d);
  }

  public final void setEdgeLabelValues(@Nonnull final Lookup<TEdgeLabel, Double> edgeLabelValues) {
    this.edgeLabelValues = edgeLabelValues;
  }

  public final void setEdgeLabelFunction(@Nullable final Function<TEdgeLabel, Double> edgeLabelWeightFunction) {
    getEdgeLabelValues().setFunction(edgeLabelWeightFunction);
  }

  public final void setEdgeLabelMapping(@Nonnull final ValueMap2<TEdgeLabel, Double> edgeLabelWeightMap) {
    getEdgeLabelValues().setMapping(edgeLabelWeightMap);
  }

  public final void setEdgeLabelMap(@Nullable final java.util.Map<TEdgeLabel, Double> edgeLabelWeightMap) {
    getEdgeLabelValues().setDictionary(edgeLabelWeightMap);
  }

  public final void setDefaultEdgeLabelValue(final double setDefaultEdgeLabel) {
    getEdgeLabelValues().setValue(setDefaultEdgeLabel);
  }


  @Nonnull
  public final Lookup<TNode, InsetsD> getNodeShapes() {
    // Starts with a null default, like the edge style lookup.
    return nodeShapes = nodeShapes != null ? nodeShapes : new Lookup<TNode, InsetsD>((InsetsD)null);
  }


  public final void setNodeShapes(@Nonnull final Lookup<TNode, InsetsD> nodeShapes) {
    this.nodeShapes = nodeShapes;
  }

  public final void setNodeShapeFunction(@Nullable final Function<TNode, InsetsD> setNodeShapeFunction) {
    getNodeShapes().setFunction(setNodeShapeFunction);
  }

  public final void setNodeShapeMapping(@Nonnull final ValueMap2<TNode, InsetsD> setNodeShapes) {
    getNodeShapes().setMapping(setNodeShapes);
  }

  public final void setNodeShapeMap(@Nullable final java.util.Map<TNode, InsetsD> setNodeShapes) {
    getNodeShapes().setDictionary(setNodeShapes);
  }

  public final void setDefaultNodeShape(@Nullable final InsetsD setDefaultNodeShape) {
    getNodeShapes().setValue(setDefaultNodeShape);
  }


  @Nonnull
  public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getLayerData() {
    // Nested configuration; apply lets it write its own data to the graph after all lookups are
    // written.
    return layerData = layerData != null ? layerData : new LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel>();
  }

  public final void setLayerData(@Nonnull final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> layerData) {
    this.layerData = layerData;
  }

  @Nonnull
  public final Lookup<TEdge, Object> getEdgeUserData() {
    // Created with a null default; the same holds for the edge tag lookup below.
    return edgeUserData = edgeUserData != null ? edgeUserData : new Lookup<TEdge, Object>(null);
  }

  public final void setEdgeUserDataValues(@Nonnull final Lookup<TEdge, Object> edgeUserData) {
    this.edgeUserData = edgeUserData;
  }

  public final void setEdgeUserDataFunction(@Nullable final Function<TEdge, ? extends Object> edgeUserDataFunction) {
    // Unchecked cast widens nothing at runtime; it only lets a function of any result type fit the
    // Object-typed lookup.
    getEdgeUserData().setFunction((Function<TEdge, Object>) edgeUserDataFunction);
  }

  public final void setEdgeUserDataMapping(@Nonnull final ValueMap2<TEdge, ? extends Object> edgeUserDataMap) {
    getEdgeUserData().setMapping((ValueMap2<TEdge, Object>) edgeUserDataMap);
  }

  public final void setEdgeUserDataMap(@Nullable final java.util.Map<TEdge, ? extends Object> edgeUserDataMap) {
    getEdgeUserData().setDictionary((Map<TEdge, Object>) edgeUserDataMap);
  }

  public final void setDefaultEdgeUserData(@Nullable final Object setDefaultEdgeUserData) {
    getEdgeUserData().setValue(setDefaultEdgeUserData);
  }

  @Nonnull
  public final Lookup<TEdge, Object> getEdgeTags() {
    return edgeTags = edgeTags != null ? edgeTags : new Lookup<TEdge, Object>(null);
  }

  public final void setEdgeTagValues(@Nonnull final Lookup<TEdge, Object> edgeTags) {
    this.edgeTags = edgeTags;
  }

  public final void setEdgeTagFunction(@Nullable final Function<TEdge, ? extends Object> getEdgeTagFunction) {
    getEdgeTags().setFunction((Function<TEdge, Object>) getEdgeTagFunction);
  }

  public final void setEdgeTagMapping(@Nonnull final ValueMap2<TEdge, ? extends Object> edgeTagMap) {
    getEdgeTags().setMapping((ValueMap2<TEdge, Object>) edgeTagMap);
  }

  public final void setEdgeTagMap(@Nullable final java.util.Map<TEdge, ? extends Object> edgeTagMap) {
    getEdgeTags().setDictionary((Map<TEdge, Object>) edgeTagMap);
  }

  public final void setDefaultEdgeTag(@Nullable final Object defaultEdgeTag) {
    getEdgeTags().setValue(defaultEdgeTag);
  }

  @Nonnull
  public final TypedValueMap<TEdge, BackboneSettings> getEdgeTypes() {
    // The class token lets the typed map check and label its values as BackboneSettings.
    return edgeTypes = edgeTypes != null ? edgeTypes : new TypedValueMap<TEdge, BackboneSettings>(BackboneSettings.class);
  }


  public final void setEdgeTypes(@Nonnull final TypedValueMap<TEdge, BackboneSettings> edgeTypes) {
    this.edgeTypes = edgeTypes;
  }

  @Nonnull
  public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelConfig() {
    // Another nested configuration that apply runs only when it exists.
    return labelConfig = labelConfig != null ? labelConfig : new GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel>();
  }

  public final void setLabelConfig(@Nonnull final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> labelConfig) {
    this.labelConfig = labelConfig;
  }

  @Nonnull
  public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelPositions() {
    // Starts with a null default position.
    return edgeLabelPositions = edgeLabelPositions != null ? edgeLabelPositions :  new Lookup<TEdgeLabel, LabelParameters>((LabelParameters)null);
  }

  public final void setEdgeLabelPositions(@Nonnull final Lookup<TEdgeLabel, LabelParameters> edgeLabelPositions) {
    this.edgeLabelPositions = edgeLabelPositions;
  }

  public final void setEdgeLabelPositionFunction(@Nullable final Function<TEdgeLabel, ? extends LabelParameters> edgeLabelPositionFunction) {
    getEdgeLabelPositions().setFunction((Function<TEdgeLabel, LabelParameters>) edgeLabelPositionFunction);
  }

  public final void setEdgeLabelPositionMapping(@Nonnull final ValueMap2<TEdgeLabel, ? extends LabelParameters> edgeLabelPositionMap) {
    getEdgeLabelPositions().setMapping((ValueMap2<TEdgeLabel, LabelParameters>) edgeLabelPositionMap);
  }

  public final void setEdgeLabelPositionMap(@Nullable final java.util.Map<TEdgeLabel, ? extends LabelParameters> edgeLabelPositionMap) {
    getEdgeLabelPositions().setDictionary((Map<TEdgeLabel, LabelParameters>) edgeLabelPositionMap);
  }

  public final void setDefaultEdgeLabelPosition(@Nullable final LabelParameters setDefaultEdgeLabelPosition) {
    getEdgeLabelPositions().setValue(setDefaultEdgeLabelPosition);
  }

  @Nullable
  public final Comparator<TEdge> getEdgeComparator() {
    return edgeComparator;
  }

  public final void setEdgeComparator(@Nullable final Comparator<TEdge> edgeComparator) {
    this.edgeComparator = edgeComparator;
  }

  /**
   * Writes the lookups, nested configurations and the edge comparator to the given graph.
   */
  @Override
  @Deprecated
  @ApiMarker
  public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
    // Each lookup is written with its value type token and key; fields never touched are still
    // null when passed here.
    applyLookup(NodeGaps.class, graph, LayoutConfigBuilder.EDGE_STYLE_KEY, edgeStyles);
    applyLookup(Double.class, graph, LayoutConfigBuilder.NODE_LABEL_KEY, nodeLabelValues);
    // Edge label values and edge label positions go through setLabelValue instead of applyLookup.
    setLabelValue(Double.class, graph, LayoutConfigBuilder.EDGE_LABEL_KEY, edgeLabelValues);
    applyLookup(InsetsD.class, graph, LayoutDefaults.NODE_MARGIN_KEY, nodeShapes);
    applyLookup(Object.class, graph, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeUserData);
    applyLookup(Object.class, graph, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeTags);
    setLabelValue(LabelParameters.class, graph, LabelParameters.DEFAULT, edgeLabelPositions);
    // The typed map writes itself under its key, and only when it was created.
    if (edgeTypes != null) {
      edgeTypes.applyTo(graph, LayoutConfigBuilder.EDGE_TYPE_KEY);
    }

    // The nested configurations apply after the lookups, in this order, and only those already
    // created.
    if (nodeData != null) {
      nodeData.apply(graph);
    }
    if (layerData != null) {
      layerData.apply(graph);
    }
    if (labelConfig != null) {
      labelConfig.apply(graph);
    }
    // Read through the getter, which never creates a comparator, so an unset comparator adds
    // nothing.
    @Nullable Comparator<TEdge> comp = getEdgeComparator();
    if (comp != null) {
      applyComparator(graph, LayoutConfigBuilder.EDGE_COMPARATOR_KEY, comp);
    }
  }
}
