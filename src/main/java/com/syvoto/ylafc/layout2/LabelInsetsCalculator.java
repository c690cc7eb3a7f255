package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Reads node insets from the graph's data providers and computes node bounds
 * enlarged by these insets.
 */
@ApiMarker
@Deprecated
public final class LabelInsetsCalculator
{
  @ApiMarker
  @Deprecated
  public static boolean hasInsets(@Nonnull Graph graph) {
    // Only the provider's presence is checked; it may still have no insets for any node.
    ValueMap2<Node, InsetsD> nodeStyleProvider = graph.getDataProviders().get2(LayoutDefaults.NODE_STYLE_PROVIDER);
    return nodeStyleProvider != null;
  }

  @ApiMarker
  @Deprecated
  public static @Nonnull InsetsD getInsets(@Nonnull Graph graph, @Nonnull Node node) {
    ValueMap2<Node, InsetsD> nodeStyleProvider = graph.getDataProviders().get2(LayoutDefaults.NODE_STYLE_PROVIDER);
    InsetsD nodeInsets = nodeStyleProvider != null ? nodeStyleProvider.get2(node) : null;
    // A missing provider or a missing entry both give InsetsD.EMPTY, so callers never receive
    // null.
    return nodeInsets != null ? nodeInsets : InsetsD.EMPTY;
  }

  @ApiMarker
  @Deprecated
  public static @Nonnull Rectangle getLabelBox(@Nonnull Graph graph, @Nonnull Node node) {
    BoundsRect bounds = node.getBoundsRect();
    InsetsD insets = getInsets(graph, node);
    // Example: bounds (10, 20, 30, 40) with insets left 5, top 2, right 3, bottom 4 give (5, 18,
    // 38, 46).
    return new Rectangle(
      bounds.getX() - insets.left,
      bounds.getY() - insets.top,
      bounds.getWidth() + insets.left + insets.right,
      bounds.getHeight() + insets.top + insets.bottom
    );
  }

  /** Same as {@link #hasInsets(Graph)}. */
  public static boolean needsInsets(@Nonnull Graph graph) {
    return hasInsets(graph);
  }

  /** Same as {@link #getInsets(Graph, Node)}. */
  public static @Nonnull InsetsD insetsOf(@Nonnull Graph graph, @Nonnull Node node) {
    return getInsets(graph, node);
  }

  /** Same as {@link #getLabelBox(Graph, Node)}. */
  public static @Nonnull Rectangle boundsOf(@Nonnull Graph graph, @Nonnull Node node) {
    return getLabelBox(graph, node);
  }
}
