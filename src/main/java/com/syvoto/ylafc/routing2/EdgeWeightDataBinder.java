/*
 * Collects per-edge weights, per-node data, per-node insets and three nested settings objects,
 * then writes them into a graph's key mappings when apply runs. Every getter creates its object on
 * first use. The function, mapping, map and value setters go through that getter and configure the
 * lookup in place, while setEdgeWeights, setNodeData and the other whole-object setters replace
 * it. apply reads the fields directly, so a nested object that was never fetched or set is
 * skipped.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout data that binds edge weights and node lookups to the keys of a graph.
 */
public final class EdgeWeightDataBinder<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /**
   * This filter has no setter. It exists only once getNodeMapping has been called, and only then
   * does apply apply it.
   */
  private GraphFilter<TNode, TEdge> nodeMapping;
  /**
   * Created with 0.0 on first access. apply writes it under Flags.EDGE_WEIGHTS, passing each value
   * through the identity lambda.
   */
  private Lookup<TEdge, Double> edgeWeights;
  /**
   * Created with null on first access. apply writes it under Flags.NODE_DATA.
   */
  private Lookup<TNode, Object> nodeData;
  private Lookup<TNode, InsetsD> nodeValues;
  private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> graphSettings;
  private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> groupSettings;

  @Nonnull
  public final GraphFilter<TNode, TEdge> getNodeMapping() {
    // Builds the filter from Flags.NODE_FILTER and Flags.EDGE_FILTER on the first call and returns
    // that same instance on later calls.
    return (this.nodeMapping = (this.nodeMapping != null) ? this.nodeMapping : new GraphFilter<>(Flags.NODE_FILTER,Flags.EDGE_FILTER));
  }

  @Nonnull
  public final Lookup<TEdge, Double> getEdgeWeights() {
    return (this.edgeWeights = (this.edgeWeights != null) ? this.edgeWeights : new Lookup<>(0.0));
  }
  /**
   * Replaces the lookup entirely, so a function, mapping or value set on the previous lookup is no
   * longer used by this object.
   */
  public final void setEdgeWeights(@Nonnull Lookup<TEdge, Double> edgeWeights) {
    this.edgeWeights = edgeWeights;
  }
  /**
   * Configures the current lookup, creating it first if needed, instead of replacing it as
   * setEdgeWeights does.
   */
  public final void setEdgeWeightFunction(@Nullable java.util.function.Function<TEdge, Double> edgeWeightFunction) {
     getEdgeWeights().setFunction(edgeWeightFunction);
  }
  public final void setEdgeWeightMapping(@Nonnull ValueMap2<TEdge, Double> edgeWeightMapping) {
    getEdgeWeights().setMapping(edgeWeightMapping);
  }
  public final void setEdgeWeightMap(@Nullable java.util.Map<TEdge, Double> edgeWeightMap) {
    getEdgeWeights().setDictionary(edgeWeightMap);
  }
  /**
   * Stores a single value through the lookup's setValue, unlike the function, mapping and map
   * forms above.
   */
  public final void setEdgeWeight(double edgeWeight) {
    getEdgeWeights().setValue(edgeWeight);
  }

  @Nonnull
  public final Lookup<TNode, Object> getNodeData() {
    return (this.nodeData = (this.nodeData != null) ? this.nodeData : new Lookup<>(null));
  }
  public final void setNodeData(@Nonnull Lookup<TNode, Object> nodeData) {
    this.nodeData = nodeData;
  }
  public final void setNodeDataFunction(@Nullable java.util.function.Function<TNode,? extends Object> nodeData) {
     // The double cast through Function<?,?> widens the value type to Object. It is unchecked and
     // converts nothing.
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
   * Stored under LayoutDefaults.NODE_MARGIN_KEY by apply.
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
    return (this.graphSettings = (this.graphSettings != null) ? this.graphSettings : new LabelingConfiguration<>());
  }
  public final void setGraphSettings(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> graphSettings) {
    this.graphSettings = graphSettings;
  }

  @Nonnull
  public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getGroupSettings() {
    return (this.groupSettings = (this.groupSettings != null) ? this.groupSettings : new GridLayoutData<>());
  }
  public final void setGroupSettings(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> groupSettings) {
    this.groupSettings = groupSettings;
  }

  @Override
  @Deprecated
  @ApiMarker
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
    // Fixed order: the three lookups first, then group settings, node mapping and graph settings,
    // each nested object only if it has been created.
    setEdgeValueMapped(Double.class,
                       graph,
                       Flags.EDGE_WEIGHTS,
                       edgeWeights,(w) -> w);
    // This four-argument setNodeValue is an inherited overload, not the one-argument InsetsD
    // setter declared above.
    setNodeValue(Object.class,graph,Flags.NODE_DATA,nodeData);
    setNodeValue(com.syvoto.ylafc.geometry.InsetsD.class,graph,com.syvoto.ylafc.layout2.LayoutDefaults.NODE_MARGIN_KEY,nodeValues);
    if (groupSettings != null) {
      groupSettings.apply(graph);
    }
    if (nodeMapping != null) {
      nodeMapping.apply(graph);
    }
    if (graphSettings != null) {
      graphSettings.apply(graph);
    }
  }

}
