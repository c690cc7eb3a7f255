package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.SpringEdge;

import java.util.Objects;

import javax.annotation.Nonnull;

/** Addresses a location on an {@link Edge} path. */
public final class PathPosition {
  /** The bend point this position is referring to. Null if at terminal. */
  final BendPoint bend;
  /** Specifies whether we are at start or end when {@link #bend} is null. */
  private boolean atStart;
  /** The {@link Edge} to which this {@link PathPosition} refers. */
  private final Edge owner;

  /**
   * A bend position leaves atStart false, so isAtStart() reports false for it and isAtEnd() is
   * false because bend is set.
   */
  PathPosition(@Nonnull Edge owner, @Nonnull BendPoint bend) {
    this.owner = owner;
    this.bend = bend;
  }

  /**
   * A terminal position has no bend; isAtStart selects the source terminal, otherwise the target
   * terminal.
   */
  PathPosition(@Nonnull Edge owner, boolean isAtStart) {
    this.owner = owner;
    this.atStart = isAtStart;
    this.bend = null;
  }

  public final boolean isAtEnd() {
    return bend == null && !isAtStart();
  }

  public final boolean isAtStart() {
    return atStart;
  }

  @Nonnull
  public final Edge getOwner() {
    return owner;
  }

  /** Gets the x-coordinate of this point. */
  public final double getX() {
    if (bend != null) {
      return bend.getX();
    } else {
      Point p;
      Node n;
      if (isAtStart()) {
        p = getOwner().snapshot.sourcePoint;
        n = getOwner().sourceNode;
      } else {
        p = getOwner().snapshot.targetPoint;
        n = getOwner().targetNode;
      }
      // Terminal points are stored relative to the node center. For example, a center x of 100 and
      // a sourcePoint.x of -20 give 80.
      return n.getBoundsRect().getCenterX() + p.x;
    }
  }

  /** Sets the x-coordinate of this point. */
  public final void setX(double x) {
    if (bend != null) {
      bend.setX(x);
    } else if (isAtStart()) {
      // Stores the offset from the source node center rather than the absolute x, and keeps the
      // stored y offset.
      getOwner().snapshot.sourcePoint =
          new Point(
              x - getOwner().sourceNode.getBoundsRect().getCenterX(),
              getOwner().snapshot.sourcePoint.y);
    } else {
      getOwner().snapshot.targetPoint =
          new Point(
              x - getOwner().targetNode.getBoundsRect().getCenterX(),
              getOwner().snapshot.targetPoint.y);
    }
  }

  /** Gets the y-coordinate of this point. */
  public final double getY() {
    if (bend != null) {
      return bend.getY();
    } else {
      Point p;
      Node n;
      if (isAtStart()) {
        p = getOwner().snapshot.sourcePoint;
        n = getOwner().sourceNode;
      } else {
        p = getOwner().snapshot.targetPoint;
        n = getOwner().targetNode;
      }
      return n.getBoundsRect().getCenterY() + p.y;
    }
  }

  /** Sets the y-coordinate of this point. */
  public final void setY(double y) {
    if (bend != null) {
      bend.setY(y);
    } else if (isAtStart()) {
      getOwner().snapshot.sourcePoint =
          new Point(
              getOwner().snapshot.sourcePoint.x,
              y - getOwner().sourceNode.getBoundsRect().getCenterY());
    } else {
      getOwner().snapshot.targetPoint =
          new Point(
              getOwner().snapshot.targetPoint.x,
              y - getOwner().targetNode.getBoundsRect().getCenterY());
    }
  }

  /** Index of this position along the path; the start terminal is 0. */
  public final int getIndex() {
    // Bends shift by one because the start terminal takes index 0. With 3 bends, the end terminal
    // gets 4.
    if (bend != null) {
      return bend.getIndex() + 1;
    } else if (isAtStart()) {
      return 0;
    } else {
      return getOwner().snapshot.bendPoints.count + 1;
    }
  }

  /** The coordinates of this path position. */
  @Nonnull
  public final Point getPoint() {
    return new Point(getX(), getY());
  }

  /** Checks whether the given point addresses the same position as this one. */
  private boolean equalsPosition(PathPosition k) {
    // Distinct objects that share bend, terminal flag and owner address the same position.
    return (Objects.equals(bend, k.bend)
        && isAtStart() == k.isAtStart()
        && Objects.equals(getOwner(), k.getOwner()));
  }

  @Override
  public boolean equals(Object o) {
    if (SpringEdge.isSame(this, o)) {
      return true;
    }
    PathPosition k = o instanceof PathPosition ? (PathPosition) o : null;
    return o instanceof PathPosition && equalsPosition(k);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equalsPosition compares, so equal positions hash alike.
    return Objects.hash(bend, isAtStart(), getOwner());
  }

  @Override
  public String toString() {
    return getPoint().toString();
  }
}
