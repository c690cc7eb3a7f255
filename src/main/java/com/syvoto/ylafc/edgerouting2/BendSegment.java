/*
 * Represents the bend of an edge as a path node, and computes its offset from nearby bend links.
 * computeOffset walks to the first neighbouring node with a non-zero bend height. It then scales
 * that node's midpoint by where this segment's step lies between the parent's step and that node's
 * step. It dereferences the parent, so the parent must be set before the call.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.graph.Edge;

final class BendSegment extends PathNode {
  private final Edge bend;

  final Edge getBend() {
    return this.bend;
  }

  private double offset;

  final double getOffset() {
    return offset;
  }

  /**
   * The constructor passes pathIndex to the parent constructor before index, the reverse of its
   * own parameter order.
   */
  BendSegment(int index, int pathIndex, Edge bend) {
    super(pathIndex, index);
    this.bend = bend;
  }

  public final void computeOffset(RouteStep[] pathSteps) {

    final double bStartY = pathSteps[this.pathIndex].getStart();
    final double nStartY = this.parent.centerY();

    final double pStartY = pathSteps[this.parent.pathIndex].getStart();
    PathNode bend = this;
    // walk on until a segment with a non-zero height is reached
    while (true) {
      // Backward links take precedence: forward links are followed only when there are no backward
      // links.
      if (bend.backwardBends != null) {
        bend = bend.backwardBends.getFirst();
      } else {
        bend = bend.forwardBends.getFirst();
      }
      while (bend.bendHeight != 0) {
        double bEndY = bend.centerY();
        double bMidY = Router.BendPoint.interpolate(nStartY, bEndY, Router.BendPoint.isAngleBeyond(nStartY, bEndY));

        // scale offset according to edge's positions
        double relPos = (bStartY - pStartY) / (pathSteps[bend.pathIndex].getStart() - pStartY);

        this.offset = Router.BendPoint.normalize(nStartY + relPos * bMidY);

        return;
      }
    }
  }
}
