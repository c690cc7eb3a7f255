/*
 * Computes a displacement for one node from the edges of all other nodes, through the Displacer
 * interface. displace reads positions from the context's force nodes and sums one 3D contribution
 * per qualifying edge. It writes that sum into the caller's result point and also returns it.
 * forceScale sets the per-edge distance term and, in bounded mode, the size of the square that
 * filters edges.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

final class InverseForceModel implements Displacer {

  private boolean bounded;

  public final boolean isBounded() {
    return bounded;
  }

  public final void setBounded(boolean value) {
    bounded = value;
  }

  private double forceScale = 50.0;

  public final double getForceScale() {
    return forceScale;
  }

  public final void setForceScale(double value) {
    forceScale = value;
  }

  public InverseForceModel() {
  }

  @Override
  public final Point3D displace(LayoutContext2.Flags fn, LayoutContext ctx, Point3D result) {
    final Node n = fn.getNode();
    final LayoutContext2 graph = ctx.getGraph();
    double rbX = 0;
    double rbY = 0;
    double rbZ = 0;
    final Point3D nPos = fn.getPosition();
    double nPosX = nPos.getXComponent();
    double nPosY = nPos.getYComponent();
    double nPosZ = nPos.getZComponent();
    // Half side of the bounded-mode square; with the default forceScale of 50 it is 250, giving a
    // 500 by 500 square centered on the node.
    final double range = getForceScale() * 5.0;
    final double rx = nPosX - range;
    final double ry = nPosY - range;
    final double rw = 2 * range;
    final double rh = 2 * range;
    for (Node opp : graph.getGraph().nodes()) {
      if (opp != n) {
        for (Edge e = opp.firstEdge(); e != null; e = e.nextEdge()) {
          // Edges of other nodes are skipped when they end at the node being displaced.
          if (n != e.getTarget()) {
            final Point3D oppPos = graph.forceNodeOf(opp).getPosition();
            final double oppX = oppPos.getXComponent();
            final double oppY = oppPos.getYComponent();
            final double oppZ = oppPos.getZComponent();
            double diffX = nPosX - oppX;
            double diffY = nPosY - oppY;
            double diffZ = nPosZ - oppZ;
            // Inverse distance from the edge's source node to this node, with the distance floored
            // at 0.001 to avoid dividing by zero.
            final double nodeRad = 1.0 / Math.max(Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ), 0.001);

            final double eEffLen = graph.edgeOf(e).getLength();
            final double dnRad = getForceScale() + fn.getRadius();

            // Combines forceScale plus the node radius with the edge's effective length; for
            // example, radius 10, scale 50 and length 80 give sqrt(60^2 + 80^2) = 100.
            final double d = Math.sqrt(dnRad * dnRad + eEffLen * eEffLen);

            // The bounded test below uses only x and y, so an edge that crosses the square counts
            // at any depth.
            final Point3D targetPos = graph.forceNodeOf(e.getTarget()).getPosition();
            // in bounded mode only edges that touch the square around the node are considered
            if (!bounded || Segment.intersectsRectangle(rx, ry, rx + rw, ry + rh, oppX, oppY, targetPos.getXComponent(), targetPos.getYComponent())) {
              diffX = targetPos.getXComponent() - oppX;
              diffY = targetPos.getYComponent() - oppY;
              diffZ = targetPos.getZComponent() - oppZ;
              final double edgeRad0 = Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ);
              // Edges shorter than 0.001 are skipped, since their direction is undefined.
              if (edgeRad0 >= 0.001) {
                final double edgeRad = 1.0 / edgeRad0;
                // dot is the length of this node's offset from the source, projected onto the edge
                // direction.
                final double dot = ((nPosX - oppX) * diffX + (nPosY - oppY) * diffY + (nPosZ - oppZ)
                    * diffZ) * edgeRad;
                final double diffFactor = -dot * edgeRad;
                // The offset from the source minus its along-edge part, which is the perpendicular
                // from the edge line to the node.
                final double diffProjX = nPosX - oppX + diffFactor * diffX;
                final double diffProjY = nPosY - oppY + diffFactor * diffY;
                final double diffProjZ = nPosZ - oppZ + diffFactor * diffZ;
                // Squared perpendicular length, floored at 0.001 so a node lying on the edge line
                // does not cause a division by zero.
                final double diffProjLenI = diffProjX * diffProjX + diffProjY * diffProjY + diffProjZ * diffProjZ;
                final double diffProjLen = diffProjLenI < 0.001 ? 0.001 : diffProjLenI;
                // Since edgeRad0 - dot is the along-edge distance from the projection to the
                // target, this is the inverse distance from the node to the edge's target.
                final double angle = 1.0 / Math.sqrt((-dot + edgeRad0) * (-dot + edgeRad0) + diffProjLen);
                final double angFactor = (angle - nodeRad) * edgeRad * d;
                final double nodeFactor = ((-dot + edgeRad0) * angle - -dot * nodeRad) * d
                    / diffProjLen;
                rbX += angFactor * diffX + nodeFactor * diffProjX;
                rbY += angFactor * diffY + nodeFactor * diffProjY;
                rbZ += angFactor * diffZ + nodeFactor * diffProjZ;
              }
            }
          }
        }
      }
    }

    // The result point is overwritten, not added to.
    result.set(rbX, rbY, rbZ);
    return result;
  }
}
