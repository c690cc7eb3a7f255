package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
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
    ValueMap2<Node, InsetsD> nodeMargins = graph.getDataProviders().get2(LayoutDefaults.NODE_MARGIN_KEY);
    return nodeMargins != null;
  }

  @ApiMarker
  @Deprecated
  public static @Nonnull InsetsD getInsets(@Nonnull Graph graph, @Nonnull Node node) {
    ValueMap2<Node, InsetsD> nodeMargins = graph.getDataProviders().get2(LayoutDefaults.NODE_MARGIN_KEY);
    InsetsD nodeInsets = nodeMargins != null ? nodeMargins.get2(node) : null;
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

  /**
   * The insets the node's box needs to hold its labels: on each side, how far the labels reach
   * beyond the box (0 where they stay inside).
   */
  public static @Nonnull InsetsD computeInsets(@Nonnull Graph graph, @Nonnull Node node) {
    BoundsRect bounds = node.getBoundsRect();
    double left = 0;
    double top = 0;
    double right = 0;
    double bottom = 0;
    for (NodeLabel label : node.getLabels()) {
      Rectangle box = OrientedRectangles.bounds(label.getLayoutBox());
      left = Math.max(left, bounds.getX() - box.x);
      top = Math.max(top, bounds.getY() - box.y);
      right = Math.max(right, box.x + box.width - (bounds.getX() + bounds.getWidth()));
      bottom = Math.max(bottom, box.y + box.height - (bounds.getY() + bounds.getHeight()));
    }
    return InsetsD.ofSides(left, top, right, bottom);
  }

  /** The box of the node together with its labels. */
  public static @Nonnull Rectangle getLabelBounds(@Nonnull Graph graph, @Nonnull Node node) {
    BoundsRect bounds = node.getBoundsRect();
    InsetsD insets = computeInsets(graph, node);
    return new Rectangle(
      bounds.getX() - insets.left,
      bounds.getY() - insets.top,
      bounds.getWidth() + insets.left + insets.right,
      bounds.getHeight() + insets.top + insets.bottom
    );
  }

  /** Same as {@link #getLabelBox(Graph, Node)}: the node box grown by its insets from the data provider. */
  public static @Nonnull Rectangle nodeBounds(@Nonnull Graph graph, @Nonnull Node node) {
    return getLabelBox(graph, node);
  }

  /** Same as {@link #getLabelBox(Graph, Node)}. */
  public static @Nonnull Rectangle insetBounds(@Nonnull Graph graph, @Nonnull Node node) {
    return getLabelBox(graph, node);
  }

  /** Same as {@link #getLabelBounds(Graph, Node)}. */
  public static @Nonnull Rectangle labelBounds(@Nonnull Graph graph, @Nonnull Node node) {
    return getLabelBounds(graph, node);
  }

  /** Same as {@link #computeInsets(Graph, Node)}. */
  public static @Nonnull InsetsD insetsFor(@Nonnull Graph graph, @Nonnull Node node) {
    return computeInsets(graph, node);
  }

  public static @Nonnull InsetsD compute(@Nonnull Graph graph, @Nonnull Node node) {
    return computeInsets(graph, node);
  }

  public static @Nonnull InsetsD calculate(@Nonnull Graph graph, @Nonnull Node node) {
    return computeInsets(graph, node);
  }

  /** Same as {@link #hasInsets(Graph)}. */
  public static boolean requiresInsets(@Nonnull Graph graph) {
    return hasInsets(graph);
  }

  /**
   * The vector from the corner of the node's box to the corner of the box that also holds its
   * labels (see {@link #getLabelBounds(Graph, Node)}): minus the left and top insets.
   */
  public static @Nonnull Point labelOffset(@Nonnull Graph graph, @Nonnull Node node) {
    InsetsD insets = computeInsets(graph, node);
    return new Point(-insets.left, -insets.top);
  }

  /** Whether any node of the graph has a label. */
  public static boolean hasAnyLabels(@Nonnull Graph graph) {
    for (Node node : graph.getNodes()) {
      if (node.getLabels().iterator().hasNext()) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasLabels(@Nonnull Graph graph) {
    return hasAnyLabels(graph);
  }
}
