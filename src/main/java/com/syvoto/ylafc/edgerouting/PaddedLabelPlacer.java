/*
 * Wraps another LabelPlacer and enlarges the obstacle it returns. The padded box goes through
 * BundleRouter.computeNodeBox and is then widened by the node's label insets. The result is
 * written both to the obstacle's bounds and to the node's layout size and location.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.layout.LabelSupport;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nonnull;

final class PaddedLabelPlacer implements LabelPlacer {
  /**
   * Used on every side when the graph supplies no group padding for the node.
   */
  private static final com.syvoto.ylafc.geometry.InsetsD DEFAULT_PADDING = new com.syvoto.ylafc.geometry.InsetsD(15, 15, 15, 15);
  private final LabelPlacer delegate;
  private final com.syvoto.ylafc.graph.Node node;

  public PaddedLabelPlacer(final LabelPlacer delegate, final com.syvoto.ylafc.graph.Node node) {
    this.delegate = delegate;
    this.node = node;
  }

  @Override
  public final RouteObstacle createLayout(final com.syvoto.ylafc.graph.Node n, final RoutingContext context) {
    // The delegate builds the obstacle for n, but the padding, the label insets and the layout
    // written back below all use the node given at construction.
    final RouteObstacle barrier = delegate.createLayout(n, context);

    final com.syvoto.ylafc.graph.Graph graph = context.getGraph();
    final com.syvoto.ylafc.geometry.InsetsD labelInsets = LabelSupport.getLabelInsets(graph, node);
    final com.syvoto.ylafc.geometry.InsetsD padding = getPadding(graph, node);

    // Create Node Box
    final double x = barrier.getMinX() - padding.left;
    // x/y are the padded top-left corner and sourceX/sourceY the padded bottom-right, so width is
    // sourceX - x: bounds 100..140 with padding 15 give x 85, sourceX 155, width 70.
    final double sourceX = barrier.getMaxX() + padding.right;
    final double y = barrier.getMinY() - padding.top;
    final double sourceY = barrier.getMaxY() + padding.bottom;

    final com.syvoto.ylafc.geometry.Rectangle nodeBox = BundleRouter.computeNodeBox(graph, node, x, y, sourceX - x, sourceY - y);

    final com.syvoto.ylafc.geometry.Rectangle resultNodeBox = new com.syvoto.ylafc.geometry.Rectangle(
        nodeBox.x - labelInsets.left,
        nodeBox.y - labelInsets.top,
        nodeBox.width + labelInsets.left + labelInsets.right,
        nodeBox.height + labelInsets.top + labelInsets.bottom);

    // The obstacle is changed in place and then returned.
    barrier.setBounds(resultNodeBox.x, resultNodeBox.y, resultNodeBox.width, resultNodeBox.height);
    node.getLayout().setSize(resultNodeBox.width, resultNodeBox.height);
    node.getLayout().setLocation(
        resultNodeBox.x - barrier.getOffsetX(),
        resultNodeBox.y - barrier.getOffsetY());

    return barrier;
  }

  @Nonnull
  private static com.syvoto.ylafc.geometry.InsetsD getPadding(final com.syvoto.ylafc.graph.Graph graph, final com.syvoto.ylafc.graph.Node node) {
    final Cache<com.syvoto.ylafc.graph.Node,
        com.syvoto.ylafc.geometry.InsetsD> map = graph.getDataProviders().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    // A missing provider and a missing entry both fall back to the default padding.
    final com.syvoto.ylafc.geometry.InsetsD insets = map != null ? map.get(node) : null;

    return insets != null ? insets : PaddedLabelPlacer.DEFAULT_PADDING;
  }
}
