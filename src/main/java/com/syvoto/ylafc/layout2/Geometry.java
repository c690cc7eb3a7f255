package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.RectLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.RectangleUtil;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers on axis-parallel rectangles ({@link Rectangle}: x, y, width, height) and oriented
 * rectangles ({@link Bounds}: anchor = lower left corner, up vector, width, height; the
 * {@code getMinX/getMinY} of a Bounds give the anchor and {@code getMaxX/getMaxY} the up vector).
 */
public final class Geometry {

  private Geometry() {
  }

  // ---- axis-parallel rectangles: coordinates ----

  public static double getX(@Nonnull Rectangle r) {
    return r.x;
  }

  public static double getY(@Nonnull Rectangle r) {
    return r.y;
  }

  public static double minX(@Nonnull Rectangle r) {
    return r.x;
  }

  public static double minY(@Nonnull Rectangle r) {
    return r.y;
  }

  public static double maxX(@Nonnull RectLike r) {
    return RectangleUtil.getMaxX(r);
  }

  public static double maxY(@Nonnull RectLike r) {
    return RectangleUtil.getMaxY(r);
  }

  public static double maxX(@Nonnull Rectangle r) {
    return r.x + r.width;
  }

  public static double maxY(@Nonnull Rectangle r) {
    return r.y + r.height;
  }

  public static double getMaxX(@Nonnull Rectangle r) {
    return maxX(r);
  }

  public static double getMaxY(@Nonnull Rectangle r) {
    return maxY(r);
  }

  public static double getBottom(@Nonnull Rectangle r) {
    return maxY(r);
  }

  public static double width(@Nonnull Rectangle r) {
    return r.width;
  }

  public static double height(@Nonnull Rectangle r) {
    return r.height;
  }

  public static double centerX(@Nonnull Rectangle r) {
    return r.x + r.width * 0.5;
  }

  public static double centerY(@Nonnull Rectangle r) {
    return r.y + r.height * 0.5;
  }

  public static double getCenterX(@Nonnull Rectangle r) {
    return centerX(r);
  }

  public static double getCenterY(@Nonnull Rectangle r) {
    return centerY(r);
  }

  public static double centerXOf(@Nonnull Rectangle r) {
    return centerX(r);
  }

  public static double centerYOf(@Nonnull Rectangle r) {
    return centerY(r);
  }

  public static boolean boundsEqual(@Nullable Rectangle a, @Nullable Rectangle b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
  }

  /** The smallest rectangle holding both. */
  @Nonnull
  public static Rectangle union(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    if (a.width < 0 || a.height < 0) {
      return b;
    }
    if (b.width < 0 || b.height < 0) {
      return a;
    }
    double x = Math.min(a.x, b.x);
    double y = Math.min(a.y, b.y);
    return new Rectangle(x, y, Math.max(maxX(a), maxX(b)) - x, Math.max(maxY(a), maxY(b)) - y);
  }

  /** The common part of both, or {@link Rectangle#EMPTY} if they are apart. */
  @Nonnull
  public static Rectangle clip(@Nonnull Rectangle r, @Nonnull Rectangle clip) {
    double x = Math.max(r.x, clip.x);
    double y = Math.max(r.y, clip.y);
    double x2 = Math.min(maxX(r), maxX(clip));
    double y2 = Math.min(maxY(r), maxY(clip));
    if (x2 < x || y2 < y) {
      return Rectangle.EMPTY;
    }
    return new Rectangle(x, y, x2 - x, y2 - y);
  }

  // ---- axis-parallel rectangles: containment ----

  /** Whether the point lies in the rectangle (borders included). */
  public static boolean containsPoint(double x, double y, double w, double h, double px, double py) {
    return px >= x && py >= y && px <= x + w && py <= y + h;
  }

  public static boolean rectContainsPoint(double x, double y, double w, double h, double px, double py) {
    return containsPoint(x, y, w, h, px, py);
  }

  public static boolean containsPoint(@Nonnull Rectangle r, double px, double py) {
    return containsPoint(r.x, r.y, r.width, r.height, px, py);
  }

  /** Whether the point lies in the rectangle grown by the tolerance on each side. */
  public static boolean containsPoint(@Nonnull Rectangle r, double px, double py, double tolerance) {
    return containsPoint(r.x - tolerance, r.y - tolerance, r.width + 2 * tolerance, r.height + 2 * tolerance, px, py);
  }

  public static boolean containsPoint(@Nonnull Rectangle r, @Nonnull PointLike p) {
    return containsPoint(r, p.getX(), p.getY());
  }

  public static boolean containsCoords(@Nonnull Rectangle r, double px, double py) {
    return containsPoint(r, px, py);
  }

  public static boolean contains(@Nonnull Rectangle r, @Nonnull PointLike p) {
    return containsPoint(r, p);
  }

  public static boolean contains(@Nonnull Rectangle r, @Nonnull PointLike p, double tolerance) {
    return containsPoint(r, p.getX(), p.getY(), tolerance);
  }

  public static boolean contains(@Nonnull Rectangle r, double px, double py) {
    return containsPoint(r, px, py);
  }

  public static boolean rectangleContains(@Nonnull Rectangle r, @Nonnull PointLike p) {
    return containsPoint(r, p);
  }

  /** Whether the inner rectangle lies completely in the outer one. */
  public static boolean contains(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    return containsPoint(outer, inner.x, inner.y) && containsPoint(outer, maxX(inner), maxY(inner));
  }

  public static boolean containsRect(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    return contains(outer, inner);
  }

  public static boolean rectangleContainsRect(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    return contains(outer, inner);
  }

  public static boolean encloses(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    return contains(outer, inner);
  }

  /** Whether the inner rectangle lies in the outer one grown by the tolerance. */
  public static boolean isContained(@Nonnull Rectangle inner, @Nonnull Rectangle outer, double tolerance) {
    return containsPoint(outer, inner.x, inner.y, tolerance) && containsPoint(outer, maxX(inner), maxY(inner), tolerance);
  }

  // ---- axis-parallel rectangles: intersection and distance ----

  /** Whether the boxes share interior points (touching borders do not count). */
  public static boolean rectanglesIntersect(double x1, double y1, double w1, double h1, double x2, double y2, double w2,
      double h2) {
    return x1 + w1 > x2 && y1 + h1 > y2 && x1 < x2 + w2 && y1 < y2 + h2;
  }

  public static boolean intersects(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return rectanglesIntersect(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
  }

  public static boolean overlaps(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return intersects(a, b);
  }

  public static boolean boxesOverlap(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return intersects(a, b);
  }

  /** Whether the rectangle holds the point. */
  public static boolean overlaps(@Nonnull Rectangle r, @Nonnull PointLike p) {
    return containsPoint(r, p);
  }

  /** Whether the segment passes through the rectangle grown by the tolerance. */
  public static boolean intersects(@Nonnull Rectangle r, @Nonnull Segment s, double tolerance) {
    Rectangle grown = new Rectangle(r.x - tolerance, r.y - tolerance, r.width + 2 * tolerance, r.height + 2 * tolerance);
    return grown.intersectsSegment(s.getStart(), s.getEnd());
  }

  /** Euclidean distance between the boxes; 0 if they touch or overlap. */
  public static double distance(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    double dx = Math.max(0, Math.max(a.x - maxX(b), b.x - maxX(a)));
    double dy = Math.max(0, Math.max(a.y - maxY(b), b.y - maxY(a)));
    return Math.sqrt(dx * dx + dy * dy);
  }

  public static double rectangleDistance(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return distance(a, b);
  }

  public static double distanceToRect(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return distance(a, b);
  }

  public static double gapBetween(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return distance(a, b);
  }

  /** The gap between the box and the bounding box of the oriented rectangle. */
  public static double gapBetween(@Nonnull Rectangle a, @Nonnull Bounds b) {
    return distance(a, b.getBoundingBox());
  }

  /** Distance between the box centers. */
  public static double centerDistance(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return Point.distance(centerX(a), centerY(a), centerX(b), centerY(b));
  }

  /** Distance from the point to the box; 0 inside. */
  public static double distanceToPoint(@Nonnull Rectangle r, @Nonnull PointLike p) {
    double dx = Math.max(0, Math.max(r.x - p.getX(), p.getX() - maxX(r)));
    double dy = Math.max(0, Math.max(r.y - p.getY(), p.getY() - maxY(r)));
    return Math.sqrt(dx * dx + dy * dy);
  }

  public static double pointDistance(@Nonnull Rectangle r, @Nonnull PointLike p) {
    return distanceToPoint(r, p);
  }

  /** Distance from the point to the segment. */
  public static double distanceToPoint(@Nonnull Segment s, @Nonnull Point p) {
    return p.distanceToSegment(s.getStart(), s.getEnd());
  }

  /** Smallest distance between the box and the segment; 0 if they meet. */
  public static double distanceToSegment(@Nonnull Rectangle r, @Nonnull Segment s) {
    if (r.intersectsSegment(s.getStart(), s.getEnd())) {
      return 0;
    }
    double d = Math.min(distanceToPoint(r, s.getStart()), distanceToPoint(r, s.getEnd()));
    for (Point c : corners(r)) {
      d = Math.min(d, c.distanceToSegment(s.getStart(), s.getEnd()));
    }
    return d;
  }

  /** Whether the segment comes closer to the box than the distance (a negative one shrinks the box). */
  public static boolean isNearSegment(@Nonnull Rectangle r, @Nonnull Segment s, double distance) {
    if (distance < 0) {
      double w = r.width + 2 * distance;
      double h = r.height + 2 * distance;
      if (w < 0 || h < 0) {
        return false;
      }
      return new Rectangle(r.x - distance, r.y - distance, w, h).intersectsSegment(s.getStart(), s.getEnd());
    }
    return distanceToSegment(r, s) <= distance;
  }

  /** The four corners: top left, top right, bottom right, bottom left. */
  @Nonnull
  public static Point[] corners(@Nonnull Rectangle r) {
    return new Point[] {new Point(r.x, r.y), new Point(maxX(r), r.y), new Point(maxX(r), maxY(r)),
        new Point(r.x, maxY(r))};
  }

  // ---- oriented rectangles ----

  /** The four corners: anchor, then counter to the up direction order, ending at anchor + up * height. */
  @Nonnull
  public static Point[] corners(@Nonnull Bounds b) {
    double ax = b.getMinX();
    double ay = b.getMinY();
    double ux = b.getMaxX();
    double uy = b.getMaxY();
    double w = b.getWidth();
    double h = b.getHeight();
    double rx = -uy;
    double ry = ux;
    return new Point[] {new Point(ax, ay), new Point(ax + w * rx, ay + w * ry),
        new Point(ax + w * rx + h * ux, ay + w * ry + h * uy), new Point(ax + h * ux, ay + h * uy)};
  }

  @Nonnull
  public static Point[] getCorners(@Nonnull Bounds b) {
    return corners(b);
  }

  @Nonnull
  public static Point[] cornerPoints(@Nonnull Bounds b) {
    return corners(b);
  }

  @Nonnull
  public static Point[] getPoints(@Nonnull Bounds b) {
    return corners(b);
  }

  public static boolean containsPoint(@Nonnull Bounds b, @Nonnull PointLike p, double tolerance) {
    return OrientedRectangles.containsPoint(b, p, tolerance);
  }

  public static boolean intersects(@Nonnull Bounds a, @Nonnull Bounds b) {
    return OrientedRectangles.intersects(a, b, 0);
  }

  public static boolean intersectsOriented(@Nonnull Bounds a, @Nonnull Bounds b, double tolerance) {
    return OrientedRectangles.intersects(a, b, tolerance);
  }

  public static boolean intersectsSegment(@Nonnull Bounds b, @Nonnull Segment s, double tolerance) {
    return OrientedRectangles.intersectsSegment(b, s.getStart(), s.getEnd(), tolerance);
  }

  /** Distance from the point to the oriented box; 0 inside. */
  public static double distanceToPoint(@Nonnull Bounds b, @Nonnull PointLike p) {
    if (OrientedRectangles.containsPoint(b, p, 0)) {
      return 0;
    }
    Point q = new Point(p.getX(), p.getY());
    Point[] c = corners(b);
    double d = Double.MAX_VALUE;
    for (int i = 0; i < c.length; i++) {
      d = Math.min(d, q.distanceToSegment(c[i], c[(i + 1) % c.length]));
    }
    return d;
  }

  public static double pointDistance(@Nonnull Bounds b, @Nonnull PointLike p) {
    return distanceToPoint(b, p);
  }

  /** Smallest distance between the oriented box and the segment; 0 if they meet. */
  public static double distanceToSegment(@Nonnull Bounds b, @Nonnull Segment s) {
    if (OrientedRectangles.intersectsSegment(b, s.getStart(), s.getEnd(), 0)) {
      return 0;
    }
    double d = Math.min(distanceToPoint(b, s.getStart()), distanceToPoint(b, s.getEnd()));
    for (Point c : corners(b)) {
      d = Math.min(d, c.distanceToSegment(s.getStart(), s.getEnd()));
    }
    return d;
  }

  /** Whether the segment comes closer to the oriented box than the distance (a negative one shrinks the box). */
  public static boolean isNearSegment(@Nonnull Bounds b, @Nonnull Segment s, double distance) {
    if (distance < 0) {
      double w = b.getWidth() + 2 * distance;
      double h = b.getHeight() + 2 * distance;
      if (w < 0 || h < 0) {
        return false;
      }
      // the anchor moves inwards along the right and the up direction
      double ux = b.getMaxX();
      double uy = b.getMaxY();
      double inset = -distance;
      OrientedRectangle shrunk = new OrientedRectangle(b.getMinX() - inset * uy + inset * ux,
          b.getMinY() + inset * ux + inset * uy, w, h, ux, uy);
      return OrientedRectangles.intersectsSegment(shrunk, s.getStart(), s.getEnd(), 0);
    }
    return distanceToSegment(b, s) <= distance;
  }

  /** Smallest distance between the oriented boxes; 0 if they meet. */
  public static double rectangleDistance(@Nonnull Bounds a, @Nonnull Bounds b) {
    if (OrientedRectangles.intersects(a, b, 0)) {
      return 0;
    }
    Point[] ca = corners(a);
    Point[] cb = corners(b);
    double d = Double.MAX_VALUE;
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        d = Math.min(d, ca[i].distanceToSegment(cb[j], cb[(j + 1) % 4]));
        d = Math.min(d, cb[j].distanceToSegment(ca[i], ca[(i + 1) % 4]));
      }
    }
    return d;
  }

  public static double rectangleDistance(@Nonnull Rectangle a, @Nonnull Bounds b) {
    return rectangleDistance(new OrientedRectangle(a), b);
  }

  /** Whether the segment meets the oriented rectangle grown by the tolerance. */
  public static boolean segmentTouches(@Nonnull Bounds b, @Nonnull Segment s, double tolerance) {
    return intersectsSegment(b, s, tolerance);
  }

  /** An oriented rectangle given by anchor, size and up vector. */
  @Nonnull
  public static OrientedRectangle orientedRectangle(double anchorX, double anchorY, double width, double height, double upX,
      double upY) {
    return new OrientedRectangle(anchorX, anchorY, width, height, upX, upY);
  }

  @Nonnull
  public static OrientedRectangle orientedRect(double anchorX, double anchorY, double width, double height, double upX,
      double upY) {
    return orientedRectangle(anchorX, anchorY, width, height, upX, upY);
  }

  @Nonnull
  public static OrientedRectangle createOrientedRectangle(double anchorX, double anchorY, double width, double height,
      double upX, double upY) {
    return orientedRectangle(anchorX, anchorY, width, height, upX, upY);
  }

  /** An oriented rectangle of the given size and up direction centered at the point. */
  @Nonnull
  public static OrientedRectangle createOriented(@Nonnull Point center, @Nonnull SizeD size, @Nonnull Vector2D up) {
    double len = Math.sqrt(up.getX() * up.getX() + up.getY() * up.getY());
    double ux = len > 0 ? up.getX() / len : 0;
    double uy = len > 0 ? up.getY() / len : -1;
    OrientedRectangle result = new OrientedRectangle(0, 0, size.width, size.height, ux, uy);
    result.setCenter(center);
    return result;
  }

  @Nonnull
  public static OrientedRectangle createOrientedRectangle(@Nonnull Point center, @Nonnull SizeD size, @Nonnull Vector2D up) {
    return createOriented(center, size, up);
  }

  /**
   * A thin box along a line: the vector is the box's up vector (the line's direction turned by
   * -pi/2); anchored at the start point, as long as the size's width along the line and as thick
   * as its height.
   */
  @Nonnull
  public static OrientedRectangle segmentBounds(@Nonnull Point start, @Nonnull SizeD size, @Nonnull Vector2D direction) {
    double len = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY());
    double dx = len > 0 ? direction.getX() / len : 1;
    double dy = len > 0 ? direction.getY() / len : 0;
    // the width runs along (-uy, ux), the line itself; the box is centered on the line
    double ux = dx;
    double uy = dy;
    return new OrientedRectangle(start.x - ux * size.height * 0.5, start.y - uy * size.height * 0.5, size.width,
        size.height, ux, uy);
  }

  /** A copy moved by the offset. */
  @Nonnull
  public static OrientedRectangle translate(@Nonnull OrientedRectangle r, double dx, double dy) {
    OrientedRectangle result = r.clone();
    result.translate(dx, dy);
    return result;
  }

  /** A rectangle of the given up vector and size, at the anchor of the given box moved by the offset. */
  @Nonnull
  public static OrientedRectangle offsetBox(@Nonnull PointLike up, @Nonnull PointLike anchor, double dx, double dy,
      double width, double height) {
    return new OrientedRectangle(anchor.getX() + dx, anchor.getY() + dy, width, height, up.getX(), up.getY());
  }

  /** Turns the rectangle about its center so that its up vector points along the direction. */
  public static void setUpVector(@Nonnull OrientedRectangle r, double dx, double dy) {
    double len = Math.sqrt(dx * dx + dy * dy);
    if (len == 0) {
      return;
    }
    Point center = r.getCenter();
    r.setUp(dx / len, dy / len);
    r.setCenter(center);
  }

  /**
   * Turns the rectangle about its center so that its reading direction (perpendicular to up)
   * follows the direction, keeping the text upright.
   */
  public static void alignToDirection(@Nonnull OrientedRectangle r, double dx, double dy) {
    double len = Math.sqrt(dx * dx + dy * dy);
    if (len == 0) {
      return;
    }
    double nx = dx / len;
    double ny = dy / len;
    if (nx < 0 || (nx == 0 && ny > 0)) {
      nx = -nx;
      ny = -ny;
    }
    // reading direction (-uy, ux) = (nx, ny)  =>  up = (ny, -nx)
    setUpVector(r, ny, -nx);
  }

  // ---- points and lines ----

  /**
   * The intersection of the line through p1 with direction d1 and the line through p2 with
   * direction d2; <code>null</code> for parallel lines.
   */
  @Nullable
  public static Point intersect(@Nonnull Point p1, @Nonnull Point d1, @Nonnull Point p2, @Nonnull Point d2) {
    double det = d1.x * d2.y - d1.y * d2.x;
    if (Math.abs(det) < 1e-12) {
      return null;
    }
    double t = ((p2.x - p1.x) * d2.y - (p2.y - p1.y) * d2.x) / det;
    return new Point(p1.x + t * d1.x, p1.y + t * d1.y);
  }

  /** Same as {@link #intersect(Point, Point, Point, Point)} with the directions given as vectors. */
  @Nullable
  public static Point intersect(@Nonnull Point p1, @Nonnull Vector2D d1, @Nonnull Point p2, @Nonnull Vector2D d2) {
    return intersect(p1, new Point(d1.getX(), d1.getY()), p2, new Point(d2.getX(), d2.getY()));
  }

  /** Moves a mutable center point to the given coordinates. */
  public static void setCenterPosition(@Nonnull com.syvoto.ylafc.geometry.MutablePoint center, double x, double y) {
    center.setX(x);
    center.setY(y);
  }
}
