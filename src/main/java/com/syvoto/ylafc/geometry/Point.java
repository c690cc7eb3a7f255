package com.syvoto.ylafc.geometry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable point (or vector) in the plane with double coordinates.
 */
public final class Point implements PointLike, Comparable<Point> {
  /** Switch read by a few geometry helpers; 0 in normal operation. */
  public static int counter;

  /** The point (0, 0). */
  public static final Point ZERO = new Point(0, 0);

  /** The origin (0, 0); the same instance as {@link #ZERO}. */
  public static final Point ORIGIN = ZERO;

  /** A point with NaN coordinates that stands for "no point". */
  public static final Point UNDEFINED = new Point(Double.NaN, Double.NaN);

  public final double x;

  public final double y;

  public Point() {
    this(0, 0);
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public double getX() {
    return x;
  }

  @Override
  public double getY() {
    return y;
  }

  /** Euclidean distance between two points. */
  public static double distance(@Nonnull PointLike p1, @Nonnull PointLike p2) {
    return distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
  }

  /** Euclidean distance between (x1, y1) and (x2, y2). */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Squared Euclidean distance between two points. */
  public static double distanceSq(@Nonnull Point p1, @Nonnull Point p2) {
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    return dx * dx + dy * dy;
  }

  /** Euclidean distance from this point to the given one. */
  public double distance(@Nonnull PointLike other) {
    return distance(this, other);
  }

  /** The sum p1 + p2. */
  @Nonnull
  public static Point add(@Nonnull Point p1, @Nonnull Point p2) {
    return new Point(p1.x + p2.x, p1.y + p2.y);
  }

  /** The sum p1 + p2; same as {@link #add(Point, Point)}. */
  @Nonnull
  public static Point plus(@Nonnull Point p1, @Nonnull Point p2) {
    return add(p1, p2);
  }

  /** The point moved by the vector; same as {@link #add(Point, Point)}. */
  @Nonnull
  public static Point translate(@Nonnull Point p, @Nonnull Point vector) {
    return add(p, vector);
  }

  /** The point at the given offset from the reference point. */
  @Nonnull
  public static Point offsetBy(@Nonnull Point reference, @Nonnull Point offset) {
    return add(reference, offset);
  }

  /** The point at the given offset from the reference point. */
  @Nonnull
  public static Point offsetFrom(@Nonnull Point reference, @Nonnull Point offset) {
    return add(reference, offset);
  }

  /**
   * The absolute point of an end whose point is given relative to the center of its box.
   */
  @Nonnull
  public static Point boundaryPoint(@Nonnull Point relative, @Nonnull Point center) {
    return add(center, relative);
  }

  /** The difference p1 - p2. */
  @Nonnull
  public static Point subtract(@Nonnull Point p1, @Nonnull Point p2) {
    return new Point(p1.x - p2.x, p1.y - p2.y);
  }

  /** The difference p1 - p2; same as {@link #subtract(Point, Point)}. */
  @Nonnull
  public static Point difference(@Nonnull Point p1, @Nonnull Point p2) {
    return subtract(p1, p2);
  }

  /** The vector scaled by the factor. */
  @Nonnull
  public static Point scale(@Nonnull Point p, double factor) {
    return new Point(p.x * factor, p.y * factor);
  }

  /** The vector scaled by the factor. */
  @Nonnull
  public static Point scale(double factor, @Nonnull Point p) {
    return scale(p, factor);
  }

  /** The vector divided by the divisor. */
  @Nonnull
  public static Point divide(@Nonnull Point p, double divisor) {
    return new Point(p.x / divisor, p.y / divisor);
  }

  /** The point halfway between p1 and p2. */
  @Nonnull
  public static Point midpoint(@Nonnull Point p1, @Nonnull Point p2) {
    return new Point((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5);
  }

  /** Whether both points are null or have the same coordinates. */
  public static boolean isEqual(@Nullable Point p1, @Nullable Point p2) {
    return p1 == null ? p2 == null : p1.equals(p2);
  }

  /** Same as {@link #isEqual(Point, Point)}. */
  public static boolean areEqual(@Nullable Point p1, @Nullable Point p2) {
    return isEqual(p1, p2);
  }

  /** Same as {@link #isEqual(Point, Point)}. */
  public static boolean samePoint(@Nullable Point p1, @Nullable Point p2) {
    return isEqual(p1, p2);
  }

  /**
   * Whether p1 comes at or before p2 in the order by x, then by y.
   */
  public static boolean isAtOrBefore(@Nonnull Point p1, @Nonnull Point p2) {
    return p1.compareTo(p2) <= 0;
  }

  /** Orders points by x, then by y. */
  @Override
  public int compareTo(@Nonnull Point other) {
    int c = Double.compare(x, other.x);
    return c != 0 ? c : Double.compare(y, other.y);
  }

  /** This point moved by (dx, dy). */
  @Nonnull
  public Point translate(double dx, double dy) {
    return new Point(x + dx, y + dy);
  }

  /** This point moved by (dx, dy); same as {@link #translate(double, double)}. */
  @Nonnull
  public Point translated(double dx, double dy) {
    return translate(dx, dy);
  }

  /** This point moved by (dx, dy); same as {@link #translate(double, double)}. */
  @Nonnull
  public Point offset(double dx, double dy) {
    return translate(dx, dy);
  }

  /** This point with both coordinates rounded to the nearest integer. */
  @Nonnull
  public Point rounded() {
    return new Point(Math.round(x), Math.round(y));
  }

  /** The length of this point seen as a vector. */
  public double length() {
    return Math.sqrt(lengthSquared());
  }

  /** The squared length of this point seen as a vector. */
  public double lengthSquared() {
    return x * x + y * y;
  }

  /** The dot product of this vector and the other. */
  public double dot(@Nonnull Point other) {
    return x * other.x + y * other.y;
  }

  /** The vector of length 1 with the direction of this one; {@link #ZERO} for the zero vector. */
  @Nonnull
  public Point normalize() {
    double length = length();
    return length == 0.0 ? ZERO : new Point(x / length, y / length);
  }

  /** The distance from this point to the segment from start to end. */
  public double distanceToSegment(@Nonnull Point start, @Nonnull Point end) {
    double dx = end.x - start.x;
    double dy = end.y - start.y;
    double lengthSq = dx * dx + dy * dy;
    if (lengthSq == 0.0) {
      return distance(this, start);
    }
    double t = ((x - start.x) * dx + (y - start.y) * dy) / lengthSq;
    if (t <= 0.0) {
      return distance(this, start);
    }
    if (t >= 1.0) {
      return distance(this, end);
    }
    return distance(x, y, start.x + t * dx, start.y + t * dy);
  }

  /** The distance from this point to the segment from start to end; same as {@link #distanceToSegment}. */
  public double ratioOnSegment(@Nonnull Point start, @Nonnull Point end) {
    return distanceToSegment(start, end);
  }

  /**
   * The distance from this point to the infinite line through start and end, or to start when
   * both are the same point.
   */
  public double distanceToLine(@Nonnull Point start, @Nonnull Point end) {
    double dx = end.x - start.x;
    double dy = end.y - start.y;
    double length = Math.sqrt(dx * dx + dy * dy);
    if (length == 0.0) {
      return distance(this, start);
    }
    return Math.abs(dy * (x - start.x) - dx * (y - start.y)) / length;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Point)) {
      return false;
    }
    Point other = (Point) obj;
    // 0.0 and -0.0 count as the same coordinate, and a NaN coordinate matches NaN.
    return (x == other.x || (Double.isNaN(x) && Double.isNaN(other.x)))
        && (y == other.y || (Double.isNaN(y) && Double.isNaN(other.y)));
  }

  @Override
  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0, keeping the hash consistent with equals.
    return 31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0);
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
