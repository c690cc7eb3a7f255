package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.NodeList;

/**
 * Creates a circular arc or its ellipsoid approximation with different control point offsets.
 */
class CircularArcPath extends BendComputer {
  /**
   * Factor used in the circular arc approximation.
   */
  private static final double ARC_FACTOR = 4.0 / 32.0;

  /**
   * Whether the blend of linear and circular offsets is derived from the arc's geometry instead of the ratio.
   */
  private boolean circular = true;

  final boolean isCircular() {
    return circular;
  }

  final void setCircular(boolean value) {
    circular = value;
  }

  /**
   * The ratio used for the blend of linear and circular offsets if not circular.
   */
  private double ratio = .5;

  final double getRatio() {
    return ratio;
  }

  final void setRatio(double value) {
    ratio = value;
  }

  CircularArcPath() {
    // derives the blend of the offsets from the arc's geometry
  }

  /**
   * Creates a new instance that uses the given ratio for the blend of linear and circular offsets.
   * A ratio of zero places the control points on a straight line between the endpoints.
   *
   * @param ratio ratio
   */
  CircularArcPath(double ratio) {
    circular = false;
    this.ratio = ratio;
  }

  @Override
  protected void addBendPoints(NodeList<Point> list, BendGeometry.BendPoint p0, BendGeometry.BendPoint p1, boolean startCenter, boolean endCenter) {
    boolean beyond = p0.isBeyond(p1);

    double deltaX = p1.x - p0.x;
    double deltaY = Router.BendPoint.interpolate(p0.y, p1.y, beyond);

    // A near-zero vertical extent adds no points.
    if (Math.abs(deltaY) < 1e-4) {
      return;
    }

    // There is always at least one segment.
    int segCount = Math.max(1,
        (int) Math.floor((Math.abs(deltaX) + (p0.x + deltaX / 2.0) * Math.abs(deltaY)) / getMaxBendLength()));

    // With one center end, arcY starts at 1 when the start is the center and moves in steps of
    // 1/(segCount+1). Otherwise the deltas are halved and points are split between both halves in
    // steps of 2/(segCount+1).
    double arcY = !(startCenter ^ endCenter) ? 0 : startCenter ? 1 : 0;
    double rcp = (startCenter ^ endCenter) ? 1.0 / (segCount + 1) : 2.0 / (segCount + 1);
    double ratio;

    int numStart, numEnd;

    if (startCenter ^ endCenter) {
      numStart = startCenter ? 0 : segCount;
      numEnd = startCenter ? segCount : 0;
    } else {
      // E.g. segCount 5 gives 2 points from p0 and 3 from p1.
      numStart = segCount / 2;
      numEnd = segCount - numStart;
      deltaX /= 2.0;
      deltaY /= 2.0;
    }

    // ratio weights the straight part: 1 gives points on the diagonal, 0 a quarter circle from 1 -
    // cos and sin.
    if (circular) {
      if (!(endCenter ^ startCenter)) {
        if (deltaX == 0) {
          ratio = 1 - Math.min(1.5 * Math.abs(deltaY) / Math.PI, 1);
        } else if (deltaY == 0) {
          ratio = 1;
        } else {
          ratio = Math.min(1,
              Math.abs(deltaX / ((p0.x + deltaX / 2.0) * deltaY)
                  * ARC_FACTOR * Math.PI / deltaY));
        }
      } else {
        ratio = 0.5 - Math.min(2.0 * Math.abs(deltaY) / Math.PI, 0.5);
      }
    } else {
      ratio = 1 - this.ratio;
    }

    double weight;
    double dx;
    double dy;
    double offx;
    double offy;
    for (int i = 0; i < numStart; i++) {
      arcY += rcp;
      weight = arcY * Math.PI / 2;

      offx = 1 - (ratio * (1 - arcY) + (1 - ratio) * Math.cos(weight));
      offy = ratio * arcY + (1 - ratio) * Math.sin(weight);
      // Swapping offx and offy mirrors the arc about the diagonal, depending on which end is the
      // center.
      dx = startCenter ? offx : offy;
      dy = startCenter ? offy : offx;
      list.add(Router.BendPoint.create(p0.x + dx * deltaX, p0.y + dy * deltaY));
    }

    // Mirrors arcY so the second loop walks back from the other end, measuring from p1.
    arcY = 2 - arcY;

    int i = 0;
    while (i < numEnd) {
      arcY -= rcp;
      weight = arcY * Math.PI / 2;

      offx = 1 - (ratio * (1 - arcY) + (1 - ratio) * Math.cos(weight));
      offy = ratio * arcY + (1 - ratio) * Math.sin(weight);

      double cdx = endCenter ? offx : offy;
      double cdy = endCenter ? offy : offx;

      list.add(Router.BendPoint.create(p1.x - cdx * deltaX, p1.y - cdy * deltaY));
      i++;
    }
  }
}
