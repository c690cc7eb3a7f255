/*
 * Places an edge label near the edge's source point, along a direction rotated 20 degrees from the
 * line toward an aim point, and builds port-based candidates scaled by this placer's factor.
 * placeLabel gets the direction from angleBetween, then centers a label-sized box DISTANCE away
 * along it.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutModel;

import java.util.List;

import javax.annotation.Nonnull;

/*
* Implementation that places an edge label at specific positions, specified by a calculated angle (and a scale factor).
  */
  class RotatingLabelPlacer extends SegmentChain implements LabelModel {

  private static final double ANGLE_OFFSET = 20.0;
  /**
   * Passed to PortCandidates.computePortCandidates when candidates are collected.
   */
  private boolean enabled;
  private double scale = 1;
  private static final double DISTANCE = 20;

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final double getScale() {
    return scale;
  }

  public final void setScale(double scale) {
    this.scale = scale;
  }

  @Override
  public final OrientedRectangle toOrientedBox(Edge edge, Bounds bounds) {
    return bounds instanceof OrientedRectangle ? (OrientedRectangle) bounds : new OrientedRectangle(bounds);
  }

  @Override
  public final OrientedRectangle placeLabel(Edge edge, PointView preferredSize) {
    LayoutModel m = edge.layoutModel;
    Point start = edge.getSourcePoint();
    Point end;
    // The target point is aimed at only when the layout model has no nodes and the debug flag is
    // zero; otherwise the first bend is used.
    if (m.getNodeCount() == 0 && DebugFlags.debug == 0) {
      end = edge.getTargetPoint();
    } else {
      // aim at the first bend instead of the target
      BendPoint firstBend = CollectionUtils.first(edge.getBends());
      end = new Point(firstBend.getX(), firstBend.getY());
    }

    double angle = angleBetween(start, end);
    // Adds 20 degrees: source (0, 0) toward (10, 0) gives 0.349 rad, so dx is about 0.940 and dy
    // about 0.342.
    angle = (angle + Math.toRadians(ANGLE_OFFSET));
    double dx = Math.cos(angle);
    double dy = Math.sin(angle);

    OrientedRectangle labelBox = new OrientedRectangle(0.0, 0.0, preferredSize.getX(), preferredSize.getY(), 0.0, -1.0);
    Rectangle rect = labelBox.toRectangle();

    // Half the extent subtracted here is added back below, so the center lands 20 units from start
    // along the direction, e.g. (18.8, 6.8) from (0, 0).
    Point topLeft = new Point(start.x + (dx * DISTANCE) - (rect.width * 0.5), start.y + (dy * DISTANCE) - (rect.height * 0.5));

    labelBox.setCenter(topLeft.x + (rect.width * 0.5), topLeft.y + (rect.height * 0.5));
    return labelBox;
  }

  @Override
  public Iterable<LabelCandidate> collectSegments(Label label) {
    Edge edge = label.getEdge();
    List<LabelCandidate> candidates = PortCandidates.computePortCandidates(
            edge.getGraph(), edge, label,
            isEnabled(), null);

    int debug = DebugFlags.debug;
    for (LabelCandidate p : candidates) {
      p.setScale(getScale());
      // Under a nonzero debug flag only the first candidate receives the scale.
      if (debug != 0) {
        break;
      }
    }
    return candidates;
  }

  private static double angleBetween(@Nonnull Point a, @Nonnull Point b) {
    double deltaX = (b.x - a.x);
    double deltaY = (b.y - a.y);
    // Coincident points give angle 0, so only the 20-degree offset applies.
    return (deltaX == 0.0 && deltaY == 0.0) ? 0.0 : Math.atan2(deltaY, deltaX);
  }
}
