/*
 * Lays out a node subset radially as a nested circle, then turns it to keep the subset's link to
 * the rest of the graph. collectNodeIds takes the first unmatched edge and records its endpoint
 * inside the subset as nearNode and the other endpoint as farNode. The placer's finish stores
 * nearNode's centre as anchor right after placement. restoreOrientation then rotates by the angle
 * between that anchor and a vector built from nearNode's later shift and farNode's centre. finish
 * reads nearNode set by collectNodeIds, and restoreOrientation does nothing until finish has set
 * anchor.
 */
package com.syvoto.ylafc.layout3;

import java.util.Comparator;
import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

class NestedCircularLayout extends ProxyNodeLayouter {
  private final double nodeSpacing;
  private Vector2D anchor;
  private Node nearNode;
  private Node farNode;

  NestedCircularLayout(NodeList<Node> nodes, Graph parent, LayoutContext3 context) {
    super(nodes, parent);
    // Never below the base spacing, as in the other radial layouts.
    nodeSpacing = Math.max(NodeGeometry.getBaseSpacing(context), NodeGeometry.computeLayerRadius(context, parent, nodes, true));
    this.changed = context.getCircularStyle() == CircularStyle.CIRCULAR_NESTED;
  }

  @Override
  OrderingStage getRouter() {
    RootedRadialLayout layout = new NestedCircularPlacer(this);
    layout.setNodeSpacing(nodeSpacing);
    layout.setComparator((Comparator<Node>) null);
    return layout;
  }

  @Override
  protected HashSet<Node> collectNodeIds() {
    HashSet<Node> set = super.collectNodeIds();
    if (unmatchedEdges != null) {
      Edge first = unmatchedEdges.first();
      // set holds the subset's nodes, so the endpoint it contains is the near side.
      if (set.contains(first.source())) {
        nearNode = first.source();
        farNode = first.target();
      } else {
        nearNode = first.target();
        farNode = first.source();
      }
    }
    return set;
  }

  @Override
  protected void restoreOrientation(GraphEditor editor, @Nonnull Point ex) {
    // anchor stays null when there are no unmatched edges, since finish sets it only in that case,
    // and then nothing is rotated.
    if (anchor == null) {
      return;
    }
    Point target = nearNode.getLayout().getCenter();
    // This is the shift of the near node since the anchor was taken. The rotation angle is
    // measured between the anchor and the vector from that shift to the far node's centre.
    Point offset = new Point(target.x - anchor.getX(), target.y - anchor.getY());

    // Example: anchor (2, 0) and nearNode now at (5, 1) give an offset of (3, 1), and the angle is
    // measured from the anchor to the vector between farNode's centre and (3, 1).
    Vector2D old = NodeGeometry.vectorBetween(farNode.getLayout().getCenter(), offset);
    double targetAngle = Vector2D.angle(anchor, old);
    RotationStep rotation = new RotationStep();
    rotation.setAngle(targetAngle);
    rotation.setOffset(ex);
    rotation.run(this);
  }

  private static class NestedCircularPlacer extends RootedRadialLayout {
    private final NestedCircularLayout owner;

    NestedCircularPlacer(NestedCircularLayout nestedCircularLayout) {
      owner = nestedCircularLayout;
    }

    @Override
    void finish(ProxyNodeLayouter proxyNodeLayouter, Graph proxyEdgeOwner, Graph parent) {
      super.finish(proxyNodeLayouter, proxyEdgeOwner, parent);
      // Uses the same guard as collectNodeIds, because nearNode is set only when unmatched edges
      // exist.
      if (owner.unmatchedEdges != null) {
        owner.anchor = NodeGeometry.toVector(owner.nearNode.getLayout().getCenter());
      }
    }
  }
}
