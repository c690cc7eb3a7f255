/*
 * Gathers node selections, a rectangle, edge bend sequences, node and edge lookups and two nested
 * settings objects, and writes them into a graph's key mappings in apply. Three FilterBuilder
 * selections (node set, pinned and ignored) each offer four ways to choose nodes: a boolean
 * ValueMap2, a Predicate, an Iterable or a single node. Each of these is forwarded to the lazily
 * created builder. Lookups follow the same pattern with function, mapping, map and constant-value
 * setters. nodeOrder is a plain field with no lazy default.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.RectLike;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout data that binds node selections and node and edge lookups to the keys of a graph.
 */
public final class LayoutDataBinder<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /**
   * Each selection, lookup and settings object starts null and is created on first access through
   * its getter. apply reads the fields directly, so one that was never touched reaches the
   * mapping helpers as null, not as an empty default.
   */
  private FilterBuilder<TNode> nodeSet;
  /**
   * No lazily created default here, so getNodeOrder returns the field as stored, possibly null.
   */
  private RectLike nodeOrder;
  /**
   * Created with a null constant on first access. apply writes its values under
   * RoutingKeys.EDGE_BENDS.
   */
  private Lookup<TEdge, Iterable<PointLike>> edgeBendMap;
  private FilterBuilder<TNode> pinnedNodes;
  private FilterBuilder<TNode> ignoredNodes;
  private Lookup<TNode, Object> nodeData;
  private Lookup<TNode, InsetsD> nodeValues;
  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> graphSettings;
  private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> groupSettings;
  private Lookup<TEdge, Object> edgeData;
  private Lookup<TEdge, Object> edgeValues;

  @Nonnull
  public final FilterBuilder<TNode> getNodeSet() {
    // Returns the same builder on later calls, so the select methods below all configure one
    // instance.
    return (this.nodeSet = (this.nodeSet != null) ? this.nodeSet : new FilterBuilder<>());
  }
  public final void setNodeSet(@Nonnull FilterBuilder<TNode> nodeSet) {
    this.nodeSet = nodeSet;
  }

  /**
   * These four methods forward to different FilterBuilder setters (setMatcher, setPredicate,
   * setIterable, setItem) on the builder from getNodeSet, creating it if absent.
   */
  public final void selectNodesByFunction(@Nullable ValueMap2<TNode, Boolean> predicate) {
    getNodeSet().setMatcher(predicate);
  }
  public final void selectNodesByPredicate(@Nullable java.util.function.Predicate<TNode> predicate) {
    getNodeSet().setPredicate(predicate);
  }
  public final void selectNodes(@Nullable Iterable<TNode> iterable) {
    getNodeSet().setIterable(iterable);
  }
  public final void selectNode(@Nullable TNode node) {
    getNodeSet().setItem(node);
  }

  @Nullable
  public final RectLike getNodeOrder() {
    return nodeOrder;
  }
  /**
   * Null is allowed and means apply writes nothing under NODE_ORDER.
   */
  public final void setNodeOrder(@Nullable RectLike oldGrid) {
    // Stores the reference as given. apply converts it to a Rectangle only when it runs.
    this.nodeOrder = oldGrid;
  }

  @Nonnull
  public final Lookup<TEdge, Iterable<PointLike>> getEdgeBendMap() {
    return (this.edgeBendMap = (this.edgeBendMap != null) ? this.edgeBendMap : new Lookup<>((Iterable<PointLike>)null));
  }
  public final void setEdgeBendMap(@Nonnull Lookup<TEdge, Iterable<PointLike>> edgeBendMap) {
    this.edgeBendMap = edgeBendMap;
  }

  public final void setEdgeBendFunction(@Nullable java.util.function.Function<TEdge,? extends Iterable<? extends PointLike>> edgeBendMap) {
     // The unchecked double cast lets a function returning any Iterable of any PointLike subtype
     // be stored as Function<TEdge, Iterable<PointLike>>. No element is converted here.
     getEdgeBendMap().setFunction((java.util.function.Function<TEdge, Iterable<PointLike>>)(java.util.function.Function<?,?>)edgeBendMap);
  }
  public final void setEdgeBendMapping(@Nonnull ValueMap2<TEdge,? extends Iterable<? extends PointLike>> edgeBendMap) {
    getEdgeBendMap().setMapping((ValueMap2<TEdge,Iterable<PointLike>>)(ValueMap2<?,?>)edgeBendMap);
  }
  public final void setEdgeBendsFromMap(@Nullable java.util.Map<TEdge,? extends Iterable<? extends PointLike>> edgeBendMap) {
    getEdgeBendMap().setDictionary((java.util.Map<TEdge,Iterable<PointLike>>)(java.util.Map<?,?>)edgeBendMap);
  }
  /**
   * Passes the sequence to the lookup's setValue, the same constant-value form as
   * setNodeDataValue.
   */
  public final void addEdgeBends(@Nullable Iterable<PointLike> edgeBendMap) {
    getEdgeBendMap().setValue(edgeBendMap);
  }

  @Nonnull
  public final FilterBuilder<TNode> getPinnedNodes() {
    // Same lazy pattern as getNodeSet. apply writes this selection under RoutingKeys.PINNED_NODES,
    // after the ignored nodes.
    return (this.pinnedNodes = (this.pinnedNodes != null) ? this.pinnedNodes : new FilterBuilder<>());
  }
  public final void setPinnedNodes(@Nonnull FilterBuilder<TNode> pinnedNodes) {
    this.pinnedNodes = pinnedNodes;
  }

  public final void selectPinnedNodesByFunction(@Nullable ValueMap2<TNode, Boolean> predicate) {
    getPinnedNodes().setMatcher(predicate);
  }
  public final void selectPinnedNodesByPredicate(@Nullable java.util.function.Predicate<TNode> predicate) {
    getPinnedNodes().setPredicate(predicate);
  }
  public final void selectPinnedNodes(@Nullable Iterable<TNode> iterable) {
    getPinnedNodes().setIterable(iterable);
  }
  public final void selectPinnedNode(@Nullable TNode node) {
    getPinnedNodes().setItem(node);
  }

  @Nonnull
  public final FilterBuilder<TNode> getIgnoredNodes() {
    // apply writes this selection under RoutingKeys.IGNORED_NODES, before the pinned selection.
    return (this.ignoredNodes = (this.ignoredNodes != null) ? this.ignoredNodes : new FilterBuilder<>());
  }
  public final void setIgnoredNodes(@Nonnull FilterBuilder<TNode> ignoredNodes) {
    this.ignoredNodes = ignoredNodes;
  }

  public final void selectIgnoredNodesByFunction(@Nullable ValueMap2<TNode, Boolean> predicate) {
    getIgnoredNodes().setMatcher(predicate);
  }
  public final void selectIgnoredNodesByPredicate(@Nullable java.util.function.Predicate<TNode> predicate) {
    getIgnoredNodes().setPredicate(predicate);
  }
  public final void selectIgnoredNodes(@Nullable Iterable<TNode> iterable) {
    getIgnoredNodes().setIterable(iterable);
  }
  public final void selectIgnoredNode(@Nullable TNode node) {
    getIgnoredNodes().setItem(node);
  }

  @Nonnull
  public final Lookup<TNode, Object> getNodeData() {
    // Created with a null constant on first access. apply writes it under RoutingKeys.NODE_DATA
    // through mapNodeValues.
    return (this.nodeData = (this.nodeData != null) ? this.nodeData : new Lookup<>(null));
  }
  public final void setNodeData(@Nonnull Lookup<TNode, Object> nodeData) {
    this.nodeData = nodeData;
  }

  public final void setNodeDataFunction(@Nullable java.util.function.Function<TNode,? extends Object> nodeData) {
     // The double cast through Function<?,?> widens the value type to Object. It is unchecked and
     // converts nothing, and the same holds for the mapping and map casts below.
     getNodeData().setFunction((java.util.function.Function<TNode, Object>)(java.util.function.Function<?,?>)nodeData);
  }
  public final void setNodeDataMapping(@Nonnull ValueMap2<TNode,? extends Object> nodeData) {
    getNodeData().setMapping((ValueMap2<TNode,Object>)(ValueMap2<?,?>)nodeData);
  }
  public final void setNodeDataMap(@Nullable java.util.Map<TNode,? extends Object> nodeData) {
    getNodeData().setDictionary((java.util.Map<TNode,Object>)(java.util.Map<?,?>)nodeData);
  }
  public final void setNodeDataValue(@Nullable Object nodeData) {
    getNodeData().setValue(nodeData);
  }

  /**
   * These insets are written under LayoutDefaults.NODE_MARGIN_KEY, not a RoutingKeys key.
   */
  @Nonnull
  public final Lookup<TNode, InsetsD> getNodeValues() {
    return (this.nodeValues = (this.nodeValues != null) ? this.nodeValues : new Lookup<>((InsetsD)null));
  }
  public final void setNodeValues(@Nonnull Lookup<TNode, InsetsD> nodeValues) {
    this.nodeValues = nodeValues;
  }

  public final void setNodeValueFunction(@Nullable java.util.function.Function<TNode,InsetsD> nodeValues) {
     getNodeValues().setFunction(nodeValues);
  }
  public final void setNodeValueMapping(@Nonnull ValueMap2<TNode,InsetsD> nodeValues) {
    getNodeValues().setMapping(nodeValues);
  }
  public final void setNodeValueMap(@Nullable java.util.Map<TNode,InsetsD> nodeValues) {
    getNodeValues().setDictionary(nodeValues);
  }
  public final void setNodeValue(@Nullable InsetsD nodeValues) {
    getNodeValues().setValue(nodeValues);
  }

  @Nonnull
  public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getGraphSettings() {
    // Calling this getter is enough for apply to run the settings, because apply only checks the
    // field for null. They run last, after every key has been written.
    return (this.graphSettings = (this.graphSettings != null) ? this.graphSettings : new LabelingConfiguration<>());
  }
  public final void setGraphSettings(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> graphSettings) {
    this.graphSettings = graphSettings;
  }

  @Nonnull
  public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getGroupSettings() {
    // Once created, apply runs it after the node data and margin lookups and before the two edge
    // group id lookups.
    return (this.groupSettings = (this.groupSettings != null) ? this.groupSettings : new GridLayoutData<>());
  }
  public final void setGroupSettings(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> groupSettings) {
    this.groupSettings = groupSettings;
  }

  /**
   * Written under LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY by apply.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeData() {
    return (this.edgeData = (this.edgeData != null) ? this.edgeData : new Lookup<>(null));
  }
  public final void setEdgeData(@Nonnull Lookup<TEdge, Object> edgeData) {
    this.edgeData = edgeData;
  }

  public final void setEdgeDataFunction(@Nullable java.util.function.Function<TEdge,? extends Object> edgeData) {
     getEdgeData().setFunction((java.util.function.Function<TEdge, Object>)(java.util.function.Function<?,?>)edgeData);
  }
  public final void setEdgeDataMapping(@Nonnull ValueMap2<TEdge,? extends Object> edgeData) {
    getEdgeData().setMapping((ValueMap2<TEdge,Object>)(ValueMap2<?,?>)edgeData);
  }
  public final void setEdgeDataMap(@Nullable java.util.Map<TEdge,? extends Object> edgeData) {
    getEdgeData().setDictionary((java.util.Map<TEdge,Object>)(java.util.Map<?,?>)edgeData);
  }
  public final void setEdgeDataValue(@Nullable Object edgeData) {
    getEdgeData().setValue(edgeData);
  }

  /**
   * Written under LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY by apply.
   */
  @Nonnull
  public final Lookup<TEdge, Object> getEdgeValues() {
    return (this.edgeValues = (this.edgeValues != null) ? this.edgeValues : new Lookup<>(null));
  }
  public final void setEdgeValues(@Nonnull Lookup<TEdge, Object> edgeValues) {
    this.edgeValues = edgeValues;
  }

  public final void setEdgeValueFunction(@Nullable java.util.function.Function<TEdge,? extends Object> edgeValues) {
     getEdgeValues().setFunction((java.util.function.Function<TEdge, Object>)(java.util.function.Function<?,?>)edgeValues);
  }
  public final void setEdgeValueMapping(@Nonnull ValueMap2<TEdge,? extends Object> edgeValues) {
    getEdgeValues().setMapping((ValueMap2<TEdge,Object>)(ValueMap2<?,?>)edgeValues);
  }
  public final void setEdgeValueMap(@Nullable java.util.Map<TEdge,? extends Object> edgeValues) {
    getEdgeValues().setDictionary((java.util.Map<TEdge,Object>)(java.util.Map<?,?>)edgeValues);
  }
  public final void setEdgeValue(@Nullable Object edgeValues) {
    getEdgeValues().setValue(edgeValues);
  }

  @Override
  @Deprecated
  @ApiMarker
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
    // Order of writes: node set, node order, edge bends, ignored then pinned nodes, node data and
    // margins, group settings, source and target edge group ids, graph settings.
    setNodeFlag(graph,RoutingKeys.NODE_SET,nodeSet);
    // The stored rectangle is converted with RectangleUtil.toRectangle and written through
    // setDefault, which takes a single value rather than a per-node lookup.
    if(this.getNodeOrder() != null) {
      setDefault(com.syvoto.ylafc.geometry.Rectangle.class,graph,RoutingKeys.NODE_ORDER,com.syvoto.ylafc.geometry.RectangleUtil.toRectangle(this.getNodeOrder()));
    }
    // GeometryCopies::copyPoints is supplied as the mapping function for the bend sequences
    // written under EDGE_BENDS.
    setEdgeValueMapped(Iterable.class,
                       graph,
                       RoutingKeys.EDGE_BENDS,
                       edgeBendMap,com.syvoto.ylafc.geometry.GeometryCopies::copyPoints);
    setNodeFlag(graph,RoutingKeys.IGNORED_NODES,ignoredNodes);
    setNodeFlag(graph,RoutingKeys.PINNED_NODES,pinnedNodes);
    mapNodeValues(Object.class,graph,RoutingKeys.NODE_DATA,nodeData);
    mapNodeValues(com.syvoto.ylafc.geometry.InsetsD.class,graph,com.syvoto.ylafc.layout2.LayoutDefaults.NODE_MARGIN_KEY,nodeValues);
    if (groupSettings != null) {
      groupSettings.apply(graph);
    }
    // edgeData goes to the source edge group id key and edgeValues to the target edge group id
    // key.
    mapEdgeValues(Object.class,
                  graph,
                  com.syvoto.ylafc.layout2.LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY,
                  edgeData);
    mapEdgeValues(Object.class,
                  graph,
                  com.syvoto.ylafc.layout2.LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY,
                  edgeValues);
    if (graphSettings != null) {
      graphSettings.apply(graph);
    }
  }
}
