package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * A {@link BoundsProvider} implementation that uses direct access to its internal rectangle.
 */
public final class BoundsRect implements BoundsProvider {

  @SuppressWarnings("unused")
  private static void placeholderX(double v) {}

  @SuppressWarnings("unused")
  private static void placeholderY(double v) {}

  /**
   * (x, y) is the corner with the smallest coordinates when width and height are not negative,
   * since the center is x + width/2.
   */
  private double x;
  private double y;
  private double width;
  private double height;

  /**
   * Creates a new instance whose location and size are specified by the
   * arguments.
   *
   * @param x      the x-coordinate of the bounds's starting position
   * @param y      the y-coordinate of the bounds's starting position
   * @param width  the width of the bounds in pixels
   */
  public BoundsRect(double x, double y, double width) {
    // The height defaults to 30.0. For example, BoundsRect(0, 0, 100) spans x 0..100 and y 0..30.
    this(x, y, width, 30.0D);
  }

  /**
   * Creates a new instance whose location are specified by the
   * arguments.
   *
   * @param x      the x-coordinate of the bounds's starting position
   * @param y      the y-coordinate of the bounds's starting position
   */
  public BoundsRect(double x, double y) {
    // Both sizes default to 30.0. For example, BoundsRect(10, 20) spans x 10..40 and y 20..50.
    this(x, y, 30.0D, 30.0D);
  }

  /**
   * Creates a new instance whose location and size are specified by the
   * arguments.
   *
   * @param x      the x-coordinate of the bounds's starting position
   * @param y      the y-coordinate of the bounds's starting position
   * @param width  the width of the bounds in pixels
   * @param height the height of the bounds in pixels
   */
  public BoundsRect(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Copies the four fields, so the new instance changes independently of the one it was made from.
   */
  BoundsRect(BoundsRect clone) {
    x = clone.x;
    y = clone.y;
    width = clone.width;
    height = clone.height;
  }

  @Nonnull
  @Override
  public Rectangle getBounds() {
    // A new Rectangle is built on every call, and changing it does not change these bounds.
    return new Rectangle(getX(), getY(), getWidth(), getHeight());
  }

  /** Same as {@link #getBounds()}: a copy of the box. */
  @Nonnull
  public Rectangle getBox() {
    return getBounds();
  }

  /** Same as {@link #getBounds()}: the extent of the box, whose size spans width by height. */
  @Nonnull
  public Rectangle getExtent() {
    return getBounds();
  }

  /**
   * The point that the boxes of a node's child nodes are relative to: the center of the bounds
   * (EdgeLabelAdjuster.computeBounds places the child boxes the same way).
   */
  @Nonnull
  public Point getGroupPadding() {
    return getCenter();
  }

  /**
   * Sets the bounds to a new frame, given by the passed {@code frame} argument.
   *
   * @param frame the rectangle frame
   */
  public void setFrame(@Nonnull Rectangle frame) {
    // Values are stored as given, with no range checks.
    x = frame.x;
    y = frame.y;
    width = frame.width;
    height = frame.height;
  }

  /**
   * Sets the location of the bounds in pixels.
   *
   * @param x the x-coordinate of the bounds's starting position
   * @param y the y-coordinate of the bounds's starting position
   */
  @ApiMarker
  @Deprecated
  public void setLocation(double x, double y) {
    setX(x);
    setY(y);
  }

  /**
   * Returns the current location of this bounds in pixels
   *
   * @return the current location of this bounds in pixels.
   */
  @Nonnull
  public Point getLocation() {
    return new Point(x, y);
  }

  /**
   * Sets the location of the bounds in pixels.
   *
   * @param point new location of the bounds
   */
  public void setLocation(@Nonnull Point point) {
    setX(point.x);
    setY(point.y);
  }

  /** Same as {@link #getLocation()}. */
  @Nonnull
  public Point getPosition() {
    return getLocation();
  }

  /** Same as {@link #getLocation()}. */
  @Nonnull
  public Point position() {
    return getLocation();
  }

  /** Same as {@link #getLocation()}: the upper left corner. */
  @Nonnull
  public Point getAnchor() {
    return getLocation();
  }

  /** Same as {@link #setLocation(double, double)}. */
  public void setPosition(double x, double y) {
    setLocation(x, y);
  }

  /** Same as {@link #setLocation(Point)}. */
  public void setTopLeft(@Nonnull Point point) {
    setLocation(point);
  }

  /** Same as {@link #setFrame(Rectangle)}. */
  public void setRect(@Nonnull Rectangle frame) {
    setFrame(frame);
  }

  /** Same as {@link #setFrame(Rectangle)}. */
  public void setBounds(@Nonnull Rectangle frame) {
    setFrame(frame);
  }

  /** Same as {@link #getBounds()}. */
  @Nonnull
  public Rectangle getRect() {
    return getBounds();
  }

  /** Same as {@link #getBounds()}. */
  @Nonnull
  public Rectangle toRectangle() {
    return getBounds();
  }

  /** Same as {@link #setCenterLocation(double, double)}. */
  public void setCenter(double x, double y) {
    setCenterLocation(x, y);
  }

  /** Same as {@link #setLocation(double, double)}. */
  public void moveTo(double x, double y) {
    setLocation(x, y);
  }

  /** Same as {@link #getLocation()}. */
  @Nonnull
  public Point getOffset() {
    return getLocation();
  }

  /** Same as {@link #setLocation(double, double)}. */
  public void setOffset(double x, double y) {
    setLocation(x, y);
  }

  /** The size as a point: x is the width, y the height. */
  @Nonnull
  public Point getSize() {
    return new Point(width, height);
  }

  /** Sets the size of the bounds; the upper left corner stays. */
  public void setSize(@Nonnull SizeD size) {
    setSize(size.width, size.height);
  }

  /** Same as {@link #getCenterX()}: the x offset of the center from the origin. */
  public double getDx() {
    return getCenterX();
  }

  /** Same as {@link #getCenterY()}: the y offset of the center from the origin. */
  public double getDy() {
    return getCenterY();
  }

  /**
   * Moves the bounds so that its center lies at the given point.
   *
   * @param x the x-coordinate of the new center of the bounds
   * @param y the y-coordinate of the new center of the bounds
   */
  @ApiMarker
  @Deprecated
  public void setCenterLocation(double x, double y) {
    // The current size is used, so set the size first. Example: width 40, height 20, center (100,
    // 50) gives x 80 and y 40.
    setX(x-width/2);
    setY(y-height/2);
  }

  /**
   * Sets the size of the bounds in pixels.
   *
   * @param width the new width of this bounds in pixels
   * @param height the new height of this bounds in pixels
   */
  @ApiMarker
  @Deprecated
  public void setSize(double width, double height) {
    setWidth(width);
    setHeight(height);
  }

  /**
   * Returns the x-coordinate of the center of the bounds.
   */
  public double getCenterX() {
    // Example: x 10 and width 30 give a center x of 25.
    return x+width/2;
  }

  /**
   * Sets the x-coordinate of the center point of the bounds.
   *
   * @param centerX the new x-coordinate of the center point of the bounds
   */
  public void setCenterX(double centerX) {
    // The width is kept and only x moves.
    x = centerX - width/2;
  }

  /**
   * Returns the y-coordinate of the center of the bounds.
   */
  public double getCenterY() {
    return y+height/2;
  }

  /**
   * Sets the y-coordinate of the center point of the bounds.
   *
   * @param centerY the new y-coordinate of the center point of the bounds
   */
  public void setCenterY(double centerY) {
    y = centerY - height/2;
  }

  /**
   * Returns the center of the bounds.
   *
   * @return the center of the bounds as point.
   */
  @Nonnull
  public Point getCenter() {
    return new Point(getCenterX(), getCenterY());
  }

  /**
   * Sets the center point of the bounds.
   *
   * @param centerPoint the new center point of the bounds
   */
  public void setCenter(@Nonnull Point centerPoint) {
    // The center uses the current width and height, so a later size change moves the center.
    setCenterX(centerPoint.x);
    setCenterY(centerPoint.y);
  }

  /**
   * Gets the dimension of the bounds in pixels.
   */
  @Nonnull
  public SizeD getDimension() {
    return new SizeD(width, height);
  }

  /**
   * Sets the dimension of the bounds in pixels.
   *
   * @param dimension the new dimension of the bounds
   */
  public void setDimension(@Nonnull SizeD dimension) {
    // The location is kept, so resizing moves the center.
    setWidth(dimension.width);
    setHeight(dimension.height);
  }

  /**
   * Returns the current height of this bounds in pixels.
   *
   * @return the current height of this bounds in pixels.
   */
  public double getHeight() {
    return height;
  }

  /**
   * Sets the height of this bounds in pixels.
   *
   * @param height the new height of this bounds in pixels
   */
  public void setHeight(double height) {
    this.height = height;
  }

  /**
   * Returns the current width of this bounds in pixels.
   *
   * @return the current width of this bounds in pixels.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Sets the width of this bounds in pixels.
   *
   * @param width the new width of this bounds in pixels
   */
  public void setWidth(double width) {
    this.width = width;
  }

  /**
   * Returns the current x-coordinate of this bounds in pixels.
   *
   * @return the current x-coordinate of this bounds in pixels.
   */
  public double getX() {
    return x;
  }

  /**
   * Sets the x-coordinate of this bounds in pixels.
   *
   * @param x the new x-coordinate of this bounds in pixels
   */
  public void setX(double x) {
    this.x = x;
  }

  /**
   * Returns the current y-coordinate of this bounds in pixels.
   *
   * @return the current y-coordinate of this bounds in pixels.
   */
  public double getY() {
    return y;
  }

  /**
   * Sets the y-coordinate of this bounds in pixels.
   *
   * @param y the new y-coordinate of this bounds in pixels
   */
  public void setY(double y) {
    this.y = y;
  }

  /**
   * Moves the corner with the smallest coordinates to (x, y); the opposite corner stays where it
   * is.
   */
  public void setMinCorner(double x, double y) {
    double maxX = getX() + getWidth();
    double maxY = getY() + getHeight();
    setX(x);
    setY(y);
    setWidth(maxX - x);
    setHeight(maxY - y);
  }

  /**
   * Moves the corner with the largest coordinates to (x, y); the opposite corner stays where it
   * is.
   */
  public void setMaxCorner(double x, double y) {
    setWidth(x - getX());
    setHeight(y - getY());
  }
}
