package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for edges routed recursively along the borders of group nodes.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#recursiveEdgeSupportInstance}.
 */
public final class BoundaryCost {

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static BoundaryCost fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, BoundaryCost> registered = graph.getDataProvider().get(LayoutDataKeys.recursiveEdgeSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }

  /** Same as {@link #fromGraph(Graph)}. */
  @Nullable
  public static BoundaryCost forGraph(@Nonnull Graph graph) {
    return fromGraph(graph);
  }

  /** Same as {@link #fromGraph(Graph)}; null if the graph has no instance. */
  @Nullable
  public static BoundaryCost create(@Nonnull Graph graph) {
    return fromGraph(graph);
  }
}
