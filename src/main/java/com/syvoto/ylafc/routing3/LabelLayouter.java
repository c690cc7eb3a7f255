package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

/**
 * The node label support of the hierarchic layout for one graph. It tells how far the labels of a
 * node reach beyond the node's box, so that the node can be given their room while it is laid out.
 * The instance is registered on the graph under {@link #KEY}, as the grid support is under
 * {@link DataKeys#GRID_ALIGNER}; a graph without one has no label support.
 */
final class LabelLayouter {
  /** The label support of a graph, a graph-wide value. */
  static final NamedKey<LabelLayouter> KEY =
      new NamedKey<LabelLayouter>("com.syvoto.ylafc.routing3.LabelLayouter", null);

  LabelLayouter() {
  }

  /** The label support registered on the graph, or null. */
  @Nullable
  static LabelLayouter layoutFor(@Nonnull Graph graph) {
    return graph.getAttributes().getValue(KEY);
  }

  /**
   * The room that the labels of the node take beyond each side of its box; zero on a side that no
   * label passes, and zero everywhere for a node without labels.
   */
  @Nonnull
  InsetsD getLabelInsets(@Nonnull Node node) {
    BoundsRect box = node.getLayout();
    double left = 0;
    double top = 0;
    double right = 0;
    double bottom = 0;
    for (NodeLabel label : node.getLabels()) {
      Bounds b = label.getBounds();
      if (b == null) {
        continue;
      }
      left = Math.max(left, box.getX() - b.getMinX());
      top = Math.max(top, box.getY() - b.getMinY());
      right = Math.max(right, b.getMaxX() - (box.getX() + box.getWidth()));
      bottom = Math.max(bottom, b.getMaxY() - (box.getY() + box.getHeight()));
    }
    return InsetsD.ofSides(left, top, right, bottom);
  }
}
