package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for edge labels placed as nodes of the layered graph.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#edgeLabelingSupportInstance}.
 */
public final class ConstraintProvider {

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static ConstraintProvider fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, ConstraintProvider> registered = graph.getDataProvider().get(LayoutDataKeys.edgeLabelingSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }

  /** Same as {@link #fromGraph(Graph)}. */
  @Nullable
  public static ConstraintProvider forGraph(@Nonnull Graph graph) {
    return fromGraph(graph);
  }
}
