package com.syvoto.ylafc.geometry;

/**
 * A point whose coordinates can be changed.
 */
public final class MutablePoint2 implements MutablePoint {
  private double x;

  private double y;

  public MutablePoint2() {
    this(0, 0);
  }

  public MutablePoint2(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Copies the coordinates of the given point; later changes to it do not reach this point. */
  public MutablePoint2(PointLike point) {
    this(point.getX(), point.getY());
  }

  @Override
  public double getX() {
    return x;
  }

  @Override
  public void setX(double x) {
    this.x = x;
  }

  @Override
  public double getY() {
    return y;
  }

  @Override
  public void setY(double y) {
    this.y = y;
  }

  @Override
  public String toString() {
    return "MutablePoint2 [X: " + x + ", Y: " + y + "]";
  }
}
