package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * Geometry of graph items that takes the node insets registered with the graph into account.
 */
public final class GeometryUtils {

  private GeometryUtils() {
  }

  /** The center of the node's box. */
  @Nonnull
  public static Point centerOf(@Nonnull Graph graph, @Nonnull Node node) {
    BoundsRect layout = node.getLayout();
    return new Point(layout.getCenterX(), layout.getCenterY());
  }

  /** The node's box grown by its insets. */
  @Nonnull
  public static Rectangle extendedBounds(@Nonnull Graph graph, @Nonnull Node node) {
    return LabelInsetsCalculator.getLabelBox(graph, node);
  }

  /**
   * The space to keep around a label: the insets of its owner where the owner is a node, else
   * empty insets.
   */
  @Nonnull
  public static InsetsD getLabelInsets(@Nonnull Graph graph, @Nonnull Label label) {
    GraphElement owner = label.getOwner();
    return owner instanceof Node ? LabelInsetsCalculator.getInsets(graph, (Node) owner) : InsetsD.EMPTY;
  }
}
