package com.syvoto.ylafc.geometry;

/**
 * A size whose width (x) and height (y) can be changed.
 */
public final class SizeImpl implements MutablePointView {
  private double width;

  private double height;

  public SizeImpl(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Copies the given size; later changes to it do not reach this size. */
  public SizeImpl(PointView size) {
    this(size.getX(), size.getY());
  }

  @Override
  public double getWidth() {
    return width;
  }

  @Override
  public double getX() {
    return width;
  }

  @Override
  public void setX(double x) {
    this.width = x;
  }

  @Override
  public double getHeight() {
    return height;
  }

  @Override
  public double getY() {
    return height;
  }

  @Override
  public void setY(double y) {
    this.height = y;
  }

  @Override
  public String toString() {
    return "SizeImpl [Width: " + width + ", Height: " + height + "]";
  }
}
