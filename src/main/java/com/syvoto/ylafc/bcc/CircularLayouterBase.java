package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

/**
 * Base of the node label placers of the circular layout. A subclass computes one box per label of
 * a node; {@link #placeLabels()} writes these boxes to the labels of every node of the graph.
 * Labels of a node are stacked with {@link #getGap()} between them.
 */
abstract class CircularLayouterBase {
  private final Graph graph;
  private final double gap;
  private boolean rotated;

  CircularLayouterBase(Graph graph, double gap) {
    this.graph = graph;
    this.gap = gap;
  }

  /**
   * @return the boxes of the labels of the given node, in the order of {@link Node#getLabels()}.
   */
  abstract OrientedRectangle[] getPlacements(Node node);

  final Graph getGraph() {
    return graph;
  }

  final double getGap() {
    return gap;
  }

  /**
   * @return whether the stacking direction is turned so that it never points downwards.
   */
  final boolean isRotated() {
    return rotated;
  }

  final void setRotated(boolean rotated) {
    this.rotated = rotated;
  }

  /**
   * The length of the stack of a node's labels: the sum of their widths plus one gap between each
   * two of them; 0 for a node without labels.
   */
  final double totalWidth(Node node) {
    double total = 0;
    int count = 0;
    for (NodeLabel label : node.getLabels()) {
      total += new OrientedRectangle(label.getLayoutBox()).getWidth();
      count++;
    }
    return count > 1 ? total + (count - 1) * gap : total;
  }

  /**
   * The largest height of a node's labels; 0 for a node without labels.
   */
  final double getMaxExtent(Node node) {
    double extent = 0;
    for (NodeLabel label : node.getLabels()) {
      extent = Math.max(extent, new OrientedRectangle(label.getLayoutBox()).getHeight());
    }
    return extent;
  }

  /**
   * Moves the labels of every node of the graph to the boxes computed by getPlacements.
   */
  final void placeLabels() {
    for (Node node : graph.getNodes()) {
      OrientedRectangle[] placements = getPlacements(node);
      int i = 0;
      for (NodeLabel label : node.getLabels()) {
        if (i >= placements.length) {
          break;
        }
        label.setLayoutBox(placements[i++]);
      }
    }
  }
}
