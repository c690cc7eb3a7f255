/*
 * Models a cubic Bezier curve as four points and answers geometric queries on it: point and
 * derivative evaluation, a bounding box cached on first use, flattening into points, and proximity
 * tests against segments, rectangles, oriented rectangles and other curves. The proximity and
 * flattening code splits the curve in half with de Casteljau's construction at t=0.5. It recurses
 * until a piece's control points hug its chord or the depth budget runs out, then tests straight
 * segments instead. When the linear flag is set, the tests use only the chord from the first to
 * the last point.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A cubic bezier curve given by a start point, two control points and an end point.
 */
@Deprecated
@ApiMarker
public class CubicBezier {
  /**
   * Compared against the sum of both control-point distances from the chord, squared, because the
   * cross products below are distances times chord length. A piece counts as flat when that sum is
   * under sqrt(0.99) ≈ 0.995 units (under about 0.545 where the threshold is scaled by 0.3). The
   * value is also used as padding for bounding-box rejections.
   */
  private static final double FLATNESS = 0.99;
  /**
   * The depth checks use a post-decrement against zero, so a budget of 10 allows 11 levels of
   * halving before recursion stops.
   */
  private static final int MAX_DEPTH = 10;
  // tolerance for accepting derivative roots as curve parameters in [0, 1]
  private static final double EPSILON = 0.01;

  /**
   * Stored exactly as passed in, so the array the package constructor receives is the same one
   * getPoints returns.
   */
  private final Point[] points;
  /**
   * False unless setLinear is called; when true, every distance test treats the curve as the
   * segment points[0]-points[3] and ignores the control points.
   */
  private boolean linear;
  /**
   * Null until the first getBounds call and never recomputed afterwards, so later changes to the
   * points array do not update it.
   */
  private Rectangle bounds;

  /**
   * Creates a new instance of this class. 
   * <p>The first, middle and last point of a bezier are the starting point, the two control points respectively and the
   * end point.
   * @param p1 the starting point
   * @param p2 the first  control point
   * @param p3 the second control point
   * @param p4 the end point
   */
  public CubicBezier(@Nonnull final Point p1, @Nonnull final Point p2, @Nonnull final Point p3, @Nonnull final Point p4) {
    this(new Point[] {p1, p2, p3, p4});
  }

  /**
   * Stores the array without checking it; every method indexes 0 to 3, so it needs at least four
   * points.
   */
  CubicBezier(final Point[] points) {
    this.points = points;
  }

  /**
   * Gets the specified point of the given bezier.
   * @param index the index of the point to get
   * @return the requested point
   */
  @Nonnull
  public final Point getPoint(int index) {
    return this.points[index];
  }

  /**
   * Gets the points of the given bezier.
   * @return the point array requested
   */
  @Nonnull
  public final Point[] getPoints() {
    return this.points;
  }

  final boolean isLinear() {
    return this.linear;
  }

  final void setLinear(boolean isLinear) {
    this.linear = isLinear;
  }

  @Nonnull
  public final Point pointAt(double t) {
    // Evaluates the Bernstein form; at t=0.5 the weights are 1/8, 3/8, 3/8 and 1/8. t is not
    // clamped, so values outside [0, 1] extrapolate the curve.
    final double t1 = 1 - t;
    double resultx =
        points[0].x * t1 * t1 * t1 + points[1].x * 3 * t1 * t1 * t + points[2].x * 3 * t1 * t * t + points[3].x * t * t * t;
    double resulty =
        points[0].y * t1 * t1 * t1 + points[1].y * 3 * t1 * t1 * t + points[2].y * 3 * t1 * t * t + points[3].y * t * t * t;
    return new Point(resultx, resulty);
  }

  @Nonnull
  final Rectangle getBounds() {
    // Example: for (0,0),(0,10),(10,10),(10,0) the x extrema land at t=0 and t=1, the y extremum
    // at t=0.5 gives y=7.5, and the box is (0,0,10,7.5). The control points at y=10 do not widen
    // it.
    if (bounds == null) {
      List<Point> boundPoints = collectExtremaPoints();
      boundPoints.add(points[0]);
      boundPoints.add(points[3]);
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for (Point boundPoint : boundPoints) {
        minx = Math.min(minx, boundPoint.x);
        miny = Math.min(miny, boundPoint.y);
        maxx = Math.max(maxx, boundPoint.x);
        maxy = Math.max(maxy, boundPoint.y);
      }
      bounds = new Rectangle(minx, miny, maxx - minx, maxy - miny);
    }
    return bounds;
  }

  /**
   * Returns up to four points, two per axis, where the derivative of that coordinate is zero;
   * getBounds adds the endpoints itself.
   */
  private List<Point> collectExtremaPoints() {
    List<Point> result = new ArrayList<>(4);
    // solve the quadratics to find the coordinates of extrema
    // for that, start with the derivate which is a quadratic itself
    double[] roots =
        solveQuadratic(
            3 * (points[1].x - points[0].x),
            3 * (points[2].x - points[1].x),
            3 * (points[3].x - points[2].x));
    if (roots != null) {
      for (double root : roots) {
        // Skips NaN roots, which occur when b*b - a*c is negative, and accepts roots up to EPSILON
        // outside [0, 1]. A root such as -0.005 is evaluated slightly beyond the curve's start.
        if (!Double.isNaN(root) && root + EPSILON >= 0 && root - EPSILON <= 1) {
          result.add(pointAt(root));
        }
      }
    }

    // repeat the same for y coordinates
    roots =
        solveQuadratic(
            3 * (points[1].y - points[0].y),
            3 * (points[2].y - points[1].y),
            3 * (points[3].y - points[2].y));
    if (roots != null) {
      for (double root : roots) {
        if (!Double.isNaN(root) && root + EPSILON >= 0 && root - EPSILON <= 1) {
          result.add(pointAt(root));
        }
      }
    }
    return result;
  }

  // returns the roots of a*(1-t)^2 + 2*b*(1-t)*t + c*t^2, or null if it is constant
  private static double[] solveQuadratic(double a, double b, double c) {
    // Expanding the Bernstein form gives (a-2b+c)t^2 + 2(b-a)t + a, so this is the t^2
    // coefficient, and the roots are (a-b ± sqrt(b*b-a*c)) / (a-2b+c).
    double denominator = a - 2 * b + c;
    if (denominator != 0.0) {
      double square = -Math.sqrt(b * b - a * c);
      return new double[] {
        -(square + (-a + b)) / denominator, -(-square + (-a + b)) / denominator
      };
    } else if (b != c) {
      // calculate the one point along the curve where the derivate is 0
      return new double[] {(2 * b - c) / (2.0 * (b - c))};
    }
    // completely constant
    return null;
  }

  /**
   * A positive distance asks whether the curve comes strictly closer than distance to the segment;
   * zero or less asks for an actual crossing.
   */
  final boolean isNearSegment(@Nonnull Point point1, @Nonnull Point point2, double distance) {
    if (isLinear()) {
      return isWithinDistance(
          points[0].x,
          points[0].y,
          points[3].x,
          points[3].y,
          point1.x,
          point1.y,
          point2.x,
          point2.y,
          distance);
    } else {
      return intersectsCurveSegments(
          points[0].x,
          points[0].y,
          points[1].x,
          points[1].y,
          points[2].x,
          points[2].y,
          points[3].x,
          points[3].y,
          point1.x,
          point1.y,
          point2.x,
          point2.y,
          MAX_DEPTH,
          FLATNESS,
          distance);
    }
  }
  
  final boolean intersectsCurve(CubicBezier b, double distance) {
    // Any linear curve is reduced to its chord so that the cheaper segment tests apply; only two
    // non-linear curves reach the pairwise subdivision.
    if(b.isLinear() && isLinear()) {
      return isWithinDistance(b.points[0].x, b.points[0].y, b.points[3].x, b.points[3].y, 
          points[0].x, points[0].y, points[3].x, points[3].y, distance);
    }
    if(b.isLinear()) {
      return this.isNearSegment(b.points[0], b.points[3], distance);
    }
    if(this.isLinear()) {
      return b.isNearSegment(points[0], points[3], distance);
    }
    
    return intersectsCurves(points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y, 
        b.points[0].x, b.points[0].y, b.points[1].x, b.points[1].y, b.points[2].x, b.points[2].y, b.points[3].x, b.points[3].y, 
        0.0, 1.0, MAX_DEPTH, FLATNESS, distance);
  }
  
  final boolean intersectsRect(@Nonnull Rectangle rect, double distance) {
    // Grows the rectangle by distance on every side, so the side tests below can use distance 0.
    double l = rect.x - distance, t = rect.y - distance;
    double w = rect.width + 2 * distance, h = rect.height + 2 * distance;
    
    Rectangle myBounds = getBounds();
    // If both corners of the curve's box lie inside the grown rectangle, the curve does too, even
    // though it crosses none of the sides.
    if (Geometry.containsPoint(l, t, w, h, myBounds.x, myBounds.y) && 
        Geometry.containsPoint(l, t, w, h, myBounds.x + myBounds.width, myBounds.y + myBounds.height)) 
    {
      return true;
    }

    final Point ul = new Point(l, t);
    final Point ur = new Point(l + w, t);
    final Point lr = new Point(l + w, t + h);
    final Point ll = new Point(l, t + h);
    
    // When the box is not contained, the curve meets the grown rectangle only if it crosses one of
    // the four sides.
    return isNearSegment(ul, ur, 0) || isNearSegment(ur, lr, 0) || isNearSegment(lr, ll, 0) || isNearSegment(ll, ul, 0);
  }
  
  final boolean intersectsPath ( OrientedRectangle path, double distance ) {
    // Uses exact up-vector equality, so a path rotated by a tiny rounding error takes the general
    // oriented route below.
    if(isAxisAligned(path)) {
      return intersectsRect(path.toRectangle(), distance);
    }
    
    // A path that misses the curve's bounding box cannot meet the curve itself.
    if(!Geometry.intersectsOriented(path, new OrientedRectangle(getBounds()), distance)) {
      return false;
    }

    // a curve that starts inside the path hits it without crossing any of its sides
    if(Geometry.intersectsOriented(path, new OrientedRectangle(new Rectangle(points[0].x, points[0].y, 0, 0)), distance)) {
      return true;
    }

    // otherwise test the curve against the four sides of the inflated path
    final Point[] pathPoly = Geometry.getCorners(inflatePath(path, distance));
    
    // Distance is 0 because inflatePath already widened the polygon; the corners are joined in
    // index order 0-1-2-3 and back to 0.
    return isNearSegment(pathPoly[0], pathPoly[1], 0) ||
        isNearSegment(pathPoly[1], pathPoly[2], 0) ||
        isNearSegment(pathPoly[2], pathPoly[3], 0) ||
        isNearSegment(pathPoly[3], pathPoly[0], 0);
  }

  /**
   * Appends only the midpoints of the flat pieces, left half before right, so points come in
   * increasing t and the two endpoints are not added.
   */
  final void flattenInto(NodeList<Point> results) {
    flattenCurve(
        points[0].x,
        points[0].y,
        points[1].x,
        points[1].y,
        points[2].x,
        points[2].y,
        points[3].x,
        points[3].y,
        FLATNESS,
        MAX_DEPTH,
        results);
  }

  private static boolean isWithinDistance(
    double Ax1,
    double Ay1,
    double Ax2,
    double Ay2,
    double Bx1,
    double By1,
    double Bx2,
    double By2,
    double distance)
  {
    // The distance comparison is strict, so a segment at exactly the given distance is not near.
    if (distance > 0) {
      return (Distances.segmentDistance(Ax1, Ay1, Ax2, Ay2, Bx1, By1, Bx2, By2) < distance);
    } else {
      return LineGeometry.segmentsIntersectCoords(Ax1, Ay1, Ax2, Ay2, Bx1, By1, Bx2, By2);
    }
  }

  private static void flattenCurve(
      double x1,
      double y1,
      double x2,
      double y2,
      double x3,
      double y3,
      double x4,
      double y4,
      double flatness,
      int depthLeft,
      NodeList<Point> output) {
    // Once the budget is spent the call returns without adding anything, so an unflattened piece
    // contributes no point.
    if (depthLeft-- < 0) {
      return; // some heuristic to avoid recursing into infinity
    }

    // Perform de Casteljau's algorithm for t=0.5
    double x12 = (x1 + x2) * .5;
    double y12 = (y1 + y2) * .5;
    double x23 = (x2 + x3) * .5;
    double y23 = (y2 + y3) * .5;
    double x34 = (x3 + x4) * .5;
    double y34 = (y3 + y4) * .5;
    double x123 = (x12 + x23) * .5;
    double y123 = (y12 + y23) * .5;
    double x234 = (x23 + x34) * .5;
    double y234 = (y23 + y34) * .5;
    // (x1234, y1234) is the curve point at t=0.5. The points (1, 12, 123, 1234) are the control
    // points of the left half and (1234, 234, 34, 4) those of the right half.
    double x1234 = (x123 + x234) * .5;
    double y1234 = (y123 + y234) * .5;

    // Are all the ctrl points within flatness threshold from the baseline?
    double bx = x4 - x1;
    double by = y4 - y1;
    // The absolute cross product equals the control point's distance from the chord line times the
    // chord length.
    double d2 = Math.abs((x2 - x4) * by - (y2 - y4) * bx);
    double d3 = Math.abs((x3 - x4) * by - (y3 - y4) * bx);

    // With a zero-length chord (start equals end) the right side is 0, so the piece never counts
    // as flat and is halved until the depth runs out.
    if (((d2 + d3) * (d2 + d3) < flatness * (bx * bx + by * by))) {
      output.add(new Point(x1234, y1234));
    } else {
      // The ctrl points are still too far out --> subdivide further
      flattenCurve(x1, y1, x12, y12, x123, y123, x1234, y1234, flatness, depthLeft, output);
      flattenCurve(x1234, y1234, x234, y234, x34, y34, x4, y4, flatness, depthLeft, output);
    }
  }

  /**
   * Recursively halves both curves and pairs the halves, pruning pairs whose padded control-point
   * boxes do not overlap; the control points' box always contains the curve.
   */
  private static boolean intersectsCurves (
        double ax1,  double ay1,  double ax2,  double ay2,  double ax3,  double ay3,  double ax4,  double ay4,
        double bx1,  double by1,  double bx2,  double by2,  double bx3,  double by3,  double bx4,  double by4,
        double t0, double t1, int depth, double flatness, double distance) 
  {
    double minx1 = Math.min(Math.min(ax3, ax4), Math.min(ax1, ax2)) - flatness - distance, maxx1 =
        Math.max(Math.max(ax3, ax4), Math.max(ax1, ax2)) + flatness + distance;
    double miny1 = Math.min(Math.min(ay3, ay4), Math.min(ay1, ay2)) - flatness - distance, maxy1 =
        Math.max(Math.max(ay3, ay4), Math.max(ay1, ay2)) + flatness + distance;
    double minx2 = Math.min(Math.min(bx3, bx4), Math.min(bx1, bx2)) - flatness - distance, maxx2 =
        Math.max(Math.max(bx3, bx4), Math.max(bx1, bx2)) + flatness + distance;
    double miny2 = Math.min(Math.min(by3, by4), Math.min(by1, by2)) - flatness - distance, maxy2 =
        Math.max(Math.max(by3, by4), Math.max(by1, by2)) + flatness + distance;
    // Each box is padded by flatness plus distance, so pieces that could still be within distance
    // survive the rejection.
    if (!Geometry.rectanglesIntersect(minx1, miny1, maxx1 - minx1, maxy1 - miny1, minx2, miny2, maxx2 - minx2, maxy2 - miny2)) {
      return false;
    }
    
    if (depth-- < 0) {
      // At the depth limit only the two chords are compared, and only for an actual crossing.
      return LineGeometry.segmentsIntersectCoords(ax1, ay1, ax4, ay4, bx1, by1, bx4, by4);
    }
    
    // de Casteljau on curve a
    double ax12 = (ax1 + ax2) * .5, ay12 = (ay1 + ay2) * .5;
    double ax23 = (ax2 + ax3) * .5, ay23 = (ay2 + ay3) * .5;
    double ax34 = (ax3 + ax4) * .5, ay34 = (ay3 + ay4) * .5;
    double ax123 = (ax12 + ax23) * .5, ay123 = (ay12 + ay23) * .5;
    double ax234 = (ax23 + ax34) * .5, ay234 = (ay23 + ay34) * .5;
    double ax1234 = (ax123 + ax234) * .5, ay1234 = (ay123 + ay234) * .5;
    
    // de Casteljau on curve b
    double bx12 = (bx1 + bx2) * .5, by12 = (by1 + by2) * .5;
    double bx23 = (bx2 + bx3) * .5, by23 = (by2 + by3) * .5;
    double bx34 = (bx3 + bx4) * .5, by34 = (by3 + by4) * .5;
    double bx123 = (bx12 + bx23) * .5, by123 = (by12 + by23) * .5;
    double bx234 = (bx23 + bx34) * .5, by234 = (by23 + by34) * .5;
    double bx1234 = (bx123 + bx234) * .5, by1234 = (by123 + by234) * .5;

    // Are all the ctrl points within flatness threshold from the baseline?
    double bx = ax4 - ax1;
    double by = ay4 - ay1;
    double d2 = Math.abs((ax2 - ax4) * by - (ay2 - ay4) * bx);
    double d3 = Math.abs((ax3 - ax4) * by - (ay3 - ay4) * bx);

    // When curve a is flat enough, it is replaced by its chord and curve b is tested against that
    // segment with the remaining depth.
    if (((d2 + d3) * (d2 + d3) < flatness * 0.3 * (bx * bx + by * by))) {
      return intersectsCurveSegments(bx1, by1, bx2, by2, bx3, by3, bx4, by4, ax1, ay1, ax4, ay4, depth, flatness, distance);
    }
    
    // check whether curve b is flat enough
    bx = bx4 - bx1;
    by = by4 - by1;
    d2 = Math.abs((bx2 - bx4) * by - (by2 - by4) * bx);
    d3 = Math.abs((bx3 - bx4) * by - (by3 - by4) * bx);
    
    // Same test for curve b: its chord replaces it and curve a is subdivided against that segment.
    if (((d2 + d3) * (d2 + d3) < flatness * 0.3 * (bx * bx + by * by))) {
      return intersectsCurveSegments(ax1, ay1, ax2, ay2, ax3, ay3, ax4, ay4, bx1, by1, bx4, by4, depth, flatness, distance);
    }

    // Tries all four pairings of halves; evaluation stops at the first pair that reports a hit.
    return intersectsCurves(ax1, ay1, ax12, ay12, ax123, ay123, ax1234, ay1234, bx1, by1, bx12, by12, bx123, by123, bx1234, by1234, t0, (t0+t1) * 0.5, depth, flatness, distance)
        || intersectsCurves(ax1, ay1, ax12, ay12, ax123, ay123, ax1234, ay1234, bx1234, by1234, bx234, by234, bx34, by34, bx4, by4, t0, (t0+t1) * 0.5, depth, flatness, distance)
        || intersectsCurves(ax1234, ay1234, ax234, ay234, ax34, ay34, ax4, ay4, bx1, by1, bx12, by12, bx123, by123, bx1234, by1234, (t0+t1) * 0.5, t1, depth, flatness, distance)
        || intersectsCurves(ax1234, ay1234, ax234, ay234, ax34, ay34, ax4, ay4, bx1234, by1234, bx234, by234, bx34, by34, bx4, by4, (t0+t1) * 0.5, t1, depth, flatness, distance);
  }

  /**
   * Subdivides one curve against a fixed segment (u1,v1)-(u2,v2), pruning pieces whose padded
   * control-point box the segment misses.
   */
  private static boolean intersectsCurveSegments(
      double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4,
      double u1, double v1, double u2, double v2, int depthLeft, double flatness, double distance)
  {
    double minx1 = Math.min(Math.min(x3, x4), Math.min(x1, x2)) - flatness - distance, 
        maxx1 = Math.max(Math.max(x3, x4), Math.max(x1, x2)) + flatness + distance;
    double miny1 = Math.min(Math.min(y3, y4), Math.min(y1, y2)) - flatness - distance, 
        maxy1 = Math.max(Math.max(y3, y4), Math.max(y1, y2)) + flatness + distance;
    
    if (!Segment.intersectsRectangle(minx1, miny1, maxx1, maxy1, u1, v1, u2, v2)) {
      return false;
    }
    
    if (depthLeft-- < 0) {
      // At the depth limit the piece's chord stands in for the piece in the final distance or
      // crossing test.
      return isWithinDistance(x1, y1, x4, y4, u1, v1, u2, v2, distance);
    }
      
    // Perform de Casteljau's algorithm for t=0.5
    double x12 = (x1 + x2) * .5;
    double y12 = (y1 + y2) * .5;
    double x23 = (x2 + x3) * .5;
    double y23 = (y2 + y3) * .5;
    double x34 = (x3 + x4) * .5;
    double y34 = (y3 + y4) * .5;
    double x123 = (x12 + x23) * .5;
    double y123 = (y12 + y23) * .5;
    double x234 = (x23 + x34) * .5;
    double y234 = (y23 + y34) * .5;
    double x1234 = (x123 + x234) * .5;
    double y1234 = (y123 + y234) * .5;

    // Are all the ctrl points within flatness threshold from the baseline?
    double bx = x4 - x1;
    double by = y4 - y1;
    double d2 = Math.abs((x2 - x4) * by - (y2 - y4) * bx);
    double d3 = Math.abs((x3 - x4) * by - (y3 - y4) * bx);

    // The 0.3 factor makes the flatness test stricter here than in flattenCurve: the distance sum
    // must be under about 0.545 units.
    if (((d2 + d3) * (d2 + d3) < flatness * 0.3 * (bx * bx + by * by))) {
      return isWithinDistance(x1, y1, x4, y4, u1, v1, u2, v2, distance);
    } else {
      // The ctrl points are still too far out --> subdivide further
      return intersectsCurveSegments(x1, y1, x12, y12, x123, y123, x1234, y1234, u1, v1, u2, v2, depthLeft, flatness, distance)
          || intersectsCurveSegments(x1234, y1234, x234, y234, x34, y34, x4, y4, u1, v1, u2, v2, depthLeft, flatness, distance);
    }
  }

  /**
   * Gets the tangent at the specified location.
   * @param t the location
   * @return the tangent at <code>t</code>
   */
  public final Vector2D derivativeAt(double t) {
    // Derivative of the Bernstein form. At t=0 it equals 3*(P1-P0) and at t=1 it equals 3*(P3-P2);
    // the vector is not normalized.
    double resx =
        -3 * (1 - t) * (1 - t) * points[0].x + 
        3 * (1 - t) * (1 - t) * points[1].x - 
        6*t * (1 - t) * points[1].x - 
        3*t*t* points[2].x + 
        6*(1 - t)*t * points[2].x + 
        3*t*t * points[3].x;
    double resy =
        -3 * (1 - t) * (1 - t) * points[0].y 
        + 3 * (1 - t) * (1 - t) * points[1].y 
        - 6 * t * (1 - t) * points[1].y 
        - 3 * t * t * points[2].y 
        + 6 * (1 - t) * t * points[2].y 
        + 3 * t * t * points[3].y;
    return new Vector2D(resx, resy);
  }
    
  private static OrientedRectangle inflatePath(OrientedRectangle path, double distance) {
    // With distance 0 the input instance itself is returned, not a copy.
    if(distance == 0)  {
      return path;
    }
    OrientedRectangle result = new OrientedRectangle(path);
    result.setSize(new SizeD(path.getWidth() + 2 * distance, path.getHeight() + 2 * distance));
    // Restores the original center after resizing, so the larger rectangle stays centered on the
    // same point as the input.
    result.setCenter(path.getCenter());
    return result;
  }

  private static boolean isAxisAligned(OrientedRectangle node) {
    // True only for the four exact unit up vectors along the axes.
    return (node.getUpX() == 0.0 && node.getUpY() == 1.0) 
        || (node.getUpX() == 0.0 && node.getUpY() == -1.0)
        || (node.getUpX() == -1.0 && node.getUpY() == 0.0)
        || (node.getUpX() == 1.0 && node.getUpY() == 0.0);
  }

  @Override
  public String toString() {
    // Lists the eight coordinates as x then y for each point in order, separated by semicolons.
    return this.points[0].x + ";" + this.points[0].y + ";" + this.points[1].x
        + ";" + this.points[1].y + ";" + this.points[2].x + ";" + this.points[2].y
        + ";" + this.points[3].x + ";" + this.points[3].y;
  }
}
