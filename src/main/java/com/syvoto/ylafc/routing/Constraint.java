package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

/**
 * One corner of a face for the face refinement: from one anchor to another, of type 0 (a turn
 * by 90 degrees) or 1 (a turn by 270 degrees), in a direction, with a minimum length.
 */
final class Constraint {
  private final Anchor from;
  private final Anchor to;
  private final int type;
  private final Direction direction;
  private final int length;

  Constraint(@Nonnull Anchor from, @Nonnull Anchor to, int type, @Nonnull Direction direction, int length) {
    this.from = from;
    this.to = to;
    this.type = type;
    this.direction = direction;
    this.length = length;
  }

  public Anchor getFrom() {
    return from;
  }

  public Anchor getTo() {
    return to;
  }

  public int getType() {
    return type;
  }

  public Direction getDirection() {
    return direction;
  }

  public int getLength() {
    return length;
  }

  @Override
  public String toString() {
    return "Constraint[" + from + " -> " + to + ", type " + type + ", " + direction + "]";
  }
}
