package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Scales the distances between the nodes: every node centre moves away from (or towards) a fixed
 * point by the spacing factor, and the nodes keep their size. With retained positions the fixed
 * point is the centre of the nodes' bounds, so the drawing stays where it is; otherwise it is the
 * origin.
 */
public class NodeSpacer implements LayoutContext {
  private double spacing = 1.0;
  private boolean retainPositions = true;

  public NodeSpacer() {
  }

  /** The factor the distances are scaled by; 1 leaves the nodes where they are. */
  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /** Whether the centre of the nodes' bounds stays in place (else the origin does). */
  public boolean isRetainPositions() {
    return retainPositions;
  }

  public void setRetainPositions(boolean retainPositions) {
    this.retainPositions = retainPositions;
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    double cx = 0;
    double cy = 0;
    if (retainPositions && graph.getNodes().size() > 0) {
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (Node node : graph.getNodes()) {
        minX = Math.min(minX, node.getLayout().getX());
        minY = Math.min(minY, node.getLayout().getY());
        maxX = Math.max(maxX, node.getLayout().getX() + node.getLayout().getWidth());
        maxY = Math.max(maxY, node.getLayout().getY() + node.getLayout().getHeight());
      }
      cx = (minX + maxX) / 2;
      cy = (minY + maxY) / 2;
    }
    for (Node node : graph.getNodes()) {
      double x = node.getLayout().getCenterX();
      double y = node.getLayout().getCenterY();
      node.getLayout().setCenterLocation(cx + (x - cx) * spacing, cy + (y - cy) * spacing);
    }
  }
}
