/*
 * Turns segments, rotated bounds, points and axis-aligned rectangles into arrays of four Interval
 * boundaries, and tests two such arrays for separation by comparing opposite sides. Paths and
 * lines are grown by OFFSET on every side and described by hulls through their extreme corners,
 * while rectangles and degenerate paths use their plain edges. Obstacle subclasses compute their
 * boundary array once and merge the side matching a Direction3 into a caller's sweep Interval.
 * getRectangleBounds and getObstacleBounds build such sweep intervals from a rectangle or an
 * obstacle list.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Interval;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * package-private geometry helper methods for edge routing
 */
final class RouteGeometry {
  /**
   * Tolerance for near-equal coordinates and slopes, and the minimum length a line must exceed to
   * be tested.
   */
  private static final double EPSILON = 1e-3;
  /**
   * Margin added on every side of paths, and half the side of the square that stands in for a
   * point.
   */
  private static final double OFFSET = 0.1;

  private RouteGeometry() {
    // no instances
  }

  /**
   * Lines of length at most EPSILON give false without building boundaries. Otherwise the result
   * is isSeparated on the line's thickened boundaries against R.
   */
  static boolean intersectsLine(Segment line, Interval[] R) {
    return (line.getLength() > EPSILON && isSeparated(getLineBoundaries(line), R));
  }

  static boolean intersectsPath(Bounds path, Interval[] R) {
    return isSeparated(getPathBoundaries(path), R);
  }

  /**
   * The point is tested as a 0.2 by 0.2 square centered on it; for example, (5,5) gives a
   * rectangle starting at (4.9,4.9).
   */
  static boolean intersectsPoint(@Nonnull Point p, Interval[] R) {
    final double offset = 2 * OFFSET;
    final Rectangle box = new Rectangle(
            p.x - OFFSET,
            p.y - OFFSET,
            offset,
            offset);
    return isSeparated(getRectangleBoundaries(box), R);
  }

  /**
   * Each obstacle merges into R only the side of its cached boundaries that matches dir.
   */
  static void addObstacles(Interval R, List<Obstacle> obstacles, @Nonnull Direction3 dir) {
    obstacles.forEach(obstacle -> {
      obstacle.addBoundaries(R, dir);
    });
  }

  /**
   * The starting value is -Double.MAX_VALUE for RIGHT and DOWN and Double.MAX_VALUE for LEFT and
   * UP. The rectangle then adds its x span at its bottom edge for RIGHT and its y span at its
   * right edge for DOWN. For LEFT and UP it adds cross ranges at its top edge or left edge
   * instead.
   */
  static Interval getRectangleBounds(@Nonnull Rectangle bounds, @Nonnull Direction3 dir) {
    final Interval result = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE,
            isPositiveDirection(dir) ? -Double.MAX_VALUE : Double.MAX_VALUE);
    if(Direction3.RIGHT.equals(dir)) {
      result.addRange(bounds.x, bounds.x + bounds.width, bounds.y + bounds.height);
    }
    if(Direction3.LEFT.equals(dir)) {
      result.addCrossRange(bounds.x, bounds.x + bounds.width, bounds.y);
    }
    if(Direction3.DOWN.equals(dir)) {
      result.addRange(bounds.y, bounds.y + bounds.height, bounds.x + bounds.width);
    }
    if(Direction3.UP.equals(dir)) {
      result.addCrossRange(bounds.y, bounds.y + bounds.height, bounds.x);
    }
    return result;
  }

  /**
   * With defval, the base value is the same far extreme as in getRectangleBounds. Otherwise it is
   * the nearest obstacle edge: for RIGHT the smallest top y, for LEFT the largest bottom y, and
   * likewise with x for DOWN and UP. An empty list without defval leaves Double.MAX_VALUE for
   * RIGHT and DOWN and -Double.MAX_VALUE for LEFT and UP. In both cases the obstacles' boundaries
   * are merged in afterwards.
   */
  static Interval getObstacleBounds(List<Obstacle> obstacles, @Nonnull Direction3 dir, boolean defval) {
    double v = 0;
    if(defval) {
      v = isPositiveDirection(dir) ? -Double.MAX_VALUE : Double.MAX_VALUE;
    } else {
      v = isPositiveDirection(dir) ? Double.MAX_VALUE : -Double.MAX_VALUE;
      for(Obstacle o : obstacles) {
        final Rectangle r = o.getBounds();
        if(Direction3.RIGHT.equals(dir)) {
          v = Math.min(v, r.y);
        }
        if(Direction3.LEFT.equals(dir)) {
          v = Math.max(v, r.y + r.height);
        }
        if(Direction3.DOWN.equals(dir)) {
          v = Math.min(v, r.x);
        }
        if(Direction3.UP.equals(dir)) {
          v = Math.max(v, r.x + r.width);
        }

      }
    }

    final Interval positive = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, v);
    addObstacles(positive, obstacles, dir);
    return positive;
  }

  private static boolean isPositiveDirection(@Nonnull Direction3 dir) {
    return Direction3.RIGHT.equals(dir) || Direction3.DOWN.equals(dir);
  }

  /**
   * Both arrays need at least four intervals. Index 2 of each array is compared with index 0 of
   * the other, and index 1 with index 3. The result is true only when all four overlaps are
   * negative.
   */
  private static boolean isSeparated(Interval[] R1, Interval[] R2) {
    final Interval A1 = R1[0], A2 = R2[0];
    final Interval B1 = R1[1], B2 = R2[1];
    final Interval C1 = R1[3], C2 = R2[3];
    final Interval D1 = R1[2], D2 = R2[2];

    return (D1.overlap(A2) < 0 && D2.overlap(A1) < 0 && B1.overlap(C2) < 0 && B2.overlap(C1) < 0);
  }

  static Interval[] getLineBoundaries(Segment line) {
    Vector2D dir = line.getDirection();
    dir = dir.rotate(-(Math.PI / 2));
    // Builds bounds of the segment's length by EPSILON thickness, using the direction rotated by
    // -90 degrees. These are then treated as a path, so they are also inflated by OFFSET.
    final Bounds box = Geometry.segmentBounds(line.getStart(), new SizeD(line.getLength(), EPSILON), dir);
    return getPathBoundaries(box);
  }

  static Interval[] getPathBoundaries(Bounds path) {
    // Grows width and height by 2*OFFSET around the same center; for example, 10 by 4 becomes 10.2
    // by 4.2.
    path = inflate(path, OFFSET);

    // Axis-aligned or zero-size shapes skip the hull construction and use the rectangle boundaries
    // of their bounding box.
    if(isDegenerate(path)) {
      return getRectangleBoundaries(OrientedRectangles.bounds(path));
    }

    final ExtremePoints ep = new ExtremePoints(path);

    final Interval a = leftHull(ep);
    final Interval b = topHull(ep);
    final Interval c = rightHull(ep);
    final Interval d = bottomHull(ep);

    // The order here is right, top, bottom, left hull, while getRectangleBoundaries returns left,
    // bottom, right, top. Obstacle.addBoundaries and isSeparated pick sides by index, so both
    // orders matter to them.
    return new Interval[] {c, b, d, a};
  }

  static Interval[] getRectangleBoundaries(Rectangle box) {
    final Interval a = leftBoundary(box);
    final Interval b = rightBoundary(box);
    final Interval c = topBoundary(box);
    final Interval d = bottomBoundary(box);
    return new Interval[] {a, d, b, c};
  }

  private static Interval leftBoundary(@Nonnull Rectangle r) {
    return new Interval(r.y,
            r.y + r.height,
            r.x);
  }

  /**
   * Spans x from the leftmost to the rightmost corner, with the larger of their y values as base.
   * It then lays two sloped pieces through the lowest corner. For example, corners (0,1), (4,3)
   * and (1,0) give base 3 and slopes -1 then 1.
   */
  private static Interval leftHull(ExtremePoints e) {
    final Point p = e.minXPoint();
    final Point q = e.maxXPoint();
    final Point r = e.minYPoint();

    final Interval i = new Interval(p.x, q.x, Math.max(p.y, q.y));
    i.addSlopedRange(p.x, r.x, p.y, slope(p, r));
    i.addSlopedRange(r.x, q.x, r.y, slope(r, q));
    return i;
  }

  private static Interval topBoundary(@Nonnull Rectangle r) {
    return new Interval(r.x,
            r.x + r.width,
            r.y);
  }

  /**
   * Ranges over y, so the slopes from slope() are inverted to give x change per unit y. The pieces
   * run from the lowest corner through the leftmost corner to the highest.
   */
  private static Interval rightHull(ExtremePoints e) {
    final Point p = e.minXPoint();
    final Point q = e.maxYPoint();
    final Point r = e.minYPoint();

    final Interval i = new Interval(r.y, q.y, Math.max(r.x, q.x));
    i.addSlopedRange(r.y, p.y, r.x, invert(slope(r, p)));
    i.addSlopedRange(p.y, q.y, p.x, invert(slope(p, q)));
    return i;
  }

  private static Interval bottomBoundary(@Nonnull Rectangle r) {
    return new Interval(r.x,
            r.x + r.width,
            r.y + r.height);
  }

  /**
   * Same shape as rightHull, but passing through the rightmost corner and using the smaller x of
   * the lowest and highest corners as base.
   */
  private static Interval bottomHull(ExtremePoints e) {
    final Point p = e.maxXPoint();
    final Point q = e.maxYPoint();
    final Point r = e.minYPoint();

    final Interval i = new Interval(r.y, q.y, Math.min(r.x, q.x));
    i.addSlopedRange(r.y, p.y, r.x, invert(slope(r, p)));
    i.addSlopedRange(p.y, q.y, p.x, invert(slope(p, q)));
    return i;
  }

  /**
   * Reciprocal with the two sentinels swapped: 0 maps to Double.MAX_VALUE, Double.MAX_VALUE maps
   * to 0, and 2 maps to 0.5.
   */
  private static double invert(double v) {
    if(v == 0) {
      return Double.MAX_VALUE;
    } else if(v == Double.MAX_VALUE) {
      return 0;
    }
    return 1 / v;
  }

  private static Interval rightBoundary(@Nonnull Rectangle r) {
    return new Interval(r.y,
            r.y + r.height,
            r.x + r.width);
  }

  /**
   * Same construction as leftHull, but through the highest corner and using the smaller y of the
   * leftmost and rightmost corners as base.
   */
  private static Interval topHull(ExtremePoints e) {
    final Point p = e.minXPoint();
    final Point q = e.maxXPoint();
    final Point r = e.maxYPoint();

    final Interval i = new Interval(p.x, q.x, Math.min(p.y, q.y));
    i.addSlopedRange(p.x, r.x, p.y, slope(p, r));
    i.addSlopedRange(r.x, q.x, r.y, slope(r, q));
    return i;
  }

  private static boolean isDegenerate(Bounds bounds) {
    if(isAxisAligned(bounds)) {
      return true;
    }
    final double h = bounds.getHeight();
    final double w = bounds.getWidth();
    return h == 0 || w == 0;
  }

  private static Bounds inflate(Bounds b, double d) {
    // A zero margin returns the given object itself rather than a new rectangle.
    if(d == 0) {
      return b;
    }
    final OrientedRectangle rect = new OrientedRectangle(b);
    rect.setSize(new SizeD(b.getWidth() + (2 * d), b.getHeight() + (2 * d)));
    rect.setCenter(OrientedRectangles.center(b));
    return rect;
  }

  /**
   * Near-equal y is checked first, so two almost coincident points give 0. Near-equal x gives
   * Double.MAX_VALUE as a vertical marker, which invert turns into 0.
   */
  private static double slope(@Nonnull Point p, @Nonnull Point q) {
    if(approximatelyEqual(p.y, q.y)) {
      return 0;
    } else if(approximatelyEqual(p.x, q.x)) {
      return Double.MAX_VALUE;
    } else {
      return (q.y - p.y) / (q.x - p.x);
    }
  }

  private static boolean approximatelyEqual(double a, double b) {
    return (Math.abs(a - b) < EPSILON);
  }

  private static boolean isAxisAligned(Bounds b) {
    // True when one of getMaxX and getMaxY is within EPSILON of 0 and the other is within EPSILON
    // of 1 or -1.
    return (approximatelyEqual(b.getMaxX(), 0) && (approximatelyEqual(b.getMaxY(), 1) || approximatelyEqual(b.getMaxY(), -1)))
            || (approximatelyEqual(b.getMaxY(), 0) && (approximatelyEqual(b.getMaxX(), 1) || approximatelyEqual(b.getMaxX(), -1)));
  }

  /**
   * The four extreme points of an object
   */
  private static final class ExtremePoints {
    private Point lowestY = new Point();
    private Point highestY = new Point();
    private Point leftmost = new Point();
    private Point rightmost = new Point();

    /**
     * Comparisons are strict, so on ties the earliest corner from Geometry.cornerPoints is kept.
     * The initial new Point values are always replaced by the first corner, so at least one corner
     * is required.
     */
    ExtremePoints(@Nonnull Bounds b) {
      final Point[] vertices = Geometry.cornerPoints(b);
      lowestY = vertices[0];
      highestY = vertices[0];
      leftmost = vertices[0];
      rightmost = vertices[0];
      for(int i = 1; i < vertices.length; ++i) {
        final Point p = vertices[i];
        if(p.y > highestY.y) {
          highestY = p;
        }
        if(p.y < lowestY.y) {
          lowestY = p;
        }
        if(p.x < leftmost.x) {
          leftmost = p;
        }
        if(p.x > rightmost.x) {
          rightmost = p;
        }
      }
    }

    final @Nonnull Point minYPoint() {
      return lowestY;
    }

    final @Nonnull Point maxYPoint() {
      return highestY;
    }

    final @Nonnull Point minXPoint() {
      return leftmost;
    }

    final @Nonnull Point maxXPoint() {
      return rightmost;
    }
  }

  abstract static class Obstacle implements BoundsProvider {
    /**
     * Filled on the first addBoundaries call and reused afterwards, so the boundaries are not
     * recomputed if the shape changes later.
     */
    private Interval[] cachedBoundaries;

    abstract Interval[] computeBoundaries();

    @Nonnull
    @Override
    public abstract Rectangle getBounds();

    /**
     * UP and LEFT merge indices 0 and 3 reversed, while RIGHT and DOWN merge indices 1 and 2
     * directly. Any other direction value throws IllegalStateException.
     */
    final void addBoundaries(Interval R, @Nonnull Direction3 dir) {
      if(null == cachedBoundaries) {
        cachedBoundaries = computeBoundaries();
      }
      if(Direction3.UP.equals(dir)) {
        R.mergeReversed(cachedBoundaries[0]);
      } else if(Direction3.RIGHT.equals(dir)) {
        R.merge(cachedBoundaries[1]);
      } else if(Direction3.DOWN.equals(dir)) {
        R.merge(cachedBoundaries[2]);
      } else if(Direction3.LEFT.equals(dir)) {
        R.mergeReversed(cachedBoundaries[3]);
      } else {
        throw new IllegalStateException();
      }
    }

    static Obstacle ofRectangle(@Nonnull Rectangle b) {
      return new RectangleObstacle(b);
    }

    static Obstacle ofPath(Bounds b) {
      return new PathObstacle(b);
    }

    static Obstacle ofLine(Segment s) {
      return new LineObstacle(s);
    }

    static Obstacle ofSegment(@Nonnull Point a, @Nonnull Point b) {
      return new LineObstacle(new Segment(a, b));
    }
  }

  private static class RectangleObstacle extends Obstacle {
    private final Rectangle rectangle;

    RectangleObstacle(@Nonnull Rectangle b) {
      this.rectangle = b;
    }

    @Override
    Interval[] computeBoundaries() {
      return RouteGeometry.getRectangleBoundaries(rectangle);
    }

    @Nonnull
    @Override
    public Rectangle getBounds() {
      return rectangle;
    }
  }

  private static class PathObstacle extends Obstacle {
    private final Bounds path;

    PathObstacle(Bounds b) {
      this.path = b;
    }

    @Override
    Interval[] computeBoundaries() {
      return RouteGeometry.getPathBoundaries(path);
    }

    @Nonnull
    @Override
    public Rectangle getBounds() {
      return OrientedRectangles.bounds(path);
    }
  }

  private static class LineObstacle extends Obstacle {
    private final Segment line;

    LineObstacle(Segment s) {
      this.line = s;
    }

    @Override
    Interval[] computeBoundaries() {
      return RouteGeometry.getLineBoundaries(line);
    }

    @Nonnull
    @Override
    public Rectangle getBounds() {
      return line.getBounds();
    }
  }
}
