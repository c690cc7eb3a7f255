package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The port constraints that the port candidates of the nodes give the ends of edges that carry
 * none of their own. An end takes the cheapest candidate of the node it meets in the input graph
 * (found through the input edge that the layout data of the edge stands for); the first of equal
 * ones wins.
 */
final class SideConstraints {
  @Nonnull
  private final GraphItemContext context;
  @Nullable
  private final ValueMap2 candidates;

  /**
   * @param context the layout data of the edges
   * @param candidates the port candidates of the nodes (under {@link NodeLabelValue#VALUE_KEY});
   *        null for none
   */
  SideConstraints(@Nonnull GraphItemContext context, @Nullable ValueMap2 candidates) {
    this.context = context;
    this.candidates = candidates;
  }

  /** Whether the end of the edge at its target (<code>atTarget</code>) or source gets a constraint. */
  final boolean hasOverride(@Nonnull Edge edge, boolean atTarget) {
    return getOverride(edge, atTarget) != null;
  }

  /** The constraint the end of the edge at its target (<code>atTarget</code>) or source gets, or null. */
  @Nullable
  final LabelSet getOverride(@Nonnull Edge edge, boolean atTarget) {
    if (candidates == null) {
      return null;
    }
    EdgeLayoutData data = context.getEdgeContext(edge);
    Edge input = data != null && data.getEdge() != null ? data.getEdge() : edge;
    Node node = atTarget ? input.getTarget() : input.getSource();
    Object value = candidates.get2(node);
    if (!(value instanceof NodeLabelValue)) {
      return null;
    }
    LabelSet best = null;
    for (LabelSet candidate : ((NodeLabelValue) value).getCandidates()) {
      if (best == null || candidate.getCost() < best.getCost()) {
        best = candidate;
      }
    }
    return best;
  }
}
