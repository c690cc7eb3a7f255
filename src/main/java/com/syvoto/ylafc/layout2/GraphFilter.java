/*
 * Collects four optional filter builders, one each for nodes, node labels, edges and edge labels,
 * and applies them to a visitor as a value mapping. Each builder is created on first use by its
 * getter. The add methods pass a matcher, predicate, iterable or single item through that getter
 * into the builder. apply builds a filtered graph from the visitor and the four builders. It then
 * hands each kind's filtered items back through setItemFlag as a plain iterable filter.
 */
package com.syvoto.ylafc.layout2;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.ValueMap2;

public final class GraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>
{
  /**
   * Stays null until a getter or add method creates it, and apply passes that null on as it is.
   */
  private FilterBuilder<TNode> nodes;
  private FilterBuilder<TNodeLabel> nodeLabels;
  private FilterBuilder<TEdge> edges;
  private FilterBuilder<TEdgeLabel> edgeLabels;
  
  @Nonnull
  public final FilterBuilder<TNode> getNodes()
  {
    // Creates the builder lazily and stores it, so later calls and the add methods all work on the
    // same instance.
    return this.nodes = this.nodes != null ? this.nodes : new FilterBuilder<>();
  }
  
  public final void setNodes(@Nonnull FilterBuilder<TNode> nodes)
  {
    this.nodes = nodes;
  }
  
  public final void addNodeMapping(@Nullable ValueMap2<TNode, Boolean> nodeMapping)
  {
    // Goes through the lazy getter, so the builder does not need to exist beforehand.
    this.getNodes().setMatcher(nodeMapping);
  }
  
  public final void addNodePredicate(@Nullable Predicate<TNode> nodePredicate)
  {
    this.getNodes().setPredicate(nodePredicate);
  }
  
  public final void addAllNodes(@Nullable Iterable<TNode> nodeIterable)
  {
    this.getNodes().setIterable(nodeIterable);
  }
  
  public final void addNode(@Nullable TNode node)
  {
    this.getNodes().setItem(node);
  }

  
  @Nonnull
  public final FilterBuilder<TNodeLabel> getNodeLabels()
  {
    return this.nodeLabels = this.nodeLabels != null ? this.nodeLabels : new FilterBuilder<>();
  }
  
  public final void setNodeLabels(@Nonnull FilterBuilder<TNodeLabel> nodeLabels)
  {
    this.nodeLabels = nodeLabels;
  }
  
  public final void addNodeLabelMapping(@Nullable ValueMap2<TNodeLabel, Boolean> nodeLabelMapping)
  {
    this.getNodeLabels().setMatcher(nodeLabelMapping);
  }
  
  public final void addNodeLabelPredicate(@Nullable Predicate<TNodeLabel> nodeLabelPredicate)
  {
    this.getNodeLabels().setPredicate(nodeLabelPredicate);
  }
  
  public final void addAllNodeLabels(@Nullable Iterable<TNodeLabel> nodeLabelIterable)
  {
    this.getNodeLabels().setIterable(nodeLabelIterable);
  }
  
  public final void addNodeLabel(@Nullable TNodeLabel nodeLabel)
  {
    this.getNodeLabels().setItem(nodeLabel);
  }
  
  
  @Nonnull
  public final FilterBuilder<TEdge> getEdges()
  {
    return this.edges = this.edges != null ? this.edges : new FilterBuilder<>();
  }
  
  public final void setEdges(@Nonnull FilterBuilder<TEdge> edges)
  {
    this.edges = edges;
  }
  
  public final void addEdgeMapping(@Nullable ValueMap2<TEdge, Boolean> edgeMapping)
  {
    this.getEdges().setMatcher(edgeMapping);
  }
  
  public final void addEdgePredicate(@Nullable Predicate<TEdge> edgePredicate)
  {
    this.getEdges().setPredicate(edgePredicate);
  }
  
  public final void addAllEdges(@Nullable Iterable<TEdge> edgeIterable)
  {
    this.getEdges().setIterable(edgeIterable);
  }
  
  public final void addEdge(@Nullable TEdge edge)
  {
    this.getEdges().setItem(edge);
  }
  
  
  @Nonnull
  public final FilterBuilder<TEdgeLabel> getEdgeLabels()
  {
    return this.edgeLabels = this.edgeLabels != null ? this.edgeLabels : new FilterBuilder<>();
  }
  
  public final void setEdgeLabels(@Nonnull FilterBuilder<TEdgeLabel> edgeLabels)
  {
    this.edgeLabels = edgeLabels;
  }
  
  public final void addEdgeLabelMapping(@Nullable ValueMap2<TEdgeLabel, Boolean> edgeLabelMapping)
  {
    this.getEdgeLabels().setMatcher(edgeLabelMapping);
  }
  
  public final void addEdgeLabelPredicate(@Nullable Predicate<TEdgeLabel> edgeLabelPredicate)
  {
    this.getEdgeLabels().setPredicate(edgeLabelPredicate);
  }
  
  public final void addAllEdgeLabels(@Nullable Iterable<TEdgeLabel> edgeLabelIterable)
  {
    this.getEdgeLabels().setIterable(edgeLabelIterable);
  }
  
  public final void addEdgeLabel(@Nullable TEdgeLabel edgeLabel)
  {
    this.getEdgeLabels().setItem(edgeLabel);
  }
  
  
  @Override
  @Deprecated @ApiMarker
  public void apply(Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> accessor)
  {
    // Reads the fields directly rather than through the getters, so any kind that was never
    // configured reaches FilteredGraph as null. FilteredGraph is used here as a raw type.
    FilteredGraph filtered = new FilteredGraph<>(accessor, this.nodes, this.edges, this.nodeLabels, this.edgeLabels);

    // pass the filtered items of each kind on as a plain iterable filter
    FilterBuilder<Object> nodesFilter = new FilterBuilder<Object>();
    // The cast through the wildcard type turns the filtered collection into an Iterable<Object>
    // without a compile-time check. This lets one builder type serve every kind.
    nodesFilter.setIterable((Iterable<Object>) (Iterable<?>)filtered.nodes);
    // Kinds are handed over in a fixed order: nodes, edges, node labels, then edge labels. Each is
    // tagged with its GraphItemType.
    this.setItemFlag(accessor, GraphItemType.NODE, nodesFilter);
    
    FilterBuilder<Object> edgesFilter = new FilterBuilder<Object>();
    edgesFilter.setIterable((Iterable<Object>) (Iterable<?>)filtered.edges);
    this.setItemFlag(accessor, GraphItemType.EDGE, edgesFilter);
    
    FilterBuilder<Object> nodeLabelsFilter = new FilterBuilder<Object>();
    nodeLabelsFilter.setIterable((Iterable<Object>) (Iterable<?>)filtered.nodeLabels);
    this.setItemFlag(accessor, GraphItemType.NODE_LABEL, nodeLabelsFilter);

    FilterBuilder<Object> edgeLabelsFilter = new FilterBuilder<Object>();
    edgeLabelsFilter.setIterable((Iterable<Object>) (Iterable<?>)filtered.edgeLabels);
    this.setItemFlag(accessor, GraphItemType.EDGE_LABEL, edgeLabelsFilter);
  }
}
