package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Indexable;

import javax.annotation.Nonnull;

/**
 * Computes the box of a group node: the union of the boxes of its members, grown by the padding
 * of the group under {@link LayoutDefaults#GROUP_NODE_PADDING_KEY}. A group without members keeps its
 * box.
 */
public class GroupBoundsRouter implements Router {

  @Nonnull
  @Override
  public Rectangle route(Graph graph, Node node, Indexable<Node> nodes) {
    BoundsRect own = node.getLayout();
    if (nodes.size() == 0) {
      return new Rectangle(own.getX(), own.getY(), own.getWidth(), own.getHeight());
    }
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < nodes.size(); i++) {
      BoundsRect b = nodes.get3(i).getLayout();
      minX = Math.min(minX, b.getX());
      minY = Math.min(minY, b.getY());
      maxX = Math.max(maxX, b.getX() + b.getWidth());
      maxY = Math.max(maxY, b.getY() + b.getHeight());
    }
    Cache<Node, InsetsD> paddings = graph.getDataRegistry().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    InsetsD padding = paddings != null ? paddings.get2(node) : null;
    if (padding != null) {
      minX -= padding.left;
      minY -= padding.top;
      maxX += padding.right;
      maxY += padding.bottom;
    }
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }
}
