package com.syvoto.ylafc.routing;

/**
 * A direction of the orthogonal grid, or a set of them. The four sides are single bits in
 * clockwise order (up, right, down, left; north, east, south and west are the same values);
 * HORIZONTAL and VERTICAL are the unions of two opposite sides. SOURCE and TARGET mark the
 * end of an edge a port state belongs to. In label strings each side is one character:
 * '^' up, '>' right, 'v' down and '<' left.
 */
public final class Direction {
  private static final char[] CHARS = {'^', '>', 'v', '<'};

  public static final Direction UP = new Direction(1);
  public static final Direction RIGHT = new Direction(2);
  public static final Direction DOWN = new Direction(4);
  public static final Direction LEFT = new Direction(8);
  public static final Direction NORTH = UP;
  public static final Direction EAST = RIGHT;
  public static final Direction SOUTH = DOWN;
  public static final Direction WEST = LEFT;
  public static final Direction HORIZONTAL = new Direction(2 | 8);
  public static final Direction VERTICAL = new Direction(1 | 4);
  /** The direction that is assumed when nothing came before. */
  public static final Direction DEFAULT = RIGHT;
  public static final Direction SOURCE = new Direction(16);
  public static final Direction TARGET = new Direction(32);

  private static final Direction[] SIDES = {UP, RIGHT, DOWN, LEFT};

  private final int mask;

  private Direction(int mask) {
    this.mask = mask;
  }

  /** Returns the side of the given index: 0 up, 1 right, 2 down, 3 left (taken modulo 4). */
  public static Direction ofIndex(int index) {
    return SIDES[((index % 4) + 4) % 4];
  }

  /** The side of a label character: '^' up, '>' right, 'v' (or '_') down, '<' left. */
  public static Direction fromChar(char c) {
    switch (c) {
      case '^':
        return UP;
      case '>':
        return RIGHT;
      case 'v':
      case 'V':
      case '_':
        return DOWN;
      case '<':
        return LEFT;
      default:
        throw new IllegalArgumentException("no direction: " + c);
    }
  }

  /** The index of a single side: 0 up, 1 right, 2 down, 3 left; -1 for a set of sides. */
  public int index() {
    switch (mask) {
      case 1:
        return 0;
      case 2:
        return 1;
      case 4:
        return 2;
      case 8:
        return 3;
      default:
        return -1;
    }
  }

  private Direction turn(int steps) {
    int index = index();
    if (index < 0) {
      // a pair of opposite sides stays itself under a half turn and swaps under a quarter turn
      if ((steps & 1) == 0 || (mask & ~(HORIZONTAL.mask | VERTICAL.mask)) != 0) {
        return this;
      }
      return this == HORIZONTAL ? VERTICAL : this == VERTICAL ? HORIZONTAL : this;
    }
    return ofIndex(index + steps);
  }

  public Direction clockwise() {
    return turn(1);
  }

  /** The next side in clockwise order. */
  public Direction next() {
    return clockwise();
  }

  public Direction counterClockwise() {
    return turn(3);
  }

  public Direction opposite() {
    return turn(2);
  }

  /** The side turned clockwise by the given number of quarter turns (2: the opposite side). */
  public Direction getSegment(int quarterTurns) {
    return turn(quarterTurns);
  }

  /** Same as {@link #index()}: the angle of the side in quarter turns clockwise from up. */
  public int getAngle() {
    return index();
  }

  public Direction flip() {
    return opposite();
  }

  public Direction flipped() {
    return opposite();
  }

  public boolean isVertical() {
    return mask != 0 && (mask & ~VERTICAL.mask) == 0;
  }

  public boolean isHorizontal() {
    return mask != 0 && (mask & ~HORIZONTAL.mask) == 0;
  }

  /** Whether all sides of other belong to this direction. */
  public boolean contains(Direction other) {
    return other != null && (mask & other.mask) == other.mask;
  }

  /** Whether this direction and other share a side. */
  public boolean is(Direction other) {
    return other != null && (mask & other.mask) != 0;
  }

  public boolean matches(Direction other) {
    return is(other);
  }

  public boolean sameAs(Direction other) {
    return other != null && mask == other.mask;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Direction && ((Direction) o).mask == mask;
  }

  @Override
  public int hashCode() {
    return mask;
  }

  /** The label character of a single side; a set of sides gives its characters in order. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      if ((mask & (1 << i)) != 0) {
        sb.append(CHARS[i]);
      }
    }
    if ((mask & SOURCE.mask) != 0) {
      sb.append('S');
    }
    if ((mask & TARGET.mask) != 0) {
      sb.append('T');
    }
    return sb.toString();
  }
}
