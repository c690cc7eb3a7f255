package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One orthogonal segment of a route whose coordinate is still to be placed. The segment runs in
 * its direction; bounds is the range of coordinates (x for a vertical segment, y for a horizontal
 * one) where it may lie, low bounds the part of its extent along the direction that it must cover
 * (may be null) and high bounds the whole extent it may cover. Once placed, or when built from a
 * fixed segment, it has a coordinate.
 */
class DirectedSegment {
  private final Object owner;
  private final int index;
  private final Direction3 direction;
  private Interval bounds;
  private final Interval lowBounds;
  private final Interval highBounds;
  private BoundKind boundKind = BoundKind.ANY;
  private SegmentGroup group;
  private double coordinate;
  private boolean fixed;

  DirectedSegment(Object owner, int index, @Nonnull Direction3 direction, Interval bounds,
      @Nullable Interval lowBounds, Interval highBounds) {
    this.owner = owner;
    this.index = index;
    this.direction = direction;
    this.bounds = bounds;
    this.lowBounds = lowBounds;
    this.highBounds = highBounds;
    this.coordinate = bounds != null ? bounds.getCenter() : 0;
  }

  /**
   * A segment fixed at the coordinate of the given geometric segment.
   */
  DirectedSegment(Object owner, int index, @Nonnull Segment segment) {
    this(owner, index, directionOf(segment), fixedBounds(segment), null, extentOf(segment));
    this.fixed = true;
  }

  private static Direction3 directionOf(Segment segment) {
    Point s = segment.getStart();
    Point e = segment.getEnd();
    if (segment.isVertical()) {
      return e.y < s.y ? Direction3.UP : Direction3.DOWN;
    }
    return e.x < s.x ? Direction3.LEFT : Direction3.RIGHT;
  }

  private static Interval fixedBounds(Segment segment) {
    double c = segment.isVertical() ? segment.getStart().x : segment.getStart().y;
    return new Interval(c, c);
  }

  private static Interval extentOf(Segment segment) {
    return segment.isVertical()
        ? new Interval(segment.getStart().y, segment.getEnd().y)
        : new Interval(segment.getStart().x, segment.getEnd().x);
  }

  public final Object getOwner() {
    return owner;
  }

  public final int getIndex() {
    return index;
  }

  @Nonnull
  public final Direction3 getDirection() {
    return direction;
  }

  public final boolean isVertical() {
    return Directions.isVertical(direction);
  }

  /**
   * The grid that the segment's coordinate lies on: true (the x grid) for a vertical segment.
   */
  public final boolean getSide() {
    return isVertical();
  }

  /**
   * True for segments that run against their axis, from the end of their span to its start
   * (DOWN and RIGHT).
   */
  public final boolean isMirrored() {
    return direction == Direction3.DOWN || direction == Direction3.RIGHT;
  }

  /**
   * The coordinates where the segment may lie.
   */
  public final Interval getBounds() {
    return bounds;
  }

  public final Interval getRange() {
    return getBounds();
  }

  public final Interval getInterval() {
    return getBounds();
  }

  @Nullable
  public final Interval getLowBounds() {
    return lowBounds;
  }

  public final Interval getHighBounds() {
    return highBounds;
  }

  @Nullable
  public final Interval getGapInterval() {
    return getLowBounds();
  }

  public final Interval getSpanInterval() {
    return getHighBounds();
  }

  public final BoundKind getBoundKind() {
    return boundKind;
  }

  final void setBoundKind(BoundKind kind) {
    this.boundKind = kind;
  }

  /**
   * The group of segments that this one is placed with, or null.
   */
  public final SegmentGroup getGroup() {
    return group;
  }

  public final SegmentGroup getSegmentGroup() {
    return getGroup();
  }

  /**
   * Joins the group: the segment takes the group's bounds.
   */
  void applyProvider(SegmentGroup p) {
    this.group = p;
    if (p != null && p.getBounds() != null && !fixed) {
      this.bounds = p.getBounds();
      this.coordinate = bounds.getCenter();
    }
  }

  /**
   * Narrows the bounds to the port range; ranges that do not meet leave the bounds as they are.
   */
  void attachPort(Interval port) {
    if (port == null || fixed) {
      return;
    }
    Interval narrowed = bounds == null ? port : Interval.intersection(bounds, port);
    if (narrowed != null) {
      this.bounds = narrowed;
      this.coordinate = bounds.clamp(coordinate);
    }
  }

  public final boolean isFixed() {
    return fixed;
  }

  /**
   * The coordinate of the segment: x for a vertical one, y for a horizontal one.
   */
  public final double getCoordinate() {
    return coordinate;
  }

  final void setCoordinate(double value) {
    this.coordinate = value;
  }

  public final double getNode() {
    return getCoordinate();
  }

  public final double getFixedValue() {
    return getCoordinate();
  }

  /**
   * The extent of the segment along its direction, at its coordinate.
   */
  public final Anchor getSpan() {
    Interval extent = highBounds != null ? highBounds : bounds;
    return new Anchor(extent.getMin(), extent.getMax(), coordinate, !isVertical());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + index + " " + direction + " " + bounds + " at " + coordinate + "]";
  }
}
