package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * The size of each node of the embedding: the layout size for a node of the input graph, none for
 * a node that the embedding added (crossings, bends, stubs).
 */
final class NodeSizeProvider {
  private final Graph graph;
  private final LayoutContext context;

  NodeSizeProvider(@Nonnull Graph graph, @Nonnull LayoutContext context) {
    this.graph = graph;
    this.context = context;
  }

  @Nonnull
  public final SizeD getSize(@Nonnull Node node) {
    if (!context.isVertex(node) || node.getGraph() != graph) {
      return new SizeD(0, 0);
    }
    return new SizeD(node.getLayout().getWidth(), node.getLayout().getHeight());
  }

  /** The number of grid cells of the given spacing that the node covers across and down. */
  @Nonnull
  public final int[] getCells(@Nonnull Node node, int spacing) {
    SizeD size = getSize(node);
    if (spacing <= 0) {
      return new int[] {0, 0};
    }
    return new int[] {(int) Math.ceil(size.width / spacing), (int) Math.ceil(size.height / spacing)};
  }
}
