package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.MutablePoint;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Associates an oriented rectangle with user data and a preferred placement. */
@Deprecated
@ApiMarker
public final class ChildNode {
  /**
   * Custom user data.
   */
  private Object userData;
  /**
   * Holds the rectangle; setBox replaces it, while setLocation moves it in place.
   */
  private OrientedRectangle box;
  private LabelParameters preferredPlacement;

  /**
   * Initializes a new instance of the {@code ChildNode} class.
   */
  public ChildNode(@Nonnull OrientedRectangle box,
                         @Nonnull Object userData,
                         @Nullable LabelParameters preferredPlacement) {
    // A null placement falls back to ANYWHERE for both the edge position and the node side, so the
    // stored placement is never null.
    LabelParameters p = preferredPlacement != null
            ? preferredPlacement
            : LabelParameters.create(EdgeLabelPosition.ANYWHERE, NodeSide.ANYWHERE);
    setBox(box);
    setUserData(userData);
    setPreferredPlacement(p);
  }

  public final Object getUserData() {
    return userData;
  }

  public final void setUserData(Object value) {
    userData = value;
  }

  /** The item the node stands for: its user data. */
  public final Object getOwner() {
    return getUserData();
  }

  /**
   * Gets the OrientedRectangle associated with this instance.
   */
  @Nonnull
  public final OrientedRectangle getBox() {
    return box;
  }

  /**
   * Sets the OrientedRectangle associated with this instance.
   *
   * @param value The new rectangle.
   */
  public final void setBox(@Nonnull OrientedRectangle value) {
    box = value;
  }

  /** Same as {@link #getBox()}, under the names its callers use. */
  @Nonnull
  public final OrientedRectangle getRectangle() {
    return getBox();
  }

  @Nonnull
  public final OrientedRectangle getOrientedBox() {
    return getBox();
  }

  @Nonnull
  public final OrientedRectangle getLabelBox() {
    return getBox();
  }

  @Nonnull
  public final OrientedRectangle getLabelLayout() {
    return getBox();
  }

  @Nonnull
  public final OrientedRectangle getNode() {
    return getBox();
  }

  /** Same as {@link #setBox(OrientedRectangle)}. */
  public final void setBounds(@Nonnull OrientedRectangle value) {
    setBox(value);
  }

  /** The extent along the line the children are arranged on: the width of the bounding box. */
  public final double getAxisSize() {
    return getWidth();
  }

  /** The extent across that line: the height of the bounding box. */
  public final double getCrossSize() {
    return getHeight();
  }

  /**
   * Translates the whole internal bounds by `dx`, `dy`.
   *
   * @param dx The x-amount of the translation.
   * @param dy The y-amount of the translation.
   */
  public final void translateBox(double dx, double dy) {
    // Builds a new box from the current up vector, size and dimensions, shifted by dx and dy, and
    // replaces the old one.
    setBox(Geometry.offsetBox(getBox().getUp(), getBox().getAnchor(), dx, dy, getBox().getWidth(), getBox().getHeight()));
  }

  /**
   * Returns the width of the node's bounding box.
   */
  public final double getWidth() {
    return getBox().getRectangle().width;
  }

  /**
   * Returns the height of the node's bounding box.
   */
  public final double getHeight() {
    return getBox().getRectangle().height;
  }

  /**
   * Sets the location of the node.
   *
   * @param x the new x-location.
   * @param y the new y-location.
   */
  public final void setLocation(double x, double y) {
    // Moves by the difference to the current bounds location. For example, at (10, 5),
    // setLocation(30, 5) translates by (20, 0).
    Point location = getBox().getRectangle().getLocation();
    // Translates the existing rectangle in place rather than replacing it.
    getBox().translate(x - location.x, y - location.y);
  }

  /** Same as {@link #setLocation(double, double)}. */
  public final void setPosition(double x, double y) {
    setLocation(x, y);
  }

  /**
   * Returns the minimum x-coordinate of the oriented rectangle.
   */
  public final double getX() {
    return getBox().getRectangle().x;
  }

  /**
   * Returns the minimum y-coordinate of the oriented rectangle.
   */
  public final double getY() {
    return getBox().getRectangle().y;
  }

  /**
   * The center of the box as a point that moves the box when it is set.
   */
  @Nonnull
  public final MutablePoint getCenterPoint() {
    return new MutablePoint() {
      @Override
      public double getX() {
        return getBox().getCenter().x;
      }

      @Override
      public double getY() {
        return getBox().getCenter().y;
      }

      @Override
      public void setX(double x) {
        getBox().translate(x - getX(), 0);
      }

      @Override
      public void setY(double y) {
        getBox().translate(0, y - getY());
      }
    };
  }

  /** Same as {@link #getPreferredPlacement()}. */
  @Nonnull
  public final LabelParameters getParameters() {
    return getPreferredPlacement();
  }

  @Nonnull
  public final LabelParameters getLabelParameters() {
    return getPreferredPlacement();
  }

  @Nonnull
  public final LabelParameters getPortImpl() {
    return getPreferredPlacement();
  }

  @Nonnull
  public final LabelParameters getParams() {
    return getPreferredPlacement();
  }

  /** Same as {@link #setPreferredPlacement(LabelParameters)}. */
  public final void setParameters(@Nonnull LabelParameters value) {
    setPreferredPlacement(value);
  }

  /**
   * Gets the {@code LabelParameters} instance from this object.
   */
  @Nonnull
  public final LabelParameters getPreferredPlacement() {
    return preferredPlacement;
  }

  /**
   * Sets the LabelParameters instance stored in this object.
   * @param value The new {@code LabelParameters} instance.
   */
  public final void setPreferredPlacement(@Nonnull LabelParameters value) {
    // Checked explicitly because callers may still pass null; the constructor's default placement
    // keeps this check from failing there.
    if (value == null) {
      throw new IllegalArgumentException("PreferredPlacementDescriptor in translated label data must not be null");
    }
    preferredPlacement = value;
  }
}
