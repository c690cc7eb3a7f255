package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.LineGeometry;

/**
 * Distances between line segments given by their end coordinates.
 */
public final class Distances {

  private Distances() {
  }

  /** The smallest distance between segment A (x1, y1)-(x2, y2) and segment B; 0 where they cross. */
  public static double segmentDistance(double ax1, double ay1, double ax2, double ay2,
                                       double bx1, double by1, double bx2, double by2) {
    if (LineGeometry.segmentsIntersectCoords(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
      return 0;
    }
    // without a crossing, the closest pair of points has an end point of one of the segments
    double d = pointSegmentDistance(ax1, ay1, bx1, by1, bx2, by2);
    d = Math.min(d, pointSegmentDistance(ax2, ay2, bx1, by1, bx2, by2));
    d = Math.min(d, pointSegmentDistance(bx1, by1, ax1, ay1, ax2, ay2));
    return Math.min(d, pointSegmentDistance(bx2, by2, ax1, ay1, ax2, ay2));
  }

  /** The distance of point (px, py) to the segment (x1, y1)-(x2, y2). */
  public static double pointSegmentDistance(double px, double py, double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double lengthSquared = dx * dx + dy * dy;
    double t = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
    t = Math.max(0, Math.min(1, t));
    double cx = x1 + t * dx - px;
    double cy = y1 + t * dy - py;
    return Math.sqrt(cx * cx + cy * cy);
  }
}
