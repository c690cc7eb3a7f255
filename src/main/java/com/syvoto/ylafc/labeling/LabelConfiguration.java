/*
 * Collects labeling settings and hands them to a Visitor in apply. Most settings are Lookup
 * objects keyed by node, edge, node label or edge label. Each getter creates its Lookup with a
 * null default on first use, and the Function, Provider, Map and Default setters all go through
 * that getter, so they configure one shared instance. apply first passes on the LabelDefaults
 * state, then registers each Lookup field under its key, then clears the two decorator caches and
 * registers them. apply reads the Lookup fields directly instead of calling the getters, so a
 * Lookup that no getter or setter ever created reaches the visitor as null.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.Lookup;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds configuration settings for labeling and applies them to a visitor.
 */
public final class LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  
  /**
   * Created once per configuration and never replaced; getLabelDefaults returns this same
   * instance, and apply passes its state on to the visitor.
   */
  private final LabelDefaults<TNode, TEdge, TNodeLabel, TEdgeLabel> labelDefaults = 
      new LabelDefaults<TNode, TEdge, TNodeLabel, TEdgeLabel>(
          LayoutDefaults.PLACE_NODE_LABELS_KEY,
          LayoutDefaults.PLACE_EDGE_LABELS_KEY
          );

  /**
   * Returns the single final instance, so changes made through it are the ones apply passes to the
   * visitor.
   */
  @Nonnull
  public final LabelDefaults<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelDefaults()
  {
    return labelDefaults;
  }
  
  /**
   * Created lazily by getEdgeLabelStyle; until then it stays null, and apply passes it to the
   * visitor in that state.
   */
  private Lookup<TEdgeLabel, LabelingCosts> edgeLabelStyle;

  @Nonnull
  public final Lookup<TEdgeLabel, LabelingCosts> getEdgeLabelStyle() {
    // On the first call this builds a Lookup with a null default and stores it in the field. Later
    // calls return that same object, which is why the Function, Provider, Map and Default setters
    // below all change one shared lookup.
    return edgeLabelStyle = edgeLabelStyle != null ? edgeLabelStyle
        : new Lookup<TEdgeLabel, LabelingCosts>((LabelingCosts) null);
  }
  
  /**
   * Swaps out the whole lookup. Anything set earlier through the Function, Provider, Map or
   * Default setters stayed on the old instance and no longer applies.
   */
  public final void setEdgeLabelStyle(@Nonnull Lookup<TEdgeLabel, LabelingCosts> value) {
    edgeLabelStyle = value;
  }
  
  /**
   * Goes through the getter, so the lookup is created first if needed; a null function is passed
   * through unchanged.
   */
  public final void setEdgeLabelStyleFunction(
      @Nullable Function<TEdgeLabel, ? extends LabelingCosts> value) {
    // Unchecked cast from the wildcard type: the function is stored as one returning LabelingCosts.
    // The Provider and Map setters use the same cast.
    getEdgeLabelStyle().setFunction((Function<TEdgeLabel, LabelingCosts>)value);;
  }

  /**
   * The provider becomes the lookup's mapping through the same cast used by the Function setter.
   */
  public final void setEdgeLabelStyleProvider(
      @Nonnull Cache<TEdgeLabel, ? extends LabelingCosts> value) {
    getEdgeLabelStyle().setMapping((Cache<TEdgeLabel, LabelingCosts>)value);
  }

  /**
   * The map becomes the lookup's dictionary; a null map is passed through as is.
   */
  public final void setEdgeLabelStyleMap(@Nullable Map<TEdgeLabel, ? extends LabelingCosts> value) {
    getEdgeLabelStyle().setDictionary((Map<TEdgeLabel, LabelingCosts>)value);
  }

  public final void setEdgeLabelStyleDefault(@Nullable LabelingCosts value) {
    getEdgeLabelStyle().setValue(value);
  }

  /**
   * Node-label counterpart of edgeLabelStyle. It follows the same lazy creation and the same
   * setters, and apply registers it under NODE_LABEL_STYLE.
   */
  private Lookup<TNodeLabel, LabelingCosts> nodeLabelStyle;

  @Nonnull
  public final Lookup<TNodeLabel, LabelingCosts> getNodeLabelStyle() {
    return nodeLabelStyle = nodeLabelStyle != null ? nodeLabelStyle
        : new Lookup<TNodeLabel, LabelingCosts>((LabelingCosts) null);
  }
  
  public final void setNodeLabelStyle(@Nonnull Lookup<TNodeLabel, LabelingCosts> value) {
    nodeLabelStyle = value;
  }
  
  public final void setNodeLabelStyleFunction(
      @Nullable Function<TNodeLabel, ? extends LabelingCosts> value) {
    getNodeLabelStyle().setFunction((Function<TNodeLabel, LabelingCosts>)value);;
  }

  public final void setNodeLabelStyleProvider(
      @Nonnull Cache<TNodeLabel, ? extends LabelingCosts> value) {
    getNodeLabelStyle().setMapping((Cache<TNodeLabel, LabelingCosts>)value);
  }

  public final void setNodeLabelStyleMap(@Nullable Map<TNodeLabel, ? extends LabelingCosts> value) {
    getNodeLabelStyle().setDictionary((Map<TNodeLabel, LabelingCosts>)value);
  }

  public final void setNodeLabelStyleDefault(@Nullable LabelingCosts value) {
    getNodeLabelStyle().setValue(value);
  }

  /**
   * Edge-label position lookup using the same lazy pattern; apply registers it under
   * EDGE_LABEL_POSITION as a SegmentChain value.
   */
  private Lookup<TEdgeLabel, SegmentChain> edgeLabelPosition;

  @Nonnull
  public final Lookup<TEdgeLabel, SegmentChain> getEdgeLabelPosition() {
    return edgeLabelPosition = edgeLabelPosition != null ? edgeLabelPosition
        : new Lookup<TEdgeLabel, SegmentChain>((SegmentChain) null);
  }
  
  public final void setEdgeLabelPosition(@Nonnull Lookup<TEdgeLabel, SegmentChain> value) {
    edgeLabelPosition = value;
  }
  
  public final void setEdgeLabelPositionFunction(
      @Nullable Function<TEdgeLabel, ? extends SegmentChain> value) {
    getEdgeLabelPosition().setFunction((Function<TEdgeLabel, SegmentChain>)value);;
  }

  public final void setEdgeLabelPositionProvider(
      @Nonnull Cache<TEdgeLabel, ? extends SegmentChain> value) {
    getEdgeLabelPosition().setMapping((Cache<TEdgeLabel, SegmentChain>)value);
  }

  public final void setEdgeLabelPositionMap(@Nullable Map<TEdgeLabel, ? extends SegmentChain> value) {
    getEdgeLabelPosition().setDictionary((Map<TEdgeLabel, SegmentChain>)value);
  }

  public final void setEdgeLabelPositionDefault(@Nullable SegmentChain value) {
    getEdgeLabelPosition().setValue(value);
  }

  /**
   * Node-label position lookup using the same lazy pattern; apply registers it under
   * NODE_LABEL_POSITION.
   */
  private Lookup<TNodeLabel, NodeLabelModelBase> nodeLabelPosition;

  @Nonnull
  public final Lookup<TNodeLabel, NodeLabelModelBase> getNodeLabelPosition() {
    return nodeLabelPosition = nodeLabelPosition != null ? nodeLabelPosition
        : new Lookup<TNodeLabel, NodeLabelModelBase>((NodeLabelModelBase) null);
  }
  
  public final void setNodeLabelPosition(@Nonnull Lookup<TNodeLabel, NodeLabelModelBase> value) {
    nodeLabelPosition = value;
  }
  
  public final void setNodeLabelPositionFunction(
      @Nullable Function<TNodeLabel, ? extends NodeLabelModelBase> value) {
    getNodeLabelPosition().setFunction((Function<TNodeLabel, NodeLabelModelBase>)value);;
  }

  public final void setNodeLabelPositionProvider(
      @Nonnull Cache<TNodeLabel, ? extends NodeLabelModelBase> value) {
    getNodeLabelPosition().setMapping((Cache<TNodeLabel, NodeLabelModelBase>)value);
  }

  public final void setNodeLabelPositionMap(@Nullable Map<TNodeLabel, ? extends NodeLabelModelBase> value) {
    getNodeLabelPosition().setDictionary((Map<TNodeLabel, NodeLabelModelBase>)value);
  }

  public final void setNodeLabelPositionDefault(@Nullable NodeLabelModelBase value) {
    getNodeLabelPosition().setValue(value);
  }

  /**
   * Edge-label model lookup; apply registers it under EDGE_LABEL_MODEL, the last of the plain
   * lookups it passes on.
   */
  private Lookup<TEdgeLabel, PortConfig.EdgeModel> edgeLabelModel;

  @Nonnull
  public final Lookup<TEdgeLabel, PortConfig.EdgeModel> getEdgeLabelModel() {
    return edgeLabelModel = edgeLabelModel != null ? edgeLabelModel
        : new Lookup<TEdgeLabel, PortConfig.EdgeModel>((PortConfig.EdgeModel) null);
  }
  
  public final void setEdgeLabelModel(@Nonnull Lookup<TEdgeLabel, PortConfig.EdgeModel> value) {
    edgeLabelModel = value;
  }
  
  public final void setEdgeLabelModelFunction(
      @Nullable Function<TEdgeLabel, ? extends PortConfig.EdgeModel> value) {
    getEdgeLabelModel().setFunction((Function<TEdgeLabel, PortConfig.EdgeModel>)value);;
  }

  public final void setEdgeLabelModelProvider(
      @Nonnull Cache<TEdgeLabel, ? extends PortConfig.EdgeModel> value) {
    getEdgeLabelModel().setMapping((Cache<TEdgeLabel, PortConfig.EdgeModel>)value);
  }

  public final void setEdgeLabelModelMap(@Nullable Map<TEdgeLabel, ? extends PortConfig.EdgeModel> value) {
    getEdgeLabelModel().setDictionary((Map<TEdgeLabel, PortConfig.EdgeModel>)value);
  }

  public final void setEdgeLabelModelDefault(@Nullable PortConfig.EdgeModel value) {
    getEdgeLabelModel().setValue(value);
  }

  /**
   * Node-label model lookup; apply registers it under NODE_LABEL_MODEL.
   */
  private Lookup<TNodeLabel, PortConfig.NodeModel> nodeLabelModel;

  @Nonnull
  public final Lookup<TNodeLabel, PortConfig.NodeModel> getNodeLabelModel() {
    return nodeLabelModel = nodeLabelModel != null ? nodeLabelModel
        : new Lookup<TNodeLabel, PortConfig.NodeModel>((PortConfig.NodeModel) null);
  }
  
  public final void setNodeLabelModel(@Nonnull Lookup<TNodeLabel, PortConfig.NodeModel> value) {
    nodeLabelModel = value;
  }
  
  public final void setNodeLabelModelFunction(
      @Nullable Function<TNodeLabel, ? extends PortConfig.NodeModel> value) {
    getNodeLabelModel().setFunction((Function<TNodeLabel, PortConfig.NodeModel>)value);;
  }

  public final void setNodeLabelModelProvider(
      @Nonnull Cache<TNodeLabel, ? extends PortConfig.NodeModel> value) {
    getNodeLabelModel().setMapping((Cache<TNodeLabel, PortConfig.NodeModel>)value);
  }

  public final void setNodeLabelModelMap(@Nullable Map<TNodeLabel, ? extends PortConfig.NodeModel> value) {
    getNodeLabelModel().setDictionary((Map<TNodeLabel, PortConfig.NodeModel>)value);
  }

  public final void setNodeLabelModelDefault(@Nullable PortConfig.NodeModel value) {
    getNodeLabelModel().setValue(value);
  }

  /**
   * Keyed by edge rather than by label. Despite the name, apply registers it under
   * LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeUserData;

  @Nonnull
  public final Lookup<TEdge, Object> getEdgeUserData() {
    // The untyped null here gives the same null default that the other getters spell out with a
    // cast.
    return edgeUserData = edgeUserData != null ? edgeUserData
        : new Lookup<TEdge, Object>(null);
  }
  
  public final void setEdgeUserData(@Nonnull Lookup<TEdge, Object> value) {
    edgeUserData = value;
  }
  
  public final void setEdgeUserDataFunction(
      @Nullable Function<TEdge, ? extends Object> value) {
    getEdgeUserData().setFunction((Function<TEdge, Object>)value);;
  }

  public final void setEdgeUserDataProvider(
      @Nonnull Cache<TEdge, ? extends Object> value) {
    getEdgeUserData().setMapping((Cache<TEdge, Object>)value);
  }

  public final void setEdgeUserDataMap(@Nullable Map<TEdge, ? extends Object> value) {
    getEdgeUserData().setDictionary((Map<TEdge, Object>)value);
  }

  public final void setEdgeUserDataDefault(@Nullable Object value) {
    getEdgeUserData().setValue(value);
  }

  /**
   * Edge-keyed like edgeUserData, but apply registers it under
   * LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY.
   */
  private Lookup<TEdge, Object> edgeTag;

  @Nonnull
  public final Lookup<TEdge, Object> getEdgeTag() {
    return edgeTag = edgeTag != null ? edgeTag
        : new Lookup<TEdge, Object>(null);
  }
  
  public final void setEdgeTag(@Nonnull Lookup<TEdge, Object> value) {
    edgeTag = value;
  }
  
  public final void setEdgeTagFunction(
      @Nullable Function<TEdge, ? extends Object> value) {
    getEdgeTag().setFunction((Function<TEdge, Object>)value);;
  }

  public final void setEdgeTagProvider(
      @Nonnull Cache<TEdge, ? extends Object> value) {
    getEdgeTag().setMapping((Cache<TEdge, Object>)value);
  }

  public final void setEdgeTagMap(@Nullable Map<TEdge, ? extends Object> value) {
    getEdgeTag().setDictionary((Map<TEdge, Object>)value);
  }

  public final void setEdgeTagDefault(@Nullable Object value) {
    getEdgeTag().setValue(value);
  }

  /**
   * Node-keyed insets. apply registers them under LayoutDefaults.NODE_MARGIN_KEY.
   */
  private Lookup<TNode, InsetsD> nodeGeometry;

  @Nonnull
  public final Lookup<TNode, InsetsD> getNodeGeometry() {
    return nodeGeometry = nodeGeometry != null ? nodeGeometry
        : new Lookup<TNode, InsetsD>((InsetsD) null);
  }
  
  public final void setNodeGeometry(@Nonnull Lookup<TNode, InsetsD> value) {
    nodeGeometry = value;
  }
  
  /**
   * Unlike the other groups, the setters here take exact InsetsD types with no wildcard, so the
   * value is passed on without a cast.
   */
  public final void setNodeGeometryFunction(
      @Nullable Function<TNode, InsetsD> value) {
    getNodeGeometry().setFunction(value);;
  }

  public final void setNodeGeometryProvider(
      @Nonnull Cache<TNode, InsetsD> value) {
    getNodeGeometry().setMapping(value);
  }

  public final void setNodeGeometryMap(@Nullable Map<TNode, InsetsD> value) {
    getNodeGeometry().setDictionary(value);
  }

  public final void setNodeGeometryDefault(@Nullable InsetsD value) {
    getNodeGeometry().setValue(value);
  }

  /**
   * Edge-label LabelParameters lookup; apply registers it under LabelParameters.EDGE_LAYOUT.
   */
  private Lookup<TEdgeLabel, LabelParameters> edgeLabelLayout;

  @Nonnull
  public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelLayout() {
    return edgeLabelLayout = edgeLabelLayout != null ? edgeLabelLayout
        : new Lookup<TEdgeLabel, LabelParameters>((LabelParameters) null);
  }
  
  public final void setEdgeLabelLayout(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
    edgeLabelLayout = value;
  }
  
  public final void setEdgeLabelLayoutFunction(
      @Nullable Function<TEdgeLabel, ? extends LabelParameters> value) {
    getEdgeLabelLayout().setFunction((Function<TEdgeLabel, LabelParameters>)value);;
  }

  public final void setEdgeLabelLayoutProvider(
      @Nonnull Cache<TEdgeLabel, ? extends LabelParameters> value) {
    getEdgeLabelLayout().setMapping((Cache<TEdgeLabel, LabelParameters>)value);
  }

  public final void setEdgeLabelLayoutMap(@Nullable Map<TEdgeLabel, ? extends LabelParameters> value) {
    getEdgeLabelLayout().setDictionary((Map<TEdgeLabel, LabelParameters>)value);
  }

  public final void setEdgeLabelLayoutDefault(@Nullable LabelParameters value) {
    getEdgeLabelLayout().setValue(value);
  }
  
  /**
   * Final and without a setter: callers read and fill this one instance through the getter, but
   * apply clears it on every call, so entries added before apply do not survive it.
   */
  private final Cache<TNodeLabel, LabelCandidate> nodeLabelDecorators = new DefaultValueMap<>((LabelCandidate) null);
  
  /**
   * Always returns the same final cache. Anything put into it before apply is removed when apply
   * clears it.
   */
  @Nonnull
  public final Cache<TNodeLabel, LabelCandidate> getNodeLabelDecorators() {
      return nodeLabelDecorators;
  }
  
  /**
   * Edge-label counterpart of nodeLabelDecorators, cleared the same way in apply.
   */
  private final Cache<TEdgeLabel, LabelCandidate> edgeLabelDecorators = new DefaultValueMap<>((LabelCandidate) null);
  
  @Nonnull
  public final Cache<TEdgeLabel, LabelCandidate> getEdgeLabelDecorators() {
    return edgeLabelDecorators;
  }
  
  /**
   * The order of steps is fixed: defaults first, then the plain lookups, then each decorator cache
   * is cleared before it is registered. Calling apply twice registers the same Lookup objects
   * again, and both times the decorator caches are empty.
   */
  @Override
  @Deprecated
  @ApiMarker
  public void apply(
      Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor) 
  {
    // Passes on the node-label and edge-label placement flags that labelDefaults was built with,
    // before any per-element values are set.
    getLabelDefaults().apply(visitor);
    
    // Uses the raw field, not getEdgeUserData, so nothing is created here; a lookup that was never
    // set up is passed as null.
    setEdgeValue(Object.class, visitor, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeUserData);  
    setEdgeValue(Object.class, visitor, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeTag);
    // The class argument tells the visitor what value type the lookup holds; it matches the
    // Lookup's second type parameter in every call that follows.
    setEdgeLabelValue(SegmentChain.class, visitor, PortConfig.EDGE_LABEL_POSITION, edgeLabelPosition);
    setNodeLabelValue(NodeLabelModelBase.class, visitor, PortConfig.NODE_LABEL_POSITION, nodeLabelPosition);
    setEdgeLabelValue(LabelingCosts.class, visitor, PortConfig.EDGE_LABEL_STYLE, edgeLabelStyle);
    setNodeLabelValue(LabelingCosts.class, visitor, PortConfig.NODE_LABEL_STYLE, nodeLabelStyle);
    // Only node-keyed value in this method; InsetsD is registered as the node margin.
    setNodeValue(InsetsD.class, visitor, LayoutDefaults.NODE_MARGIN_KEY, nodeGeometry);
    setEdgeLabelValue(LabelParameters.class, visitor, LabelParameters.EDGE_LAYOUT, edgeLabelLayout);
    setNodeLabelValue(PortConfig.NodeModel.class, visitor, PortConfig.NODE_LABEL_MODEL, nodeLabelModel);
    setEdgeLabelValue(PortConfig.EdgeModel.class, visitor, PortConfig.EDGE_LABEL_MODEL, edgeLabelModel);
    ((DefaultValueMap<TNodeLabel, LabelCandidate>) getNodeLabelDecorators()).clear();
    // The clear just above empties this cache, so each apply call hands the visitor an empty map
    // and no decorators from an earlier call remain. The cast holds because the getter always
    // returns the final DefaultValueMap field.
    setNodeLabelProvider(LabelCandidate.class, visitor, PortConfig.NODE_LABEL_DECORATORS, getNodeLabelDecorators());
    ((DefaultValueMap<TEdgeLabel, LabelCandidate>)getEdgeLabelDecorators()).clear();
    // Registered after the clear on the line above, so the visitor receives the same cache
    // instance, empty, as it does for node-label decorators.
    setEdgeLabelProvider(LabelCandidate.class, visitor, PortConfig.EDGE_LABEL_DECORATORS, getEdgeLabelDecorators());
  }
}
