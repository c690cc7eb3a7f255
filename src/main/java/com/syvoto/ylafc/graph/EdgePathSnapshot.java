package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;

/**
 * This class marks an edge's path at a certain time.
 */
@Deprecated
@ApiMarker
public final class EdgePathSnapshot {
  @Deprecated
  @ApiMarker
  public Point sourcePoint;
  @Deprecated
  @ApiMarker
  public Point targetPoint;
  @Deprecated
  @ApiMarker
  public Point[] bendPoints;

  public EdgePathSnapshot(LayoutModel edge) {
    this.sourcePoint = edge.sourcePoint;
    this.targetPoint = edge.targetPoint;
    // There is one slot for each element of edge.bendPoints, filled in iteration order. The fill Point
    // remains only in slots the loop does not reach.
    Point[] bp = ArrayUtil.fill(new Point[edge.bendPoints.size()], new Point());
    int i = 0;
    for (BendPoint point : edge.bendPoints) {
      bp[i++] = point.getPoint();
    }
    bendPoints = bp;
  }
}
