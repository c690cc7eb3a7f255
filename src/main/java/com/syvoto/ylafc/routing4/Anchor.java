package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A stretch of a cell side that a path may cross: the range [min, max] along the side, lying at
 * the given position on the other axis. A horizontal anchor is crossed by horizontal path
 * segments, so its range runs along y and its position is an x coordinate (the left and right
 * sides of a cell); a vertical one has an x range at a y position (top and bottom sides).
 */
public final class Anchor {
  private static final double EPSILON = 1e-06;

  private final double min;
  private final double max;
  private final double position;
  private final boolean horizontal;

  public Anchor(double min, double max, double position, boolean horizontal) {
    this.min = Math.min(min, max);
    this.max = Math.max(min, max);
    this.position = position;
    this.horizontal = horizontal;
  }

  /**
   * A single point of the range, at the given position.
   */
  public Anchor(double value, double position, boolean horizontal) {
    this(value, value, position, horizontal);
  }

  public Anchor(@Nonnull Interval range, double position, boolean horizontal) {
    this(range.getMin(), range.getMax(), position, horizontal);
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public double getStart() {
    return getMin();
  }

  public double getEnd() {
    return getMax();
  }

  public double getPosition() {
    return position;
  }

  public double getCoordinate() {
    return getPosition();
  }

  /**
   * The position, which is the distance from the origin along the crossing direction; anchors
   * with a smaller value lie nearer.
   */
  public double getDistance() {
    return getPosition();
  }

  public boolean isHorizontal() {
    return horizontal;
  }

  public boolean getOrientation() {
    return isHorizontal();
  }

  /**
   * True for the top or bottom side of a cell, that is a range along x.
   */
  public boolean isTop() {
    return !isHorizontal();
  }

  @Nonnull
  public Interval getInterval() {
    return new Interval(min, max);
  }

  @Nonnull
  public Interval getRange() {
    return getInterval();
  }

  /**
   * The length of the range: the freedom a path has when it crosses here. A single point costs 0.
   */
  public double getCost() {
    return max - min;
  }

  public double getOffset() {
    return getCost();
  }

  public boolean contains(double value) {
    return value >= min - EPSILON && value <= max + EPSILON;
  }

  /**
   * True if both ranges overlap (or come within eps of each other).
   */
  public boolean isCompatibleWith(@Nonnull Anchor other, double eps) {
    return getInterval().intersectsWithin(other.getInterval(), eps);
  }

  public boolean overlaps(@Nonnull Anchor other) {
    return getInterval().intersects(other.getInterval());
  }

  /**
   * Same range, position and orientation, up to a small tolerance.
   */
  public boolean matches(@Nullable Anchor other) {
    return other != null && horizontal == other.horizontal
        && Math.abs(min - other.min) < EPSILON
        && Math.abs(max - other.max) < EPSILON
        && Math.abs(position - other.position) < EPSILON;
  }

  /**
   * True if both anchors lie at the same position with the same orientation, so that a segment
   * between them spans no distance.
   */
  public boolean coincidesWith(@Nullable Anchor other) {
    return other != null && horizontal == other.horizontal && Math.abs(position - other.position) < EPSILON;
  }

  /**
   * Same as coincidesWith: both anchors lie on the same side line.
   */
  public boolean isSameSide(@Nullable Anchor other) {
    return coincidesWith(other);
  }

  /**
   * Gap between the ranges plus the distance between the positions.
   */
  public double distanceTo(@Nonnull Anchor other) {
    return getInterval().distanceToInterval(other.getInterval()) + Math.abs(position - other.position);
  }

  /**
   * The distance of the ranges of both anchors.
   */
  public double getDistance(@Nonnull Anchor other) {
    return getInterval().distanceToInterval(other.getInterval());
  }

  public boolean equalsWithin(@Nullable Anchor other, double eps) {
    return other != null && horizontal == other.horizontal
        && Math.abs(min - other.min) <= eps
        && Math.abs(max - other.max) <= eps
        && Math.abs(position - other.position) <= eps;
  }

  /**
   * The part of the range of second that first also covers, at the position of second. Ranges that
   * do not overlap give the point of second's range nearest to first.
   */
  @Nonnull
  public static Anchor merge(@Nonnull Anchor first, @Nonnull Anchor second) {
    double lo = Math.max(first.min, second.min);
    double hi = Math.min(first.max, second.max);
    if (lo > hi) {
      double p = first.max < second.min ? second.min : second.max;
      return new Anchor(p, p, second.position, second.horizontal);
    }
    return new Anchor(lo, hi, second.position, second.horizontal);
  }

  /**
   * Like merge, but null when the ranges do not overlap.
   */
  @Nullable
  public static Anchor mergeAnchors(@Nonnull Anchor first, @Nonnull Anchor second) {
    if (!first.getInterval().intersectsWithin(second.getInterval(), EPSILON)) {
      return null;
    }
    return merge(first, second);
  }

  /**
   * True if the anchor's range and position lie within the given rectangle.
   */
  public static boolean isInside(@Nullable Rectangle bounds, @Nullable Anchor anchor) {
    if (bounds == null || anchor == null) {
      return false;
    }
    Interval xs = new Interval(bounds.x, bounds.x + bounds.width);
    Interval ys = new Interval(bounds.y, bounds.y + bounds.height);
    Interval along = anchor.horizontal ? ys : xs;
    Interval across = anchor.horizontal ? xs : ys;
    return along.liesWithin(anchor.getInterval(), EPSILON) && across.contains(anchor.position);
  }

  @Override
  public String toString() {
    return "Anchor[" + min + ", " + max + " at " + position + (horizontal ? " H]" : " V]");
  }

  /**
   * Same range, position and orientation (see matches).
   */
  public boolean isEquivalent(@Nullable Anchor other) {
    return matches(other);
  }

  /**
   * True if both ranges overlap or come within eps of each other (see isCompatibleWith), so that
   * a straight segment can pass both anchors.
   */
  public boolean isNear(@Nonnull Anchor other, double eps) {
    return isCompatibleWith(other, eps);
  }

  /**
   * The axis of the anchor: 1 for a horizontal anchor, 0 for the other orientation. Anchors of
   * different indices cross each other.
   */
  public int getIndex() {
    return horizontal ? 1 : 0;
  }

  /**
   * The position as a range of no length, on the axis that the crossing segments run along.
   */
  @Nonnull
  public Interval getSpan() {
    return new Interval(position, position);
  }

  /**
   * The length of the range (see getCost).
   */
  public double getThickness() {
    return getCost();
  }
}
