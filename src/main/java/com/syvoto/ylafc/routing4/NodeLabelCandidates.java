/*
 * Adds one box per graph node to the context, centered on the node and at least 1 by 1 in size,
 * with the node as its owner. When a path is removed, the nodes the context finds at a node are
 * stored under the incoming records key; onPathChanged clears them.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

final class NodeLabelCandidates extends AbstractNodeStage {

  @Override
  public void addCandidates(final SearchBudget configuration, final OrthogonalGraph underlyingGraph) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    super.addCandidates(configuration, underlyingGraph);

    for (Node node : configuration.getGraph().getNodes()) {
      SizeD size = labelSize(node);
      Point center = node.getLayout().getCenter();
      // Example: a node 0 wide and 20 high, centered at (50, 50), gives a 1 by 20 box at x 49.5, y
      // 40.
      double x = center.x - size.width * 0.5d;
      double y = center.y - size.height * 0.5d;
      getContext().addNode(new Rectangle(x, y, size.width, size.height), node);

      if (debug) {
        return;
      }
    }
  }

  @Override
  public void onPathRemoved(final NodeBounds node) {
    // Stores what the context's getNodes returns for this node as its incoming records.
    node.putAttribute(NodeBounds.incomingRecordsKey, getContext().getNodes(node));
  }

  @Override
  public void onPathChanged(final NodeBounds node) {
    node.removeAttribute(NodeBounds.incomingRecordsKey);
  }

  @Nonnull
  private static SizeD labelSize(final Node node) {
    // the node size, at least 1 in each dimension
    return new SizeD(Math.max(node.getLayout().getWidth(), 1), Math.max(node.getLayout().getHeight(), 1));
  }
}
