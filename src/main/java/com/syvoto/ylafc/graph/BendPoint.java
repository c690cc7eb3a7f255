package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Point element in the polyline of an {@link Edge} edge. These do <i>not</i> include the terminal
 * points.
 */
public final class BendPoint extends ChainNode {
  private Edge owner;
  private double x;
  private double y;

  /**
   * Bend coordinates are absolute, unlike terminal points, which PathPosition keeps relative to
   * node centers.
   */
  BendPoint(double x, double y, Edge owner) {
    setX(x);
    setY(y);
    setOwner(owner);
  }

  @Nullable
  public final Edge getOwner() {
    return owner;
  }

  final void setOwner(@Nullable Edge owner) {
    this.owner = owner;
  }

  /**
   * Null when the bend has no owner edge.
   */
  @Nullable
  public final Graph getOwnerPath() {
    Edge o;
    return (o = getOwner()) != null ? o.getGraph() : null;
  }

  /** Index of this bend point among the bend points of its edge. */
  public final int getIndex() {
    // Zero-based, found by a linear scan of the owner's chain. Gives -1 when the bend is not in
    // that chain and throws NullPointerException when the owner is null.
    return getOwner().snapshot.bendPoints.indexOf(this);
  }

  /** Gets the x-coordinate of this point. */
  public final double getX() {
    return x;
  }

  /** Sets the x-coordinate of this point. */
  public final void setX(double x) {
    this.x = x;
  }

  /** Gets the y-coordinate of this point. */
  public final double getY() {
    return y;
  }

  /** Sets the y-coordinate of this point. */
  public final void setY(double y) {
    this.y = y;
  }

  /** The coordinates of this bend point. */
  @Nonnull
  public final Point getPoint() {
    return new Point(getX(), getY());
  }

  /**
   * Sets the coordinates of this point.
   *
   * @param value Must not be null.
   */
  public final void setPoint(@Nonnull Point value) {
    setX(value.x);
    setY(value.y);
  }
}
