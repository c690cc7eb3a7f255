package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for edges routed recursively along the borders of group nodes:
 * an edge whose ends lie in different groups leaves its group at the group's border, so the steps
 * treat it as a boundary edge. The instance of a layout run is registered on the graph under
 * {@link LayoutDataKeys#recursiveEdgeSupportInstance}.
 */
public final class BoundaryCost {

  private final ChainIndex hierarchy;
  /** Whether the recursive routing is switched on for the run. */
  private boolean enabled = true;

  public BoundaryCost(@Nonnull Graph graph) {
    this.hierarchy = ChainIndex.of(graph);
  }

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

  /** Whether the recursive routing is switched on. */
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Whether the edge crosses the border of a group: its ends have different parents in the group
   * hierarchy. Always false while the support is switched off.
   */
  public boolean isBoundaryEdge(@Nullable Edge edge) {
    if (!enabled || edge == null) {
      return false;
    }
    Node source = edge.getSource();
    Node target = edge.getTarget();
    return hierarchy.getParent(source) != hierarchy.getParent(target);
  }

  /** Same as {@link #isBoundaryEdge(Edge)}. */
  public boolean isBoundary(@Nullable Edge edge) {
    return isBoundaryEdge(edge);
  }

  /** Same as {@link #isBoundaryEdge(Edge)}: the recursive detours apply to boundary edges only. */
  public boolean appliesTo(@Nullable Edge edge) {
    return isBoundaryEdge(edge);
  }
}
