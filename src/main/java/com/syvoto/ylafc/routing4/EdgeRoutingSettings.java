package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.PortRouting;

/**
 * Routing settings.
 *
 * <p>Settings include minimum segment lengths, distances, the curve u-turn symmetry and port styles.</p>
 */
public final class EdgeRoutingSettings {
  /**
   * All of these fields are set by the constructor and copied by copy(). A new field needs a line
   * in both places.
   */
  private double minFirstSegmentLength;
  private double minLastSegmentLength;
  private double minEdgeToEdgeDistance;
  private double minNodeToEdgeDistance;
  /**
   * No constructor value is set here, so the symmetry starts at 0 and both enforcement flags start
   * false.
   */
  private double curveUTurnSymmetry;
  private boolean firstSegmentEnforced;
  private boolean lastSegmentEnforced;
  private PortRouting firstPortStyle;
  private PortRouting lastPortStyle;

  /**
   * Creates a new instance.
   *
   */
  public EdgeRoutingSettings() {
    // Defaults: first segment 5, last segment 15, edge-to-edge 3, node-to-edge 10, and both port
    // styles KEEP_PORT.
    this.minFirstSegmentLength = 5;
    this.minLastSegmentLength = 15;
    this.minEdgeToEdgeDistance = 3;
    this.minNodeToEdgeDistance = 10;
    this.firstPortStyle = PortRouting.KEEP_PORT;
    this.lastPortStyle = PortRouting.KEEP_PORT;
  }

  /**
   * Returns the minimum first segment length.
   *
   * @return  the minimum first segment length
   */
  public final double getMinFirstSegmentLength() {
    return minFirstSegmentLength;
  }

  /**
   * Sets the minimum first segment length.
   *
   * @param length the minimum first segment length, must not be negative
   */
  public final void setMinFirstSegmentLength(double length) {
    // Zero is accepted and only negative values are rejected. The same rule holds for the other
    // length and distance setters.
    if (length < 0) {
      throw new IllegalArgumentException("Minimum first segment length must be non-negative: " + length);
    }
    this.minFirstSegmentLength = length;
  }

  /**
   * Returns the minimum last segment length.
   *
   * @return  the minimum last segment length
   */
  public final double getMinLastSegmentLength() {
    return minLastSegmentLength;
  }

  /**
   * Sets the minimum last segment length.
   *
   * @param length the minimum last segment length, must not be negative
   */
  public final void setMinLastSegmentLength(double length) {
    if (length < 0) {
      throw new IllegalArgumentException("Minimum last segment length must be non-negative: " + length);
    }
    this.minLastSegmentLength = length;
  }

  /**
   * Returns the minimum edge-to-edge distance.
   *
   * @return  the minimum edge-to-edge distance
   */
  public final double getMinEdgeToEdgeDistance() {
    return minEdgeToEdgeDistance;
  }

  /**
   * Sets the minimum edge-to-edge distance.
   *
   * @param distance the minimum edge-to-edge distance, must not be negative
   */
  public final void setMinEdgeToEdgeDistance(double distance) {
    if (distance < 0) {
      throw new IllegalArgumentException("Minimum edge to edge distance must be non-negative: " + distance);
    }
    this.minEdgeToEdgeDistance = distance;
  }

  /**
   * Returns the minimum node-to-edge distance.
   *
   * @return  the minimum node-to-edge distance
   */
  public final double getMinNodeToEdgeDistance() {
    return minNodeToEdgeDistance;
  }

  /**
   * Sets the minimum node-to-edge distance.
   *
   * @param distance the minimum node-to-edge distance, must not be negative
   */
  public final void setMinNodeToEdgeDistance(double distance) {
    if (distance < 0) {
      throw new IllegalArgumentException("Minimum node to edge distance must be non-negative: " + distance);
    }
    this.minNodeToEdgeDistance = distance;
  }

  /**
   * Returns whether the first segment length should be enforced.
   *
   * @return flag indicating whether the first segment length should be enforced
   * @see #setFirstSegmentEnforced(boolean)
   * @see #setMinFirstSegmentLength(double)
   */
  public final boolean isFirstSegmentEnforced() {
    return firstSegmentEnforced;
  }

  /**
   * Sets whether the first segment length should be enforced.
   *
   * @param firstSegmentEnforced flag indicating whether the first segment length should be enforced
   * @see #isFirstSegmentEnforced()
   * @see #setMinFirstSegmentLength(double)
   */
  public final void setFirstSegmentEnforced(boolean firstSegmentEnforced) {
    this.firstSegmentEnforced = firstSegmentEnforced;
  }

  /**
   * Returns whether the last segment length should be enforced.
   *
   * @return flag indicating whether the last segment length should be enforced
   * @see #setLastSegmentEnforced(boolean)
   * @see #setMinLastSegmentLength(double)
   */
  public final boolean isLastSegmentEnforced() {
    return lastSegmentEnforced;
  }

  /**
   * Sets whether the last segment length should be enforced.
   *
   * @param lastSegmentEnforced flag indicating whether the last segment length should be enforced
   * @see #isLastSegmentEnforced()
   * @see #setMinLastSegmentLength(double)
   */
  public final void setLastSegmentEnforced(boolean lastSegmentEnforced) {
    this.lastSegmentEnforced = lastSegmentEnforced;
  }

  /**
   * Returns the curve u-turn symmetry.
   *
   * @return  the symmetry of the curve u-turn
   */
  public final double getCurveUTurnSymmetry() {
    return curveUTurnSymmetry;
  }

  /**
   * Sets the curve u-turn symmetry.
   *
   * @param curveUTurnSymmetry  the symmetry of the curve u-turn, between zero and one
   */
  public final void setCurveUTurnSymmetry(double curveUTurnSymmetry) {
    // Both ends of the range are allowed, so 0 and 1 pass while -0.1 and 1.5 throw.
    if (curveUTurnSymmetry < 0) {
      throw new IllegalArgumentException("Curve u-turn symmetry must not be negative");
    }
    if (curveUTurnSymmetry > 1) {
      throw new IllegalArgumentException("Curve u-turn symmetry has to be less or equal to one");
    }
    this.curveUTurnSymmetry = curveUTurnSymmetry;
  }

  /**
   * Returns the style of the first port.
   *
   * @return  the style of the first port
   */
  @Nonnull
  public final PortRouting getFirstPortStyle() {
    return firstPortStyle;
  }

  /**
   * Sets the style of the first port.
   *
   * @param firstPortStyle the style of the first port
   */
  public final void setFirstPortStyle(@Nonnull PortRouting firstPortStyle) {
    // The style is stored as given, and the getter returns that same instance.
    this.firstPortStyle = firstPortStyle;
  }

  /**
   * Returns the style of the last port.
   *
   * @return  the style of the last port
   */
  @Nonnull
  public final PortRouting getLastPortStyle() {
    return lastPortStyle;
  }

  /**
   * Sets the style of the last port.
   *
   * @param lastPortStyle the style of the last port
   */
  public final void setLastPortStyle(@Nonnull PortRouting lastPortStyle) {
    this.lastPortStyle = lastPortStyle;
  }

  /**
   * Creates a copy of the current settings.
   *
   * @return a copy of this instance
   */
  @Nonnull
  public final EdgeRoutingSettings copy() {
    // The copy starts from the constructor defaults and overwrites every field. The setters re-run
    // validation, which cannot fail because these values already passed it.
    EdgeRoutingSettings copy = new EdgeRoutingSettings();

    copy.setMinFirstSegmentLength(getMinFirstSegmentLength());
    copy.setMinLastSegmentLength(getMinLastSegmentLength());
    copy.setMinEdgeToEdgeDistance(getMinEdgeToEdgeDistance());
    copy.setMinNodeToEdgeDistance(getMinNodeToEdgeDistance());
    copy.setFirstSegmentEnforced(isFirstSegmentEnforced());
    copy.setLastSegmentEnforced(isLastSegmentEnforced());
    copy.setCurveUTurnSymmetry(getCurveUTurnSymmetry());
    // Port styles are shared by reference between this instance and the copy.
    copy.setFirstPortStyle(getFirstPortStyle());
    copy.setLastPortStyle(getLastPortStyle());

    return copy;
  }
}
