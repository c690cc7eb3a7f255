package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.util.FilterBuilder;

import javax.annotation.Nonnull;

/**
 * Which node labels and which edge labels a labeling places; handed to the graph under the
 * selection keys it was created with.
 */
public final class LabelDefaults<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  private final OptionalProperty<Boolean> nodeLabelKey;
  private final NamedKey<Boolean> edgeLabelKey;
  private FilterBuilder<TNodeLabel> nodeLabels;
  private FilterBuilder<TEdgeLabel> edgeLabels;

  public LabelDefaults(@Nonnull OptionalProperty<Boolean> nodeLabelKey, @Nonnull NamedKey<Boolean> edgeLabelKey) {
    this.nodeLabelKey = nodeLabelKey;
    this.edgeLabelKey = edgeLabelKey;
  }

  /** The node labels to place; nothing set selects none through this object. */
  @Nonnull
  public final FilterBuilder<TNodeLabel> getNodeLabels() {
    return nodeLabels = nodeLabels != null ? nodeLabels : new FilterBuilder<>();
  }

  public final void setNodeLabels(@Nonnull FilterBuilder<TNodeLabel> nodeLabels) {
    this.nodeLabels = nodeLabels;
  }

  /** The edge labels to place. */
  @Nonnull
  public final FilterBuilder<TEdgeLabel> getEdgeLabels() {
    return edgeLabels = edgeLabels != null ? edgeLabels : new FilterBuilder<>();
  }

  public final void setEdgeLabels(@Nonnull FilterBuilder<TEdgeLabel> edgeLabels) {
    this.edgeLabels = edgeLabels;
  }

  @Override
  public void apply(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor) {
    // A selection that was never asked for registers nothing.
    if (nodeLabels != null) {
      setNodeLabelProvider(Boolean.class, visitor, nodeLabelKey, nodeLabels.buildMatcher());
    }
    if (edgeLabels != null) {
      setEdgeLabelProvider(Boolean.class, visitor, edgeLabelKey, edgeLabels.buildMatcher());
    }
  }
}
