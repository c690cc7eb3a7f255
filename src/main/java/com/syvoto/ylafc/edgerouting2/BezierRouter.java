/*
 * Turns the bend points computed by the base class into plain points, leaving out the first and
 * last ones, and then removes redundant bends. A path of fewer than three nodes returns an empty
 * list, and so does a result of fewer than three bend points.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.NodeList;

import java.util.Iterator;
import java.util.List;

/**
 * Resamples the computed bend points without the first and the last one.
 */
class BezierRouter extends BendComputerBase {
  @Override
  public NodeList<Point> resample(List<PathNode> arcs, RouteStep[] pathSteps) {
    if (arcs.size() < 3) {
      return NodeList.empty();
    }

    NodeList<BendGeometry.BendPoint> bendPoints = computeBendPoints(arcs, pathSteps);

    if (bendPoints.size() < 3) {
      return NodeList.empty();
    }

    NodeList<Point> _bendPoints = new NodeList<>();

    Iterator<BendGeometry.BendPoint> it = bendPoints.iterator();
    // Skips the first point; the loop copies size minus two points, so the last one is never read.
    // For example, five bend points give three copies.
    it.next();

    for (int i = 0; i < bendPoints.size() - 2; i++) {

      Router.BendPoint p = (Router.BendPoint) it.next();

      _bendPoints.add(Router.BendPoint.create(p.x, p.y));
    }

    removeRedundantBends(_bendPoints);

    return _bendPoints;
  }
}
