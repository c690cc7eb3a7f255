package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for geometry. 
 */
final class GeometryUtil {
  private GeometryUtil() {
  }

  /** The distance of the point (px, py) from the segment from (x1, y1) to (x2, y2). */
  static double pointSegmentDistance(double px, double py, double x1, double y1, double x2, double y2) {
    return com.syvoto.ylafc.layout2.Distances.pointSegmentDistance(px, py, x1, y1, x2, y2);
  }

  /**
   * Returns the length of the part of the segment from (left, top) to (right, bottom)
   * that lies inside the rectangle spanned by the two given corner points.
   * If the segment does not cross the border of the rectangle once or twice, 0 is returned.
   */
  public static double clipSegment(
      @Nonnull Point p1,
      @Nonnull Point p2,
      double left, double top, double right, double bottom) {
    
    // Intersect the path with the sides of the bounding box
    Point i  = segmentIntersection(left, top, right, bottom, p1.x, p1.y, p2.x, p1.y);
    Point i1 = segmentIntersection(left, top, right, bottom, p2.x, p1.y, p2.x, p2.y);
    Point i2 = segmentIntersection(left, top, right, bottom, p2.x, p2.y, p1.x, p2.y);
    Point i3 = segmentIntersection(left, top, right, bottom, p1.x, p2.y, p1.x, p1.y);
    
    
    // Find all intersecting ones
    ArrayList<Point> result = new ArrayList<>();
    if (i != null && !result.contains(i)) {
      result.add(i);
    }
    if (i1 != null && !result.contains(i1)) {
      result.add(i1);
    }
    if (i2 != null && !result.contains(i2)) {
      result.add(i2);
    }
    if (i3 != null && !result.contains(i3)) {
      result.add(i3);
    }

    // Two crossings bound the inside part directly. A crossing exactly at a corner is found by
    // both adjacent sides, because the bounds are inclusive.
    if (result.size() == 2) {
      return Point.distance(
          result.get(0).x, result.get(0).y, result.get(1).x, result.get(1).y);
    } else if (result.size() == 1) {
      double intersectionX = result.get(0).x;
      double intersectionY = result.get(0).y;
      // With one crossing, one segment end is inside, and the measured length runs from that end
      // to the crossing.
      if (Rectangle.contains(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y, left, top)) {
        return Point.distance(intersectionX, intersectionY, left, top);
      } else if (Rectangle.contains(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y, right, bottom)) {
        return Point.distance(intersectionX, intersectionY, right, bottom);
      } else {
        // a segment that only grazes a corner has no inside part
        return 0.0;
      }
    } else {
      // Zero, three or four crossings give 0.
      return 0.0;
    }
  }

  /**
   * Returns the point where two line-segments intersect.
   *
   * @param x1 The start.x of the first line.
   * @param y1 The start.y of the first line.
   * @param x2 The end.x of the first line.
   * @param y2 The end.y of the first line.
   * @param x3 The start.x of the second line.
   * @param y3 The start.y of the second line.
   * @param x4 The end.x of the second line.
   * @param y4 The end.y of the second line.
   */
  @Nullable
  public static Point segmentIntersection(
      double x1,
      double y1,
      double x2,
      double y2,
      double x3,
      double y3,
      double x4,
      double y4)
  {
    // Zero for parallel or collinear segments, and also when either segment has zero length.
    double divisor = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
    
    if (divisor == 0.0) {
      // Parallel or even the same line - no intersection
      return null;
    }
    
    // u is the position along the first segment and v along the second. Example: (0,0)-(2,2)
    // against (0,2)-(2,0) gives divisor -8, u = 0.5 and the point (1,1).
    double u = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4))/divisor;
    double v = ((x1 - x3) * (y1 - y2) - (y1 - y3) * (x1 - x2))/divisor;
    
    // Inclusive bounds, so segments that only touch at an endpoint still intersect.
    if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
      return new Point(x1 + u * (x2 - x1), y1 + u * (y2 - y1));
    }
    
    return null;
  }
}
