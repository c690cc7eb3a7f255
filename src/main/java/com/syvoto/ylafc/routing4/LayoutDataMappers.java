/*
 * Holds the configuration a caller fills before a routing run. It contains a filter for which
 * edges to route, five lookups and one grid layout data object. The lookups cover edge routing
 * settings, node margins, edge label parameters, and source and target group ids. Each lookup can
 * be fed a function, a ValueMap2 mapping, a Map or a single value. These setters forward to the
 * getter, so any of them brings the lookup into being. The direct replacement setters swap in a
 * whole new instance instead. In apply, each part is handed to the graph visitor under its own
 * key.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.Lookup;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the per-item lookups for a routing run and writes them into the graph in apply. Each
 * getter creates its lookup on the first call, with null as the default value, and returns that
 * same instance on later calls.
 */
public final class LayoutDataMappers<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
    /**
     * The filter holds Boolean values under the route-edges key and receives two suppliers,
     * returning true and false respectively.
     */
    @Nonnull
  public final ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> getBooleanMapper() {
    // Created lazily like the lookups. apply uses it only after this getter has been called.
    return this.__booleanMapper = this.__booleanMapper != null ? this.__booleanMapper : new ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean>(Boolean.class, com.syvoto.ylafc.layout2.LayoutDefaults.ROUTE_EDGES_KEY, () -> Boolean.valueOf(true), () -> Boolean.valueOf(false));
  }

  /**
   * In apply, the values of this lookup are written as edge routing settings under
   * Writer2.EDGE_ROUTING_SETTINGS_PROVIDER.
   */
  @Nonnull
  public final Lookup<TEdge, EdgeRoutingSettings> getEdgeBendMapper() {
    return this.__edgeBendMapper = this.__edgeBendMapper != null ? this.__edgeBendMapper : new Lookup<TEdge, EdgeRoutingSettings>((EdgeRoutingSettings)null);
  }
  /**
   * Replaces the lookup itself, so any function, mapping, dictionary or value given earlier
   * through the other edge-bend setters is dropped with the old instance. Later setters then
   * configure the new one.
   */
  public final void setEdgeBendMapper(@Nonnull Lookup<TEdge, EdgeRoutingSettings> edgeBendMapper) {
    this.__edgeBendMapper = edgeBendMapper;
  }

  /**
   * The double cast through the raw Function type turns the wildcard result into the lookup's
   * exact type, which a direct cast cannot do. Every returned value is still an
   * EdgeRoutingSettings, and a null function stays null.
   */
  public final void setEdgeBendFunction(@Nullable Function<TEdge, ? extends EdgeRoutingSettings> edgeBendFunction) {
    this.getEdgeBendMapper().setFunction((Function<TEdge,EdgeRoutingSettings>)(Function)edgeBendFunction);
  }

  /**
   * Like every feeding setter, this first creates the lookup if no getter or setter has done so.
   * From then on, apply passes that lookup on.
   */
  public final void setEdgeBendMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge, ? extends EdgeRoutingSettings> edgeBendMapping) {
    this.getEdgeBendMapper().setMapping((com.syvoto.ylafc.util.ValueMap2<TEdge, EdgeRoutingSettings>)(com.syvoto.ylafc.util.ValueMap2)edgeBendMapping);
  }

  /**
   * Hands the map to the lookup with the same raw-type cast as the function setter.
   */
  public final void setEdgeBendDictionary(@Nullable Map<TEdge, ? extends EdgeRoutingSettings> dictionary) {
    this.getEdgeBendMapper().setDictionary((Map<TEdge,EdgeRoutingSettings>)(Map)dictionary);
  }

  public final void setEdgeBendValue(@Nullable EdgeRoutingSettings edgeBendValue) {
    this.getEdgeBendMapper().setValue(edgeBendValue);
  }

  /**
   * Created with its no-argument constructor on the first request. Once it exists, apply passes
   * the graph to it.
   */
  @Nonnull
  public final com.syvoto.ylafc.layout2.GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getLayoutFactory() {
    return this.__layoutFactory = this.__layoutFactory != null ? this.__layoutFactory : new com.syvoto.ylafc.layout2.GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel>();
  }
  /**
   * Replaces the instance. apply applies it only if it was set or requested through the getter.
   */
  public final void setLayoutFactory(@Nonnull com.syvoto.ylafc.layout2.GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> layoutFactory) {
    this.__layoutFactory = layoutFactory;
  }

  /**
   * Keyed by node. In apply, its values are written as InsetsD under
   * LayoutDefaults.NODE_MARGIN_KEY.
   */
  @Nonnull
  public final Lookup<TNode, com.syvoto.ylafc.geometry.InsetsD> getNodeLayoutMapper() {
    return this.__nodeLayoutMapper = this.__nodeLayoutMapper != null ? this.__nodeLayoutMapper : new Lookup<TNode, com.syvoto.ylafc.geometry.InsetsD>((com.syvoto.ylafc.geometry.InsetsD)null);
  }
  public final void setNodeLayoutMapper(@Nonnull Lookup<TNode, com.syvoto.ylafc.geometry.InsetsD> nodeLayoutMapper) {
    this.__nodeLayoutMapper = nodeLayoutMapper;
  }

  /**
   * The node-margin setters take the exact InsetsD type rather than a wildcard, so they forward to
   * the lookup without casts.
   */
  public final void setNodeLayoutFunction(@Nullable Function<TNode, com.syvoto.ylafc.geometry.InsetsD> nodeLayoutFunction) {
    this.getNodeLayoutMapper().setFunction(nodeLayoutFunction);
  }

  public final void setNodeLayoutMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TNode, com.syvoto.ylafc.geometry.InsetsD> nodeLayoutMapping) {
    this.getNodeLayoutMapper().setMapping(nodeLayoutMapping);
  }

  public final void setNodeLayoutDictionary(@Nullable Map<TNode, com.syvoto.ylafc.geometry.InsetsD> dictionary) {
    this.getNodeLayoutMapper().setDictionary(dictionary);
  }

  public final void setNodeLayoutValue(@Nullable com.syvoto.ylafc.geometry.InsetsD nodeLayoutValue) {
    this.getNodeLayoutMapper().setValue(nodeLayoutValue);
  }

  /**
   * Keyed by edge label rather than by edge. In apply, it is written with setLabelValue under
   * LabelParameters.EDGE_LABEL_PROVIDER.
   */
  @Nonnull
  public final Lookup<TEdgeLabel, com.syvoto.ylafc.layout2.LabelParameters> getEdgeLabelMapper() {
    return this.__edgeLabelMapper = this.__edgeLabelMapper != null ? this.__edgeLabelMapper : new Lookup<TEdgeLabel, com.syvoto.ylafc.layout2.LabelParameters>((com.syvoto.ylafc.layout2.LabelParameters)null);
  }
  public final void setEdgeLabelMapper(@Nonnull Lookup<TEdgeLabel, com.syvoto.ylafc.layout2.LabelParameters> edgeLabelMapper) {
    this.__edgeLabelMapper = edgeLabelMapper;
  }

  public final void setEdgeLabelFunction(@Nullable Function<TEdgeLabel, ? extends com.syvoto.ylafc.layout2.LabelParameters> edgeLabelFunction) {
    this.getEdgeLabelMapper().setFunction((Function<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters>)(Function)edgeLabelFunction);
  }

  public final void setEdgeLabelMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdgeLabel, ? extends com.syvoto.ylafc.layout2.LabelParameters> edgeLabelMapping) {
    this.getEdgeLabelMapper().setMapping((com.syvoto.ylafc.util.ValueMap2<TEdgeLabel, com.syvoto.ylafc.layout2.LabelParameters>)(com.syvoto.ylafc.util.ValueMap2)edgeLabelMapping);
  }

  public final void setEdgeLabelDictionary(@Nullable Map<TEdgeLabel, ? extends com.syvoto.ylafc.layout2.LabelParameters> dictionary) {
    this.getEdgeLabelMapper().setDictionary((Map<TEdgeLabel,com.syvoto.ylafc.layout2.LabelParameters>)(Map)dictionary);
  }

  public final void setEdgeLabelValue(@Nullable com.syvoto.ylafc.layout2.LabelParameters edgeLabelValue) {
    this.getEdgeLabelMapper().setValue(edgeLabelValue);
  }

  /**
   * In apply, the values of this lookup are written under LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY,
   * so it supplies source-side group ids. Values of any object type are accepted.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeDataMapper() {
    return this.__edgeDataMapper = this.__edgeDataMapper != null ? this.__edgeDataMapper : new Lookup<TEdge, Object>((Object)null);
  }
  public final void setEdgeDataMapper(@Nonnull Lookup<TEdge, Object> edgeDataMapper) {
    this.__edgeDataMapper = edgeDataMapper;
  }

  public final void setEdgeDataFunction(@Nullable Function<TEdge, ? extends Object> edgeDataFunction) {
    this.getEdgeDataMapper().setFunction((Function<TEdge,Object>)(Function)edgeDataFunction);
  }

  public final void setEdgeDataMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge, ? extends Object> edgeDataMapping) {
    this.getEdgeDataMapper().setMapping((com.syvoto.ylafc.util.ValueMap2<TEdge, Object>)(com.syvoto.ylafc.util.ValueMap2)edgeDataMapping);
  }

  public final void setEdgeDataDictionary(@Nullable Map<TEdge, ? extends Object> dictionary) {
    this.getEdgeDataMapper().setDictionary((Map<TEdge,Object>)(Map)dictionary);
  }

  public final void setEdgeDataValue(@Nullable Object edgeDataValue) {
    this.getEdgeDataMapper().setValue(edgeDataValue);
  }

  /**
   * The target-side counterpart of the edge data lookup: apply writes its values under
   * LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeValueMapper() {
    return this.__edgeValueMapper = this.__edgeValueMapper != null ? this.__edgeValueMapper : new Lookup<TEdge, Object>((Object)null);
  }
  public final void setEdgeValueMapper(@Nonnull Lookup<TEdge, Object> edgeValueMapper) {
    this.__edgeValueMapper = edgeValueMapper;
  }

  public final void setEdgeValueFunction(@Nullable Function<TEdge, ? extends Object> edgeValueFunction) {
    this.getEdgeValueMapper().setFunction((Function<TEdge,Object>)(Function)edgeValueFunction);
  }

  public final void setEdgeValueMapping(@Nonnull com.syvoto.ylafc.util.ValueMap2<TEdge, ? extends Object> edgeValueMapping) {
    this.getEdgeValueMapper().setMapping((com.syvoto.ylafc.util.ValueMap2<TEdge, Object>)(com.syvoto.ylafc.util.ValueMap2)edgeValueMapping);
  }

  public final void setEdgeValueDictionary(@Nullable Map<TEdge, ? extends Object> dictionary) {
    this.getEdgeValueMapper().setDictionary((Map<TEdge,Object>)(Map)dictionary);
  }

  public final void setEdgeValueValue(@Nullable Object edgeValueValue) {
    this.getEdgeValueMapper().setValue(edgeValueValue);
  }

  /**
   * Fields are read directly rather than through the getters, so apply never creates anything. A
   * lookup never requested is passed on as null. The filter and the layout data are skipped
   * entirely when absent.
   */
  @Override
  @Deprecated
  @com.syvoto.ylafc.util.ApiMarker
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
    if (this.__booleanMapper != null) {
      this.__booleanMapper.apply(graph);
    }
    // Parts are written in a fixed order: the route filter, edge routing settings, grid data, node
    // margins, edge label parameters, then source and target group ids.
    setEdgeValue(EdgeRoutingSettings.class, graph, Writer2.EDGE_ROUTING_SETTINGS_PROVIDER, this.__edgeBendMapper);
    if (this.__layoutFactory != null) {
      this.__layoutFactory.apply(graph);
    }
    setNodeValue(com.syvoto.ylafc.geometry.InsetsD.class, graph, com.syvoto.ylafc.layout2.LayoutDefaults.NODE_MARGIN_KEY, this.__nodeLayoutMapper);
    setLabelValue(com.syvoto.ylafc.layout2.LabelParameters.class, graph, com.syvoto.ylafc.layout2.LabelParameters.EDGE_LABEL_PROVIDER, this.__edgeLabelMapper);
    setEdgeValue(Object.class, graph, com.syvoto.ylafc.layout2.LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, this.__edgeDataMapper);
    setEdgeValue(Object.class, graph, com.syvoto.ylafc.layout2.LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, this.__edgeValueMapper);
  }

  /**
   * Each field starts null and is set only through its own getter or setter. apply relies on that
   * to tell configured parts from untouched ones.
   */
  private ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> __booleanMapper;
  private Lookup<TEdge, EdgeRoutingSettings> __edgeBendMapper;
  private com.syvoto.ylafc.layout2.GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> __layoutFactory;
  private Lookup<TNode, com.syvoto.ylafc.geometry.InsetsD> __nodeLayoutMapper;
  private Lookup<TEdgeLabel, com.syvoto.ylafc.layout2.LabelParameters> __edgeLabelMapper;
  private Lookup<TEdge, Object> __edgeDataMapper;
  private Lookup<TEdge, Object> __edgeValueMapper;
}
