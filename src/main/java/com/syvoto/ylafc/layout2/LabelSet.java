package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable port candidate: the allowed sides of a node (a {@link PortSide} mask), an optional
 * fixed offset of the port from the node center, the cost of using the candidate, the number of
 * edges it can take and an optional user object. A candidate without offset is free: the port may
 * lie anywhere on its sides.
 */
public final class LabelSet {

  private static final int GEOMETRIC_SIDES =
      PortSide.TOP.getFlags() | PortSide.RIGHT.getFlags() | PortSide.BOTTOM.getFlags() | PortSide.LEFT.getFlags();

  private final PortSide sides;
  private final PortSide secondarySides;
  private final Point offset;
  private final double cost;
  private final int capacity;
  private final Object data;

  private LabelSet(@Nonnull PortSide sides, @Nullable PortSide secondarySides, @Nullable Point offset, double cost,
      int capacity, @Nullable Object data) {
    if (capacity <= 0) {
      throw new IllegalArgumentException("Capacity must be > 0: " + capacity);
    }
    this.sides = Objects.requireNonNull(sides, "sides");
    this.secondarySides = secondarySides != null ? secondarySides : sides;
    this.offset = offset;
    this.cost = cost;
    this.capacity = capacity;
    this.data = data;
  }

  /** A free candidate on the given sides. */
  @Nonnull
  public static LabelSet create(@Nonnull PortSide sides, double cost, int capacity, @Nullable Object data) {
    return new LabelSet(sides, null, null, cost, capacity, data);
  }

  /** A candidate at a fixed offset from the node center. */
  @Nonnull
  public static LabelSet create(@Nonnull PortSide sides, @Nonnull Point offset, double cost, int capacity,
      @Nullable Object data) {
    return new LabelSet(sides, null, Objects.requireNonNull(offset, "offset"), cost, capacity, data);
  }

  @Nonnull
  public static LabelSet of(@Nonnull PortSide sides, double cost, int capacity, @Nullable Object data) {
    return create(sides, cost, capacity, data);
  }

  @Nonnull
  public static LabelSet of(@Nonnull PortSide sides, @Nonnull Point offset, double cost, int capacity,
      @Nullable Object data) {
    return create(sides, offset, cost, capacity, data);
  }

  /** A fixed candidate given by both side masks, the offset coordinates and the cost. */
  @Nonnull
  public static LabelSet of(@Nonnull PortSide sides, @Nullable PortSide secondarySides, double offsetX, double offsetY,
      double cost) {
    return new LabelSet(sides, secondarySides, new Point(offsetX, offsetY), cost, 1, null);
  }

  /**
   * A candidate on the given side for the end of the edge at its target (<code>atTarget</code>) or
   * at its source. A movable one is fixed at the edge's present port point at that end and may be
   * moved to the other sides (see {@link #isMovable()}); any other is free on the side.
   */
  @Nonnull
  public static LabelSet of(@Nonnull PortSide side, boolean movable, @Nonnull Edge edge, boolean atTarget) {
    if (movable) {
      Point point = atTarget ? edge.getTargetPoint() : edge.getSourcePoint();
      return new LabelSet(side, PortSide.ANY, point, 0.0, 1, null);
    }
    return create(side, 0.0, 1, null);
  }

  @Nonnull
  public static LabelSet copyWith(@Nonnull PortSide sides, @Nonnull Point offset, double cost, int capacity,
      @Nullable Object data) {
    return create(sides, offset, cost, capacity, data);
  }

  /** The allowed sides. */
  @Nonnull
  public PortSide getSide() {
    return sides;
  }

  @Nonnull
  public PortSide getSides() {
    return getSide();
  }

  @Nonnull
  public PortSide getPortSide() {
    return getSide();
  }

  @Nonnull
  public PortSide getContent() {
    return getSide();
  }

  @Nonnull
  public PortSide getModel() {
    return getSide();
  }

  @Nonnull
  public PortSide getDescriptor() {
    return getSide();
  }

  /** The side mask kept next to the allowed sides (equal to them unless given explicitly). */
  @Nonnull
  public PortSide getSecondarySides() {
    return secondarySides;
  }

  /** Whether the candidate allows a port on the given side (any of its bits). */
  public boolean hasSide(@Nullable PortSide side) {
    return side != null && (sides.getFlags() & side.getFlags()) != 0;
  }

  public boolean contains(@Nullable PortSide side) {
    return hasSide(side);
  }

  public boolean allowsSide(@Nullable PortSide side) {
    return hasSide(side);
  }

  public boolean accepts(@Nullable PortSide side) {
    return hasSide(side);
  }

  /**
   * Whether the candidate allows the side in the given direction; a <code>null</code> direction
   * stands for no particular side, which holds when the candidate names none of the four sides.
   */
  public boolean containsDirection(@Nullable Direction3 direction) {
    if (direction == null) {
      return (sides.getFlags() & GEOMETRIC_SIDES) == 0;
    }
    return hasSide(sideOf(direction));
  }

  /** No side at all. */
  public boolean isEmpty() {
    return sides.getFlags() == 0;
  }

  /** Usable: it names a side and takes at least one edge. */
  public boolean isValid() {
    return !isEmpty() && capacity > 0;
  }

  /** Bound to exactly one of the four sides. */
  public boolean isStraight() {
    int flags = sides.getFlags() & GEOMETRIC_SIDES;
    return flags != 0 && (flags & (flags - 1)) == 0;
  }

  /** Fixed on an axis through the node center. */
  public boolean isAligned() {
    return offset != null && (offset.x == 0 || offset.y == 0);
  }

  /** Fixed at the node center. */
  public boolean isCentered() {
    return offset != null && offset.x == 0 && offset.y == 0;
  }

  /** Whether the port offset is fixed. */
  public boolean isFixed() {
    return offset != null;
  }

  public boolean hasPoint() {
    return isFixed();
  }

  public boolean isSet() {
    return isFixed();
  }

  public boolean isPlaced() {
    return isFixed();
  }

  public boolean hasPosition() {
    return isFixed();
  }

  public boolean isPositioned() {
    return isFixed();
  }

  /** A candidate with a fixed offset places the port itself. */
  public boolean isAutoPlaced() {
    return isFixed();
  }

  public boolean isFree() {
    return !isFixed();
  }

  /**
   * A fixed candidate whose secondary sides reach beyond its sides: the port keeps its offset but
   * may be moved to those other sides.
   */
  public boolean isMovable() {
    return isFixed() && (secondarySides.getFlags() & ~sides.getFlags()) != 0;
  }

  /** Bound to exactly one side, which it may not leave. */
  public boolean isRequired() {
    return isStraight() && !isMovable();
  }

  /** Fixed at its offset, which it may not leave. */
  public boolean isLocked() {
    return isFixed() && !isMovable();
  }

  /** Whether the candidate's sides include all sides of the given mask. */
  public boolean hasKey(@Nonnull PortSide side) {
    return sides.includes(side);
  }

  /**
   * Whether the candidate keeps to this constraint: all its sides are allowed here and, where this
   * is fixed, it has the same offset. A null candidate (a port anywhere) keeps only to a constraint
   * that binds nothing ({@link #isOmitted()}).
   */
  public boolean matches(@Nullable LabelSet candidate) {
    if (candidate == null) {
      return isOmitted();
    }
    return hasKey(candidate.sides) && (offset == null || offset.equals(candidate.offset));
  }

  /** A candidate that allows every side binds the port to none: it stands for no constraint. */
  public boolean isOmitted() {
    return hasKey(PortSide.ANY);
  }

  /** Bound to the top side alone. */
  public boolean isEnabled() {
    return isStraight() && hasSide(PortSide.TOP);
  }

  /** Bound to the bottom side alone. */
  public boolean isDisabled() {
    return isStraight() && hasSide(PortSide.BOTTOM);
  }

  /** Same as {@link #hasKey(PortSide)}. */
  public boolean hasAttribute(@Nonnull PortSide side) {
    return hasKey(side);
  }

  /** Same as {@link #isEnabled()}: bound to the top side alone. */
  public boolean isCircle() {
    return isEnabled();
  }

  /** Same as {@link #isDisabled()}: bound to the bottom side alone. */
  public boolean isDiamond() {
    return isDisabled();
  }

  /** Bound to the left side alone. */
  public boolean isStandard() {
    return isStraight() && hasSide(PortSide.LEFT);
  }

  /** Bound to the right side alone. */
  public boolean isMultiple() {
    return isStraight() && hasSide(PortSide.RIGHT);
  }

  /** Same as {@link #isEnabled()}: the port lies on the top side. */
  public boolean isAnchored() {
    return isEnabled();
  }

  /** Same as {@link #isDisabled()}: the port lies on the bottom side. */
  public boolean isFloating() {
    return isDisabled();
  }

  /** Same as {@link #isEnabled()}, read for the port at the source end of an edge. */
  public boolean isUpwardAtSource() {
    return isEnabled();
  }

  /** Same as {@link #isEnabled()}, read for the port at the target end of an edge. */
  public boolean isUpwardAtTarget() {
    return isEnabled();
  }

  @Nonnull
  public LabelOffsetMode getOffsetMode() {
    return offset != null ? LabelOffsetMode.FIXED_OFFSET : LabelOffsetMode.FREE;
  }

  @Nonnull
  public LabelOffsetMode getMode() {
    return getOffsetMode();
  }

  /** The fixed offset from the node center; the center itself for a free candidate. */
  @Nonnull
  public Point getPoint() {
    return offset != null ? offset : Point.ZERO;
  }

  @Nonnull
  public Point getOffset() {
    return getPoint();
  }

  @Nonnull
  public Point getAnchor() {
    return getPoint();
  }

  @Nonnull
  public Point getPosition() {
    return getPoint();
  }

  @Nonnull
  public Point getPortOffset() {
    return getPoint();
  }

  @Nonnull
  public Point getLocation() {
    return getPoint();
  }

  @Nonnull
  public Point getSideOffset() {
    return getPoint();
  }

  public double getOffsetX() {
    return getPoint().x;
  }

  public double getOffsetY() {
    return getPoint().y;
  }

  /** The cost, the third value of a fixed candidate. */
  public double getOffsetZ() {
    return getCost();
  }

  public double getCost() {
    return cost;
  }

  public double getDistance() {
    return getCost();
  }

  /** The number of edges the candidate can take. */
  public int getPortCapacity() {
    return capacity;
  }

  public int getCount() {
    return getPortCapacity();
  }

  public int getPriority() {
    return getPortCapacity();
  }

  @Nullable
  public Object getData() {
    return data;
  }

  @Nonnull
  public LabelSet withOffset(@Nonnull Point offset) {
    return new LabelSet(sides, secondarySides, Objects.requireNonNull(offset, "offset"), cost, capacity, data);
  }

  @Nonnull
  public LabelSet withSides(@Nonnull PortSide sides) {
    return new LabelSet(sides, sides, offset, cost, capacity, data);
  }

  @Nonnull
  public LabelSet withSide(@Nonnull PortSide side) {
    return withSides(side);
  }

  /**
   * Rotates the candidate as the layout direction turns: UP keeps it, RIGHT turns it a quarter
   * clockwise, DOWN half, LEFT three quarters; <code>null</code> keeps it.
   */
  @Nonnull
  public LabelSet transform(@Nullable Direction3 direction) {
    if (direction == null || direction == Direction3.UP) {
      return this;
    }
    int turns = direction.getCode();
    Point p = offset;
    if (p != null) {
      for (int i = 0; i < turns; i++) {
        p = new Point(-p.y, p.x);
      }
    }
    return new LabelSet(rotate(sides, turns), rotate(secondarySides, turns), p, cost, capacity, data);
  }

  private static PortSide rotate(PortSide sides, int turns) {
    int flags = sides.getFlags();
    int rest = flags & ~GEOMETRIC_SIDES;
    int result = 0;
    PortSide[] ring = {PortSide.TOP, PortSide.RIGHT, PortSide.BOTTOM, PortSide.LEFT};
    for (int i = 0; i < 4; i++) {
      if ((flags & ring[i].getFlags()) != 0) {
        result |= ring[(i + turns) % 4].getFlags();
      }
    }
    return PortSide.forValue(result | rest);
  }

  private static PortSide sideOf(Direction3 direction) {
    switch (direction) {
      case UP:
        return PortSide.TOP;
      case RIGHT:
        return PortSide.RIGHT;
      case DOWN:
        return PortSide.BOTTOM;
      default:
        return PortSide.LEFT;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LabelSet)) {
      return false;
    }
    LabelSet other = (LabelSet) obj;
    return sides.getFlags() == other.sides.getFlags()
        && secondarySides.getFlags() == other.secondarySides.getFlags()
        && Objects.equals(offset, other.offset)
        && Double.compare(cost, other.cost) == 0
        && capacity == other.capacity
        && Objects.equals(data, other.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sides.getFlags(), offset, cost, capacity, data);
  }

  @Override
  public String toString() {
    return "LabelSet[" + sides + (offset != null ? " at " + offset : "") + ", cost " + cost + ", capacity "
        + capacity + "]";
  }
}
