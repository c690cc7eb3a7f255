package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.NodeList;

import java.util.List;

/**
 * Builds a curve as a horizontal run at a middle height, plus a short descent onto the target when
 * the path goes on past the next node.
 */
final class BendCurveRouter implements PathResampler {
  private static final double TOLERANCE = 1e-6;

  @Override
  public final NodeList<Point> resample(List<PathNode> path, RouteStep[] pathSteps) {
    NodeList<Point> bendPointsList = new NodeList<>();
    PathNode startNode = path.get(0);
    PathNode nextNode = path.get(1);
    PathNode endNode = path.get(path.size() - 1);
    double startY = pathSteps[startNode.pathIndex].getStart();
    double endY = pathSteps[endNode.pathIndex].getStart();
    boolean override = false;
    // The path list is reversed so it always runs from the lower step to the higher one. The
    // endpoints are read again afterwards, and override flips the result back at the end.
    if (endNode.pathIndex < startNode.pathIndex) {
      PathSpacer.reverse(path);
      startNode = path.get(0);
      nextNode = path.get(1);
      endNode = path.get(path.size() - 1);
      override = true;

      startY = pathSteps[startNode.pathIndex].getStart();
      endY = pathSteps[endNode.pathIndex].getStart();
    }

    // sort out the special cases
    if (startNode.pathIndex <= 0) {
      return bendPointsList;
    }
    if ((Math.abs(startNode.centerY() - endNode.centerY()) <= TOLERANCE)) {
      return bendPointsList;
    }

    // reference value for the height of the controls
    final double curveSlope;
    if (startNode.pathIndex == nextNode.pathIndex) {
      int pathIndex = pathSteps[startNode.pathIndex].getIndex();
      // The early return above keeps the start at step 1 or higher. Step indexes match array
      // positions, so pathIndex - 1 is valid.
      double startNeighbour = pathSteps[pathIndex - 1].getStart();

      // mirror the previous step beyond the start step
      curveSlope = startY + (startY - startNeighbour);
    } else {
      // use the step of the next node
      curveSlope = pathSteps[nextNode.pathIndex].getStart();
    }

    // midway between the start step and the reference value
    final double height = .5 * (startY + curveSlope);

    // first control goes "horizontally" right above the source
    bendPointsList.add(Router.BendPoint.create(height, startNode.centerY()));

    double xpos = startNode.centerY();

    double delta = Math.abs(startNode.centerY() - endNode.centerY());

    // E.g. delta 35 and height 10 give ceil(5) = 5, then 5 - (2 + 2) = 1, so no inner controls. A
    // zero or negative count also skips the loop, so there is never a division by zero.
    int segCount = (int) Math.ceil(delta * height / 70.0);
    // subtract the remainder modulo three and the two endpoint controls
    segCount -= (2 + (segCount % 3));

    // create inner controls
    for (int i = 1; i < segCount; i++) {
      if (startNode.centerY() < endNode.centerY()) {
        // The loop adds segCount - 1 points, so the last inner control lies one step short of the
        // target.
        xpos += delta / segCount;
      } else {
        xpos -= delta / segCount;
      }

      bendPointsList.add(Router.BendPoint.create(height, xpos));
    }

    // last control goes "horizontally" right above the target
    bendPointsList.add(Router.BendPoint.create(height, endNode.centerY()));

    final boolean controlsAreContinuousEndpoints = nextNode.equals(endNode);

    if (!controlsAreContinuousEndpoints) {
      // E.g. endY 200 and y0 100 put the two following controls at 130 and 170.
      final double y0 = Math.min(curveSlope, endY - endNode.bendX * 0.5);
      // move down towards the target
      bendPointsList.add(Router.BendPoint.create(y0, endNode.centerY()));

      bendPointsList.add(Router.BendPoint.create(endY - (endY - y0) * .7, endNode.centerY()));
      bendPointsList.add(Router.BendPoint.create(endY - (endY - y0) * .3, endNode.centerY()));
    }

    if (override) {
      bendPointsList.reverse();
    }
    return bendPointsList;
  }
}
