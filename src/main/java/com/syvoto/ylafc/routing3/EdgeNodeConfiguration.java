package com.syvoto.ylafc.routing3;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.GeometryCopies;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Node, edge and label data that is applied to a graph accessor.
 */
public final class EdgeNodeConfiguration<TNode extends TNodeEdge, TEdge extends TNodeEdge, TNodeEdge, TNodeLabel, TEdgeLabel> extends com.syvoto.ylafc.layout2.ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /** Backing field for {@link #getEdgePoints()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Iterable<com.syvoto.ylafc.geometry.PointLike>> edgePoints;

  /**
   * A specification how to position the ends of an edge.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Iterable<com.syvoto.ylafc.geometry.PointLike>> getEdgePoints() {
    // The lookup is created lazily on first access and then kept, so repeated calls return the
    // same instance. Its default point list is null.
    return edgePoints = edgePoints != null ? edgePoints : new com.syvoto.ylafc.util.Lookup<TEdge,Iterable<com.syvoto.ylafc.geometry.PointLike>>(null);
  }

  /**
   * A specification how to position the ends of an edge.
   */
  public final void setEdgePoints(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Iterable<com.syvoto.ylafc.geometry.PointLike>> edgePoints) {
    this. edgePoints = edgePoints;
  }

  /**
   * A specification how to position the ends of an edge.
   */
  public final void setEdgePointsFunction(@Nullable Function<TEdge,? extends Iterable<? extends com.syvoto.ylafc.geometry.PointLike>> function) {
    // The raw cast lets a function with a narrower result type fill the lookup. Type safety rests
    // on the wildcard bound of the parameter.
    getEdgePoints().setFunction((Function)function);
  }

  /**
   * A specification how to position the ends of an edge.
   */
  public final void setEdgePointsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,? extends Iterable<? extends com.syvoto.ylafc.geometry.PointLike>> mapping) {
    getEdgePoints().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * A specification how to position the ends of an edge.
   */
  public final void setEdgePointsDictionary(@Nullable Map<TEdge,? extends Iterable<? extends com.syvoto.ylafc.geometry.PointLike>> values) {
    getEdgePoints().setDictionary((Map)values);
  }

  /**
   * A specification how to position the ends of an edge.
   */
  public final void setEdgePointsValue(@Nullable Iterable<com.syvoto.ylafc.geometry.PointLike> value) {
    // Passing null stores a null value rather than clearing the lookup.
    getEdgePoints().setValue((Iterable)value);
  }

  /** Backing field for {@link #getNodeBounds()} */
  private com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.RectLike> nodeBounds;

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.RectLike> getNodeBounds() {
    return nodeBounds = nodeBounds != null ? nodeBounds : new com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.RectLike>(null);
  }

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  public final void setNodeBounds(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.RectLike> nodeBounds) {
    this. nodeBounds = nodeBounds;
  }

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  public final void setNodeBoundsFunction(@Nullable Function<TNode,? extends com.syvoto.ylafc.geometry.RectLike> function) {
    getNodeBounds().setFunction((Function)function);
  }

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  public final void setNodeBoundsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,? extends com.syvoto.ylafc.geometry.RectLike> mapping) {
    getNodeBounds().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  public final void setNodeBoundsDictionary(@Nullable Map<TNode,? extends com.syvoto.ylafc.geometry.RectLike> values) {
    getNodeBounds().setDictionary((Map)values);
  }

  /**
   * The rectangles that specifify the current layout bounds of the nodes.
   */
  public final void setNodeBoundsValue(@Nullable com.syvoto.ylafc.geometry.RectLike value) {
    getNodeBounds().setValue(value);
  }

  /** Backing field for {@link #getEdgeWeight()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeWeight;

  /**
   * Specifies an edge weight for edges.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Double> getEdgeWeight() {
    // A weight lookup created by the getter starts with 0.
    return edgeWeight = edgeWeight != null ? edgeWeight : new com.syvoto.ylafc.util.Lookup<TEdge,Double>( 0d );
  }

  /**
   * Specifies an edge weight for edges.
   */
  public final void setEdgeWeight(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeWeight) {
    this. edgeWeight = edgeWeight;
  }

  /**
   * Specifies an edge weight for edges.
   */
  public final void setEdgeWeightFunction(@Nullable Function<TEdge,Double> function) {
    getEdgeWeight().setFunction(function);
  }

  /**
   * Specifies an edge weight for edges.
   */
  public final void setEdgeWeightMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,Double> mapping) {
    getEdgeWeight().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies an edge weight for edges.
   */
  public final void setEdgeWeightDictionary(@Nullable Map<TEdge,Double> values) {
    getEdgeWeight().setDictionary((Map)values);
  }

  /**
   * Specifies an edge weight for edges.
   */
  public final void setEdgeWeightValue(double value) {
    // The primitive is boxed here, so a Double is always stored, never null.
    getEdgeWeight().setValue((Double)value);
  }

  /** Backing field for {@link #isIncremental()} */
  private boolean incremental;

  /** Specifies whether the layout is an incremental (true) or a from scratch layout (false). */
  public final boolean isIncremental() {
    return incremental;
  }

  /** Specifies whether the layout is an incremental (true) or a from scratch layout (false). */
  public final void setIncremental(boolean incremental) {
    this. incremental = incremental;
  }

  /** Backing field for {@link #getNodeFilter()} */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeFilter;

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeFilter() {
    // The filter is created lazily. A filter that was never created is passed to apply as null.
    return nodeFilter = nodeFilter != null ? nodeFilter : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  public final void setNodeFilter(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeFilter) {
    this. nodeFilter = nodeFilter;
  }

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  public final void setNodeFilterMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeFilter().setMatcher(matcher);
  }

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  public final void setNodeFilterPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeFilter().setPredicate(predicate);
  }

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  public final void setNodeFilterIterable(@Nullable Iterable<TNode> iterable) {
    getNodeFilter().setIterable(iterable);
  }

  /**
   * Specifies which nodes should not be included in the current call of the layout.
   */
  public final void setNodeFilterItem(@Nullable TNode item) {
    getNodeFilter().setItem(item);
  }

  /** Backing field for {@link #getEdgeRoutingSettings()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,OrthogonalRoutingSettings> edgeRoutingSettings;

  /** Edge specific override of node alignment. */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,OrthogonalRoutingSettings> getEdgeRoutingSettings() {
    // Routing settings default to null, which leaves edges without an override.
    return edgeRoutingSettings = edgeRoutingSettings != null ? edgeRoutingSettings : new com.syvoto.ylafc.util.Lookup<TEdge,OrthogonalRoutingSettings>((OrthogonalRoutingSettings)null);
  }

  /** Edge specific override of node alignment. */
  public final void setEdgeRoutingSettings(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,OrthogonalRoutingSettings> edgeRoutingSettings) {
    this. edgeRoutingSettings = edgeRoutingSettings;
  }

  /** Edge specific override of node alignment. */
  public final void setEdgeRoutingSettingsFunction(@Nullable Function<TEdge,? extends OrthogonalRoutingSettings> function) {
    getEdgeRoutingSettings().setFunction((Function)function);
  }

  /** Edge specific override of node alignment. */
  public final void setEdgeRoutingSettingsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,? extends OrthogonalRoutingSettings> mapping) {
    getEdgeRoutingSettings().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /** Edge specific override of node alignment. */
  public final void setEdgeRoutingSettingsDictionary(@Nullable Map<TEdge,? extends OrthogonalRoutingSettings> values) {
    getEdgeRoutingSettings().setDictionary((Map)values);
  }

  /** Edge specific override of node alignment. */
  public final void setEdgeRoutingSettingsValue(@Nullable OrthogonalRoutingSettings value) {
    getEdgeRoutingSettings().setValue(value);
  }

  /** Backing field for {@link #getNodeAxes()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Axis> nodeAxes;

  /**
   * Specifies the preferred orientation of nodes.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Axis> getNodeAxes() {
    return nodeAxes = nodeAxes != null ? nodeAxes : new com.syvoto.ylafc.util.Lookup<TNode,Axis>((Axis)null);
  }

  /**
   * Specifies the preferred orientation of nodes.
   */
  public final void setNodeAxes(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Axis> nodeAxes) {
    this. nodeAxes = nodeAxes;
  }

  /**
   * Specifies the preferred orientation of nodes.
   */
  public final void setNodeAxesFunction(@Nullable Function<TNode,? extends Axis> function) {
    getNodeAxes().setFunction((Function)function);
  }

  /**
   * Specifies the preferred orientation of nodes.
   */
  public final void setNodeAxesMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,? extends Axis> mapping) {
    getNodeAxes().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies the preferred orientation of nodes.
   */
  public final void setNodeAxesDictionary(@Nullable Map<TNode,? extends Axis> values) {
    getNodeAxes().setDictionary((Map)values);
  }

  /**
   * Specifies the preferred orientation of nodes.
   */
  public final void setNodeAxesValue(@Nullable Axis value) {
    getNodeAxes().setValue(value);
  }

  /** Backing field for {@link #getNodeInsets()} */
  private com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.InsetsD> nodeInsets;

  /**
   * The current layout insets of the nodes.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.InsetsD> getNodeInsets() {
    return nodeInsets = nodeInsets != null ? nodeInsets : new com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.InsetsD>((com.syvoto.ylafc.geometry.InsetsD)null);
  }

  /**
   * The current layout insets of the nodes.
   */
  public final void setNodeInsets(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,com.syvoto.ylafc.geometry.InsetsD> nodeInsets) {
    this. nodeInsets = nodeInsets;
  }

  /**
   * The current layout insets of the nodes.
   */
  public final void setNodeInsetsFunction(@Nullable Function<TNode,com.syvoto.ylafc.geometry.InsetsD> function) {
    getNodeInsets().setFunction(function);
  }

  /**
   * The current layout insets of the nodes.
   */
  public final void setNodeInsetsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,com.syvoto.ylafc.geometry.InsetsD> mapping) {
    getNodeInsets().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * The current layout insets of the nodes.
   */
  public final void setNodeInsetsDictionary(@Nullable Map<TNode,com.syvoto.ylafc.geometry.InsetsD> values) {
    getNodeInsets().setDictionary((Map)values);
  }

  /**
   * The current layout insets of the nodes.
   */
  public final void setNodeInsetsValue(@Nullable com.syvoto.ylafc.geometry.InsetsD value) {
    getNodeInsets().setValue(value);
  }

  /** Backing field for {@link #getNodeValues()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Object> nodeValues;

  /**
   * Specifies the relative position of edges towards the node.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Object> getNodeValues() {
    return nodeValues = nodeValues != null ? nodeValues : new com.syvoto.ylafc.util.Lookup<TNode,Object>(null);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setNodeValues(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Object> nodeValues) {
    this. nodeValues = nodeValues;
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setNodeValuesFunction(@Nullable Function<TNode,? extends Object> function) {
    getNodeValues().setFunction((Function)function);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setNodeValuesMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,? extends Object> mapping) {
    getNodeValues().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setNodeValuesDictionary(@Nullable Map<TNode,? extends Object> values) {
    getNodeValues().setDictionary((Map)values);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setNodeValuesValue(@Nullable Object value) {
    getNodeValues().setValue(value);
  }

  /** Backing field for {@link #getNodeFinders()} */
  private com.syvoto.ylafc.util.TypedValueMap<TNode,SharedNodeFinder> nodeFinders;

  /** Shared node finders for individual nodes. */
  @Nonnull
  public final com.syvoto.ylafc.util.TypedValueMap<TNode,SharedNodeFinder> getNodeFinders() {
    // The map is keyed by the SharedNodeFinder class token, so it accepts only that value type.
    return nodeFinders = nodeFinders != null ? nodeFinders : new com.syvoto.ylafc.util.TypedValueMap<TNode,SharedNodeFinder>(SharedNodeFinder.class);
  }

  /** Shared node finders for individual nodes. */
  public final void setNodeFinders(@Nonnull com.syvoto.ylafc.util.TypedValueMap<TNode,SharedNodeFinder> nodeFinders) {
    this. nodeFinders = nodeFinders;
  }

  /** Backing field for {@link #getLabelConfiguration()} */
  private com.syvoto.ylafc.layout2.LabelConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> labelConfiguration;

  /**
   * The configuration of the label delegates and label placement properties.
   */
  @Nonnull
  public final com.syvoto.ylafc.layout2.LabelConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> getLabelConfiguration() {
    return labelConfiguration = labelConfiguration != null ? labelConfiguration : new com.syvoto.ylafc.layout2.LabelConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel>();
  }

  /**
   * The configuration of the label delegates and label placement properties.
   */
  public final void setLabelConfiguration(@Nonnull com.syvoto.ylafc.layout2.LabelConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> labelConfiguration) {
    this. labelConfiguration = labelConfiguration;
  }

  /** Backing field for {@link #getEdgeValues()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Object> edgeValues;

  /**
   * Specifies the relative position of edges towards the node.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Object> getEdgeValues() {
    return edgeValues = edgeValues != null ? edgeValues : new com.syvoto.ylafc.util.Lookup<TEdge,Object>(null);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setEdgeValues(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Object> edgeValues) {
    this. edgeValues = edgeValues;
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setEdgeValuesFunction(@Nullable Function<TEdge,? extends Object> function) {
    getEdgeValues().setFunction((Function)function);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setEdgeValuesMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,? extends Object> mapping) {
    getEdgeValues().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setEdgeValuesDictionary(@Nullable Map<TEdge,? extends Object> values) {
    getEdgeValues().setDictionary((Map)values);
  }

  /**
   * Specifies the relative position of edges towards the node.
   */
  public final void setEdgeValuesValue(@Nullable Object value) {
    getEdgeValues().setValue(value);
  }

  /** Backing field for {@link #getEdgeMarkers()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Object> edgeMarkers;

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Object> getEdgeMarkers() {
    return edgeMarkers = edgeMarkers != null ? edgeMarkers : new com.syvoto.ylafc.util.Lookup<TEdge,Object>(null);
  }

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  public final void setEdgeMarkers(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Object> edgeMarkers) {
    this. edgeMarkers = edgeMarkers;
  }

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  public final void setEdgeMarkersFunction(@Nullable Function<TEdge,? extends Object> function) {
    getEdgeMarkers().setFunction((Function)function);
  }

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  public final void setEdgeMarkersMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,? extends Object> mapping) {
    getEdgeMarkers().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  public final void setEdgeMarkersDictionary(@Nullable Map<TEdge,? extends Object> values) {
    getEdgeMarkers().setDictionary((Map)values);
  }

  /**
   * Edges that have assigned the same marker object will share common sequence space orthogonally to edge direction.
   */
  public final void setEdgeMarkersValue(@Nullable Object value) {
    getEdgeMarkers().setValue(value);
  }

  /** Backing field for {@link #getEdgeHints()} */
  private com.syvoto.ylafc.util.TypedValueMap<TEdge,RoutingHints> edgeHints;

  /** Contains constraint the router will fulfill. */
  @Nonnull
  public final com.syvoto.ylafc.util.TypedValueMap<TEdge,RoutingHints> getEdgeHints() {
    return edgeHints = edgeHints != null ? edgeHints : new com.syvoto.ylafc.util.TypedValueMap<TEdge,RoutingHints>(RoutingHints.class);
  }

  /** Contains constraint the router will fulfill. */
  public final void setEdgeHints(@Nonnull com.syvoto.ylafc.util.TypedValueMap<TEdge,RoutingHints> edgeHints) {
    this. edgeHints = edgeHints;
  }

  /** Backing field for {@link #getNodeIndex()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Integer> nodeIndex;

  /** Some volatile index of the nodes. */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Integer> getNodeIndex() {
    // An index lookup created by the getter gives 0 for every node until it is set.
    return nodeIndex = nodeIndex != null ? nodeIndex : new com.syvoto.ylafc.util.Lookup<TNode,Integer>( 0 );
  }

  /** Some volatile index of the nodes. */
  public final void setNodeIndex(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Integer> nodeIndex) {
    this. nodeIndex = nodeIndex;
  }

  /** Some volatile index of the nodes. */
  public final void setNodeIndexFunction(@Nullable Function<TNode,Integer> function) {
    getNodeIndex().setFunction(function);
  }

  /** Some volatile index of the nodes. */
  public final void setNodeIndexMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,Integer> mapping) {
    getNodeIndex().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /** Some volatile index of the nodes. */
  public final void setNodeIndexDictionary(@Nullable Map<TNode,Integer> values) {
    getNodeIndex().setDictionary((Map)values);
  }

  /** Some volatile index of the nodes. */
  public final void setNodeIndexValue(int value) {
    // Boxing means the stored index is never null.
    getNodeIndex().setValue((Integer)value);
  }

  /** Backing field for {@link #getNodeSelection()} */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeSelection;

  /**
   * Declares the current node selection for routing.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeSelection() {
    // apply reads the selection through this getter, so a selection filter is always registered,
    // even an empty one.
    return nodeSelection = nodeSelection != null ? nodeSelection : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  /**
   * Declares the current node selection for routing.
   */
  public final void setNodeSelection(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeSelection) {
    this. nodeSelection = nodeSelection;
  }

  /**
   * Declares the current node selection for routing.
   */
  public final void setNodeSelectionMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeSelection().setMatcher(matcher);
  }

  /**
   * Declares the current node selection for routing.
   */
  public final void setNodeSelectionPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeSelection().setPredicate(predicate);
  }

  /**
   * Declares the current node selection for routing.
   */
  public final void setNodeSelectionIterable(@Nullable Iterable<TNode> iterable) {
    getNodeSelection().setIterable(iterable);
  }

  /**
   * Declares the current node selection for routing.
   */
  public final void setNodeSelectionItem(@Nullable TNode item) {
    getNodeSelection().setItem(item);
  }

  /** A weak sequence between grid lines in grid domain. */
  private NodeOrdering<TNode> nodeOrdering;

  /** A weak sequence between grid lines in grid domain. */
  @Nonnull
  public final NodeOrdering<TNode> getNodeOrdering() {
    // The ordering is applied only if it was created here or set from outside.
    return nodeOrdering = nodeOrdering != null ? nodeOrdering : new NodeOrdering<TNode>();
  }

  /** A weak sequence between grid lines in grid domain. */
  public final void setNodeOrdering(@Nonnull NodeOrdering<TNode> nodeOrdering) {
    this. nodeOrdering = nodeOrdering;
  }

  /**
   * Auxiliary that can alter the graph structure, as long it is consistent with the input graph.
   */
  private ItemGraphEditor<TNode,TEdge,TNodeEdge> graphEditor;

  /**
   * Auxiliary that can alter the graph structure, as long it is consistent with the input graph.
   */
  @Nonnull
  public final ItemGraphEditor<TNode,TEdge,TNodeEdge> getGraphEditor() {
    // The editor is applied only if it was created here or set from outside.
    return graphEditor = graphEditor != null ? graphEditor : new ItemGraphEditor<TNode,TEdge,TNodeEdge>();
  }

  /**
   * Auxiliary that can alter the graph structure, as long it is consistent with the input graph.
   */
  public final void setGraphEditor(@Nonnull ItemGraphEditor<TNode,TEdge,TNodeEdge> graphEditor) {
    this. graphEditor = graphEditor;
  }

  /**
   * Nodes matched by this filter become LAYER_INCREMENTALLY in apply and all others become NONE.
   * A null field skips the incremental mode key entirely.
   */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeFlags;

  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeFlags() {
    // The filter is created lazily, like the other filters.
    return nodeFlags = nodeFlags != null ? nodeFlags : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  public final void setNodeFlags(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeFlags) {
    this. nodeFlags = nodeFlags;
  }

  /**
   * Specifies which nodes should be layered incrementally.
   */
  public final void setNodeFlagsMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeFlags().setMatcher(matcher);
  }

  /**
   * Specifies which nodes should be layered incrementally.
   */
  public final void setNodeFlagsPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeFlags().setPredicate(predicate);
  }

  /**
   * Specifies which nodes should be layered incrementally.
   */
  public final void setNodeFlagsIterable(@Nullable Iterable<TNode> iterable) {
    getNodeFlags().setIterable(iterable);
  }

  /**
   * Specifies which nodes should be layered incrementally.
   */
  public final void setNodeFlagsItem(@Nullable TNode item) {
    getNodeFlags().setItem(item);
  }

  /**
   * Edges matched by this filter become SEQUENCE_INCREMENTALLY in apply and all others become
   * NONE. A null field skips the sequence mode key.
   */
  private com.syvoto.ylafc.util.FilterBuilder<TEdge> edgeFlags;

  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TEdge> getEdgeFlags() {
    // The filter is created lazily, like the node flags.
    return edgeFlags = edgeFlags != null ? edgeFlags : new com.syvoto.ylafc.util.FilterBuilder<TEdge>();
  }

  public final void setEdgeFlags(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TEdge> edgeFlags) {
    this. edgeFlags = edgeFlags;
  }

  /**
   * Specifies which edges should be sequenced incrementally.
   */
  public final void setEdgeFlagsMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TEdge,Boolean> matcher) {
    getEdgeFlags().setMatcher(matcher);
  }

  /**
   * Specifies which edges should be sequenced incrementally.
   */
  public final void setEdgeFlagsPredicate(@Nullable Predicate<TEdge> predicate) {
    getEdgeFlags().setPredicate(predicate);
  }

  /**
   * Specifies which edges should be sequenced incrementally.
   */
  public final void setEdgeFlagsIterable(@Nullable Iterable<TEdge> iterable) {
    getEdgeFlags().setIterable(iterable);
  }

  /**
   * Specifies which edges should be sequenced incrementally.
   */
  public final void setEdgeFlagsItem(@Nullable TEdge item) {
    getEdgeFlags().setItem(item);
  }

  /**
   * The id map is final and created eagerly as a DefaultValueMap, so getNodeIds() is never null,
   * the cast to DefaultValueMap in apply always holds, and there is no setter to swap it.
   */
  private final com.syvoto.ylafc.util.ValueMap2<TNode, Integer> nodeIds = new com.syvoto.ylafc.util.DefaultValueMap<>((Integer)null);

    /**
     * Receives the node ids calculated by the layout. It is cleared each time the properties are applied.
     */
    @Nonnull
    public final com.syvoto.ylafc.util.ValueMap2<TNode, Integer> getNodeIds() {
      return nodeIds;
    }

    /**
     * The rank map follows the same rule as the id map: final, eager, never replaced, and cleared
     * on every apply.
     */
    private final com.syvoto.ylafc.util.ValueMap2<TNode, Integer> nodeRanks = new com.syvoto.ylafc.util.DefaultValueMap<>((Integer)null);

    /**
     * Receives the node ranks calculated by the layout. It is cleared each time the properties are applied.
     */
    @Nonnull
    public final com.syvoto.ylafc.util.ValueMap2<TNode, Integer> getNodeRanks() {
      return nodeRanks;
    }

  /** An arrangement of rows and columns for a set of nodes that shall be aligned alongside with edge routing. */
  private com.syvoto.ylafc.layout2.GridLayoutData<TNode,TEdge,TNodeLabel,TEdgeLabel> gridData;

  /** An arrangement of rows and columns for a set of nodes that shall be aligned alongside with edge routing. */
  @Nonnull
  public final com.syvoto.ylafc.layout2.GridLayoutData<TNode,TEdge,TNodeLabel,TEdgeLabel> getGridData() {
    // Grid data is applied only if it was created here or set from outside.
    return gridData = gridData != null ? gridData : new com.syvoto.ylafc.layout2.GridLayoutData<TNode,TEdge,TNodeLabel,TEdgeLabel>();
  }

  /** An arrangement of rows and columns for a set of nodes that shall be aligned alongside with edge routing. */
  public final void setGridData(@Nonnull com.syvoto.ylafc.layout2.GridLayoutData<TNode,TEdge,TNodeLabel,TEdgeLabel> gridData) {
    this. gridData = gridData;
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeMarks;

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeMarks() {
    return nodeMarks = nodeMarks != null ? nodeMarks : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  public final void setNodeMarks(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeMarks) {
    this. nodeMarks = nodeMarks;
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  public final void setNodeMarksMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeMarks().setMatcher(matcher);
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  public final void setNodeMarksPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeMarks().setPredicate(predicate);
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  public final void setNodeMarksIterable(@Nullable Iterable<TNode> iterable) {
    getNodeMarks().setIterable(iterable);
  }

  /**-
   * Designates the nodes whose vertical axis should be aligned to a certain row vertical lane in an editing mode,
   * if possible.
   */
  public final void setNodeMarksItem(@Nullable TNode item) {
    getNodeMarks().setItem(item);
  }

  /** Backing field for {@link #getNodeLevels()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Integer> nodeLevels;

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Integer> getNodeLevels() {
    // A level lookup created by the getter gives 0 for every node.
    return nodeLevels = nodeLevels != null ? nodeLevels : new com.syvoto.ylafc.util.Lookup<TNode,Integer>( 0 );
  }

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  public final void setNodeLevels(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Integer> nodeLevels) {
    this. nodeLevels = nodeLevels;
  }

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  public final void setNodeLevelsFunction(@Nullable Function<TNode,Integer> function) {
    getNodeLevels().setFunction(function);
  }

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  public final void setNodeLevelsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,Integer> mapping) {
    getNodeLevels().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  public final void setNodeLevelsDictionary(@Nullable Map<TNode,Integer> values) {
    getNodeLevels().setDictionary((Map)values);
  }

  /**
   * Specifies a sequence of layer ortogonal to edge direction.
   */
  public final void setNodeLevelsValue(int value) {
    getNodeLevels().setValue((Integer)value);
  }

  /** Backing field for {@link #getEdgeCosts()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeCosts;

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Double> getEdgeCosts() {
     // A fresh candidate is built on every call but is kept only while the field is still null.
     // The first call stores it, so a never-set cost lookup uses default 1.
     com.syvoto.ylafc.util.Lookup<TEdge,Double> candidate = new com.syvoto.ylafc.util.Lookup<>(0d);
    candidate.setDefaultValue(1d);
    return edgeCosts = edgeCosts != null ? edgeCosts : candidate;
  }

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  public final void setEdgeCosts(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeCosts) {

      // the default edgeCost value is 1 !
      this.edgeCosts = LayoutUtils.addValue(edgeCosts, 1d);
  }

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  public final void setEdgeCostsFunction(@Nullable Function<TEdge,Double> function) {
    // The function goes onto whichever lookup the getter returns, so calling it first with a null
    // field also installs default 1.
    getEdgeCosts().setFunction((Function)function);
  }

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  public final void setEdgeCostsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,Double> mapping) {
    getEdgeCosts().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  public final void setEdgeCostsDictionary(@Nullable Map<TEdge,Double> values) {
    getEdgeCosts().setDictionary((Map)values);
  }

  /**
   * Specifies the relative cost in comparison to other edges.
   */
  public final void setEdgeCostsValue(double value) {
    getEdgeCosts().setValue((Double)value);
  }

  /** Backing field for {@link #getEdgeOffsets()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeOffsets;

  /**
   * An offset for edges.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Double> getEdgeOffsets() {
    return edgeOffsets = edgeOffsets != null ? edgeOffsets : new com.syvoto.ylafc.util.Lookup<TEdge,Double>( 0d );
  }

  /**
   * An offset for edges.
   */
  public final void setEdgeOffsets(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeOffsets) {
    this. edgeOffsets = edgeOffsets;
  }

  /**
   * An offset for edges.
   */
  public final void setEdgeOffsetsFunction(@Nullable Function<TEdge,Double> function) {
    getEdgeOffsets().setFunction(function);
  }

  /**
   * An offset for edges.
   */
  public final void setEdgeOffsetsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,Double> mapping) {
    getEdgeOffsets().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * An offset for edges.
   */
  public final void setEdgeOffsetsDictionary(@Nullable Map<TEdge,Double> values) {
    getEdgeOffsets().setDictionary((Map)values);
  }

  /**
   * An offset for edges.
   */
  public final void setEdgeOffsetsValue(double value) {
    getEdgeOffsets().setValue((Double)value);
  }

  /** Backing field for {@link #getEdgeSpacing()} */
  private com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeSpacing;

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdge,Double> getEdgeSpacing() {
     // As with edge costs, the candidate is kept only on the first call, and a never-set spacing
     // defaults to 1.
     com.syvoto.ylafc.util.Lookup<TEdge,Double> candidate = new com.syvoto.ylafc.util.Lookup<>(0d);
    candidate.setDefaultValue(1d);
    return edgeSpacing = edgeSpacing != null ? edgeSpacing : candidate;
  }

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  public final void setEdgeSpacing(@Nonnull com.syvoto.ylafc.util.Lookup<TEdge,Double> edgeSpacing) {

      // the default edgeSpacing value is 1 !
      this.edgeSpacing = LayoutUtils.addValue(edgeSpacing, 1d);
  }

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  public final void setEdgeSpacingFunction(@Nullable Function<TEdge,Double> function) {
    getEdgeSpacing().setFunction((Function)function);
  }

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  public final void setEdgeSpacingMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge,Double> mapping) {
    getEdgeSpacing().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  public final void setEdgeSpacingDictionary(@Nullable Map<TEdge,Double> values) {
    getEdgeSpacing().setDictionary((Map)values);
  }

  /**
   * The edge spacing, i.e. the minimum distance of routes with the same direction.
   */
  public final void setEdgeSpacingValue(double value) {
    getEdgeSpacing().setValue((Double)value);
  }

  /** Backing field for {@link #getNodeSpacing()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Double> nodeSpacing;

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Double> getNodeSpacing() {
     // A never-set node spacing defaults to 5. apply reads the field directly, so spacing reaches
     // the accessor only after this getter or a setter has run.
     com.syvoto.ylafc.util.Lookup<TNode,Double> candidate = new com.syvoto.ylafc.util.Lookup<>(0d);
    candidate.setDefaultValue(5d);
    return nodeSpacing = nodeSpacing != null ? nodeSpacing : candidate;
  }

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  public final void setNodeSpacing(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Double> nodeSpacing) {

      // the default nodeSpacing value is 5 !
      this.nodeSpacing = LayoutUtils.addValue(nodeSpacing, 5d);
  }

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  public final void setNodeSpacingFunction(@Nullable Function<TNode,Double> function) {
    getNodeSpacing().setFunction((Function)function);
  }

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  public final void setNodeSpacingMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,Double> mapping) {
    getNodeSpacing().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  public final void setNodeSpacingDictionary(@Nullable Map<TNode,Double> values) {
    getNodeSpacing().setDictionary((Map)values);
  }

  /**
   * The node spacing. This will be the minimum distance between the node corners of neighboring nodes.
   */
  public final void setNodeSpacingValue(double value) {
    getNodeSpacing().setValue((Double)value);
  }

  /** Backing field for {@link #getEdgeLabelParams()} */
  private com.syvoto.ylafc.util.Lookup<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters> edgeLabelParams;

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters> getEdgeLabelParams() {
    // Edge label parameters default to null, and apply publishes them under the LabelParameters
    // edge label key.
    return edgeLabelParams = edgeLabelParams != null ? edgeLabelParams : new com.syvoto.ylafc.util.Lookup<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters>((com.syvoto.ylafc.layout2.LabelParameters)null);
  }

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  public final void setEdgeLabelParams(@Nonnull com.syvoto.ylafc.util.Lookup<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters> edgeLabelParams) {
    this. edgeLabelParams = edgeLabelParams;
  }

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  public final void setEdgeLabelParamsFunction(@Nullable Function<TEdgeLabel,? extends com.syvoto.ylafc.layout2.LabelParameters> function) {
    getEdgeLabelParams().setFunction((Function)function);
  }

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  public final void setEdgeLabelParamsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdgeLabel,? extends com.syvoto.ylafc.layout2.LabelParameters> mapping) {
    getEdgeLabelParams().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  public final void setEdgeLabelParamsDictionary(@Nullable Map<TEdgeLabel,? extends com.syvoto.ylafc.layout2.LabelParameters> values) {
    getEdgeLabelParams().setDictionary((Map)values);
  }

  /**
   * Bind these label parameters to a graph item to route labels with advanced modes.
   */
  public final void setEdgeLabelParamsValue(@Nullable com.syvoto.ylafc.layout2.LabelParameters value) {
    getEdgeLabelParams().setValue(value);
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeHighlights;

  /**-
   * Designates nodes which should be highlighted.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeHighlights() {
    // Highlight, lock and mark filters are published in apply only if their fields are non-null.
    return nodeHighlights = nodeHighlights != null ? nodeHighlights : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  public final void setNodeHighlights(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeHighlights) {
    this. nodeHighlights = nodeHighlights;
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  public final void setNodeHighlightsMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeHighlights().setMatcher(matcher);
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  public final void setNodeHighlightsPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeHighlights().setPredicate(predicate);
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  public final void setNodeHighlightsIterable(@Nullable Iterable<TNode> iterable) {
    getNodeHighlights().setIterable(iterable);
  }

  /**-
   * Designates nodes which should be highlighted.
   */
  public final void setNodeHighlightsItem(@Nullable TNode item) {
    getNodeHighlights().setItem(item);
  }

  /** Backing field for {@link #getNodeLocks()} */
  private com.syvoto.ylafc.util.FilterBuilder<TNode> nodeLocks;

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.FilterBuilder<TNode> getNodeLocks() {
    // The lock filter is created lazily. apply passes null for locks that were never touched.
    return nodeLocks = nodeLocks != null ? nodeLocks : new com.syvoto.ylafc.util.FilterBuilder<TNode>();
  }

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  public final void setNodeLocks(@Nonnull com.syvoto.ylafc.util.FilterBuilder<TNode> nodeLocks) {
    this. nodeLocks = nodeLocks;
  }

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  public final void setNodeLocksMatcher(@Nullable com.syvoto.ylafc.util.ValueMap2<TNode,Boolean> matcher) {
    getNodeLocks().setMatcher(matcher);
  }

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  public final void setNodeLocksPredicate(@Nullable Predicate<TNode> predicate) {
    getNodeLocks().setPredicate(predicate);
  }

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  public final void setNodeLocksIterable(@Nullable Iterable<TNode> iterable) {
    getNodeLocks().setIterable(iterable);
  }

  /**
   * Nodes which are flagged with nodeLocks will not be modified by a layout algorithm.
   */
  public final void setNodeLocksItem(@Nullable TNode item) {
    getNodeLocks().setItem(item);
  }

  /** Backing field for {@link #getNodeComparators()} */
  private com.syvoto.ylafc.util.Lookup<TNode,Comparator<TNode>> nodeComparators;

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  @Nonnull
  public final com.syvoto.ylafc.util.Lookup<TNode,Comparator<TNode>> getNodeComparators() {
    // The comparator lookup defaults to null, meaning no comparator for that node.
    return nodeComparators = nodeComparators != null ? nodeComparators : new com.syvoto.ylafc.util.Lookup<TNode,Comparator<TNode>>((Comparator<TNode>)null);
  }

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  public final void setNodeComparators(@Nonnull com.syvoto.ylafc.util.Lookup<TNode,Comparator<TNode>> nodeComparators) {
    this. nodeComparators = nodeComparators;
  }

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  public final void setNodeComparatorsFunction(@Nullable Function<TNode,? extends Comparator<? extends TNode>> function) {
    // The raw cast accepts comparators of a node subtype. Callers must make sure such a comparator
    // is only asked to compare nodes it can handle.
    getNodeComparators().setFunction((Function)function);
  }

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  public final void setNodeComparatorsMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode,? extends Comparator<? extends TNode>> mapping) {
    getNodeComparators().setMapping((com.syvoto.ylafc.util.ValueMap2)mapping);
  }

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  public final void setNodeComparatorsDictionary(@Nullable Map<TNode,? extends Comparator<? extends TNode>> values) {
    getNodeComparators().setDictionary((Map)values);
  }

  /** Comparators for sorting candidate nodes when setting nodes to grid positions with a sequence
   * based approach.
   */
  public final void setNodeComparatorsValue(@Nullable Comparator<TNode> value) {
    // A null value stores a null comparator for every node that has no more specific entry.
    getNodeComparators().setValue(value);
  }

  /**
   * Applies the properties of this instance to the graph accessor.
   * @param cfg The graph accessor that will be modified.
   */
  @Override
  @Deprecated
  @com.syvoto.ylafc.util.ApiMarker
  public void apply(com.syvoto.ylafc.layout2.Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> cfg) {
    // Every property below is read from its backing field, not its getter, so a property whose
    // getter or setter was never called is passed on as null rather than as an empty lookup. Node
    // selection, node index, node ids and node ranks are the exceptions; they use getters and are
    // always applied.
    int debug = GraphItemContext.debugFlags;
    // Edge points go through GeometryCopies.copyPoints before they reach the accessor, and node
    // bounds go through copyRect in the same way.
    setEdgeValueMapped(
        Iterable.class, cfg,
        Attributes2.EDGE_POINTS, edgePoints,
        GeometryCopies::copyPoints);
    setNodeValueMapped(
        com.syvoto.ylafc.geometry.RectLike.class, cfg,
        Attributes2.NODE_BOUNDS, nodeBounds,
        GeometryCopies::copyRect);
    setNodeFlag(cfg, Attributes2.NODE_FILTER, nodeFilter);
    setEdgeValue(Double.class, cfg, Attributes2.EDGE_WEIGHT, edgeWeight);
    setNodeValue(Double.class, cfg, Attributes2.NODE_SPACING, nodeSpacing);

    setEdgeValue(OrthogonalRoutingSettings.class, cfg, Attributes2.EDGE_ROUTING_SETTINGS, edgeRoutingSettings);
    setNodeValue(Axis.class, cfg, Attributes2.NODE_AXIS, nodeAxes);
    // Insets, node values, edge values and edge markers travel under shared LayoutDefaults keys.
    // Each property needs its own key, so swapping keys would mix them up.
    setNodeValue(com.syvoto.ylafc.geometry.InsetsD.class, cfg, LayoutDefaults.NODE_MARGIN_KEY, nodeInsets);
    setNodeValue(Object.class, cfg, LayoutDefaults.NODE_TYPE_KEY, nodeValues);
    setEdgeValue(Object.class, cfg, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeValues);
    // Edge markers and edge values both carry Object, so only the different key keeps them apart
    // on the accessor.
    setEdgeValue(Object.class, cfg, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeMarkers);
    // Label settings are pushed only if a label configuration was created by the getter or a
    // setter.
    if (labelConfiguration != null) {
      labelConfiguration.apply(cfg);
    }

    // the mapping cleared after this block is always the node ranks mapping
    ValueMap2 ranksMapping;
    applyBeforeRanks: {
      // Incremental weighting runs only when the edgeWeight field is set, either by a setter or by
      // calling getEdgeWeight() once. Otherwise the edge spacing lookup goes straight in as the
      // default weight on line 1296.
      if (isIncremental() && edgeWeight != null) {
        // A separate lookup holds the derived weights so that the caller's edgeWeight and
        // edgeSpacing lookups are left unchanged.
        Lookup<TEdge, Double> edgeDefaultWeight = new Lookup<>(0d);
        edgeDefaultWeight.setMapping(new DefaultValueMap<>(0d));
        ValueMap2<TEdge, Double> weights = edgeWeight.toMapping();
        // Edge spacing is read through the field, not the getter, so a never-touched spacing
        // property gives a null mapping here and the 1.0 floor applies.
        ValueMap2<TEdge, Double> spacings = edgeSpacing != null ? edgeSpacing.toMapping() : null;
        // The derived weights cover only the edges the accessor lists at this moment. An edge
        // added later has no entry in edgeDefaultWeight's mapping.
        for (TEdge edge : cfg.edges()) {
          double w = weights.get2(edge);
          ranksMapping = spacings;
          if (debug != 0) break;
          double spacing = spacings != null ? spacings.get2(edge) : 1.0;
          // The stored weight is the larger of the edge weight plus one and the edge spacing. For
          // example, weight 2 with spacing 1 gives 3, and weight 0 with spacing 5 gives 5. With no
          // spacing lookup the floor is 1.0, so every edge gets at least 1.
          edgeDefaultWeight.getMapping().put2(edge, Math.max(w + 1, spacing));
          if (debug != 0) break;
        }

        setEdgeValue(Double.class, cfg, Attributes2.EDGE_DEFAULT_WEIGHT, edgeDefaultWeight);
        if (debug != 0) {
          setEdgeValue(Double.class, cfg, Attributes2.EDGE_DEFAULT_WEIGHT, edgeSpacing);
        }
      } else {
        setEdgeValue(Double.class, cfg, Attributes2.EDGE_DEFAULT_WEIGHT, edgeSpacing);
      }

      // Node ordering is applied before the graph editor's sequence ordering. Keep this order if
      // sequencing should build on the ordering.
      if (nodeOrdering != null) {
        nodeOrdering.applyOrdering(cfg);
      }

      if (graphEditor != null) {
        graphEditor.applySequenceOrdering(cfg);
      }
      if (nodeFlags != null) {
        // The matcher is built once at apply time and captured by the provider lambda.
        ValueMap2<TNode, Boolean> flags = nodeFlags.buildMatcher();
        // Each node maps to exactly one of two modes: a matched node is layered incrementally and
        // every other node gets NONE.
        ValueMap2<TNode, IncrementalMode> provider = ValueMap2.fromFunction(node -> flags.get2(node) ? IncrementalMode.LAYER_INCREMENTALLY : IncrementalMode.NONE, null);
        setNodeProvider(IncrementalMode.class, cfg, Attributes2.NODE_INCREMENTAL_MODE, provider);
      }
      if (edgeFlags != null) {
        ValueMap2<TEdge, Boolean> flags = edgeFlags.buildMatcher();
        // Edges follow the same two-way mapping: a matched edge is sequenced incrementally and any
        // other edge gets NONE.
        ValueMap2<TEdge, SequenceMode> provider = ValueMap2.fromFunction(edge -> flags.get2(edge) ? SequenceMode.SEQUENCE_INCREMENTALLY : SequenceMode.NONE, null);
        setEdgeProvider(SequenceMode.class, cfg, Attributes2.EDGE_SEQUENCE_MODE, provider);
      }
      // Node finders and edge hints are ValueMaps that register themselves under their key; they
      // are not wrapped in a lookup like the other properties.
      if (nodeFinders != null) {
        nodeFinders.applyTo(cfg, Attributes2.NODE_SHARED_FINDER);
      }
      if (edgeHints != null) {
        edgeHints.applyTo(cfg, Attributes2.EDGE_ROUTING_HINTS);

      }
      // to control selection based routing.
      setNodeFlag(cfg, RoutingHints.NODE_FLAG, getNodeSelection());
      // a possible index to distribute the global selection to individual edge or node values
      setNodeValue(Integer.class, cfg, RoutingHints.NODE_VALUE, getNodeIndex());

      // Tell node ids to the caller via the ids mapper
      ((DefaultValueMap<TNode, Integer>)getNodeIds()).clear();
      // Node ids are cleared before the provider is registered, so after a layout the map holds
      // only ids written during this apply, never stale ones from an earlier run.
      setNodeProvider(Integer.class, cfg, Attributes2.NODE_IDS, getNodeIds());
      // On this path the ranks mapping is the final DefaultValueMap from getNodeRanks(), so the
      // cast on the following clear succeeds.
      ranksMapping = getNodeRanks();
    }

    // Tell node ranks to the caller via the ranks mapper
    ((DefaultValueMap)ranksMapping).clear();
    // The layout writes ranks into the same instance that getNodeRanks() returns, so the caller
    // reads results from the map it already holds.
    setNodeProvider(Integer.class, cfg, Attributes2.NODE_RANKS, getNodeRanks());

    if (gridData != null) {
      gridData.apply(cfg);
    }

    setNodeFlag(cfg, Attributes2.NODE_MARKS, nodeMarks);
    // Node levels are published under the layer sequencer's layer id key. A lookup that was never
    // set gives default level 0.
    setNodeValue(Integer.class, cfg, LayerSequencer3.LAYER_ID_KEY, nodeLevels);
    // Edge costs pass through an identity mapper, so the accessor gets the lookup's values
    // unchanged.
    setEdgeValueMapped(Double.class, cfg,
        LayoutDefaults.EDGE_DIRECTEDNESS_KEY, edgeCosts,
        v -> v);
    setEdgeValue(Double.class, cfg, Attributes2.EDGE_OFFSETS, edgeOffsets);

    setEdgeLabelValue(LabelParameters.class, cfg, LabelParameters.EDGE_LABEL, edgeLabelParams);

    setNodeFlag(cfg, Attributes2.NODE_HIGHLIGHTS, nodeHighlights);
    setNodeFlag(cfg, Attributes2.NODE_LOCKS, nodeLocks);

    // Comparators have a dedicated setter because their value type is generic and cannot be passed
    // as a class token.
    setNodeComparatorValue(cfg, Attributes2.NODE_COMPARATORS, nodeComparators);
  }

}
