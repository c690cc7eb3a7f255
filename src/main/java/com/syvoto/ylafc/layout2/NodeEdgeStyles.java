package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;

import javax.annotation.Nonnull;

/**
 * The anchoring policies of a {@link NodeAnchoringLayouter}: for nodes, edges, node labels and edge
 * labels, which part of the item keeps its place over the layout.
 */
public final class NodeEdgeStyles<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  private Lookup<TNode, AnchoringPolicy> nodeAnchoringPolicies;

  private Lookup<TEdge, AnchoringPolicy> edgeAnchoringPolicies;

  private Lookup<TNodeLabel, AnchoringPolicy> nodeLabelAnchoringPolicies;

  private Lookup<TEdgeLabel, AnchoringPolicy> edgeLabelAnchoringPolicies;

  /** The anchoring policy of each node; created on first access. */
  @Nonnull
  public Lookup<TNode, AnchoringPolicy> getNodeAnchoringPolicies() {
    return nodeAnchoringPolicies = nodeAnchoringPolicies != null ? nodeAnchoringPolicies : new Lookup<>((AnchoringPolicy) null);
  }

  public void setNodeAnchoringPolicies(@Nonnull Lookup<TNode, AnchoringPolicy> value) {
    this.nodeAnchoringPolicies = value;
  }

  /** The anchoring policy of each edge; created on first access. */
  @Nonnull
  public Lookup<TEdge, AnchoringPolicy> getEdgeAnchoringPolicies() {
    return edgeAnchoringPolicies = edgeAnchoringPolicies != null ? edgeAnchoringPolicies : new Lookup<>((AnchoringPolicy) null);
  }

  public void setEdgeAnchoringPolicies(@Nonnull Lookup<TEdge, AnchoringPolicy> value) {
    this.edgeAnchoringPolicies = value;
  }

  /** The anchoring policy of each node label; created on first access. */
  @Nonnull
  public Lookup<TNodeLabel, AnchoringPolicy> getNodeLabelAnchoringPolicies() {
    return nodeLabelAnchoringPolicies = nodeLabelAnchoringPolicies != null ? nodeLabelAnchoringPolicies : new Lookup<>((AnchoringPolicy) null);
  }

  public void setNodeLabelAnchoringPolicies(@Nonnull Lookup<TNodeLabel, AnchoringPolicy> value) {
    this.nodeLabelAnchoringPolicies = value;
  }

  /** The anchoring policy of each edge label; created on first access. */
  @Nonnull
  public Lookup<TEdgeLabel, AnchoringPolicy> getEdgeLabelAnchoringPolicies() {
    return edgeLabelAnchoringPolicies = edgeLabelAnchoringPolicies != null ? edgeLabelAnchoringPolicies : new Lookup<>((AnchoringPolicy) null);
  }

  public void setEdgeLabelAnchoringPolicies(@Nonnull Lookup<TEdgeLabel, AnchoringPolicy> value) {
    this.edgeLabelAnchoringPolicies = value;
  }

  /** Registers the policies that were set or accessed; the others stay unregistered. */
  @Deprecated
  @ApiMarker
  @Override
  public void apply(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor) {
    setNodeValue(AnchoringPolicy.class, visitor, NodeAnchoringLayouter.NODE_ANCHORING, nodeAnchoringPolicies);
    setEdgeValue(AnchoringPolicy.class, visitor, NodeAnchoringLayouter.EDGE_ANCHORING, edgeAnchoringPolicies);
    setNodeLabelValue(AnchoringPolicy.class, visitor, NodeAnchoringLayouter.NODE_LABEL_ANCHORING, nodeLabelAnchoringPolicies);
    setEdgeLabelValue(AnchoringPolicy.class, visitor, NodeAnchoringLayouter.EDGE_LABEL_ANCHORING, edgeLabelAnchoringPolicies);
  }
}
