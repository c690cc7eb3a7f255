package com.syvoto.ylafc.bcc;

import javax.annotation.Nonnull;

/**
 * Represents the basic configuration of a layout algorithm for biconnected components.
 */
public final class BccConfig {
  /**
   * All three styles start as STRAIGHT_LINE, and enabled starts false.
   */
  public BccConfig() {
    curveStyle = CurveStyle.STRAIGHT_LINE;
    arcStyle = ArcStyle.STRAIGHT_LINE;
    endCurveStyle = CurveStyle.STRAIGHT_LINE;
  }

  @Nonnull
  public final CurveStyle getCurveStyle() {
    return curveStyle;
  }

  public final void setCurveStyle(@Nonnull CurveStyle curveStyle) {
    this.curveStyle = curveStyle;
  }

  @Nonnull
  public final ArcStyle getArcStyle() {
    return arcStyle;
  }

  public final void setArcStyle(@Nonnull ArcStyle arcStyle) {
    this.arcStyle = arcStyle;
  }

  /**
   * @return the end curve style.
   */
  @Nonnull
  public final CurveStyle getEndCurveStyle() {
    return endCurveStyle;
  }

  /**
   * Sets the end curve style.
   * The default of this property is <code>CurveStyle.STRAIGHT_LINE</code>.
   * @see #getCurveStyle
   * @see #getArcStyle
   * @param endCurveStyle the end curve style.
   */
  public final void setEndCurveStyle(@Nonnull CurveStyle endCurveStyle) {
    this.endCurveStyle = endCurveStyle;
  }

  /**
   * @return whether the enabled flag is set.
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the enabled flag.
   * The default of this property is <code>false</code>.
   * @param enabled the new value of the flag.
   */
  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Two separate CurveStyle fields, so the end curve style can differ from the main curve style.
   */
  private CurveStyle curveStyle;
  private ArcStyle arcStyle;
  private CurveStyle endCurveStyle;
  private boolean enabled;
}
