package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * The bounds of a node in a graph.
 */
public final class NodeBounds {

  private NodeBounds() {
  }

  /** The node's box as a new rectangle (labels not included); changing it leaves the node alone. */
  @Nonnull
  public static Rectangle of(@Nonnull Graph graph, @Nonnull Node node) {
    return node.getLayout().getBounds();
  }
}
