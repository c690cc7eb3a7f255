package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

/**
 * Edge settings of the orthogonal layout: the minimum length of every segment of an edge and of
 * its first and last segment. Registered per edge under
 * {@code LayoutDataKeys.orthogonalEdgeDescriptor}; the layout's default applies to edges without
 * one. When an edge is split into a chain, each part gets a copy, and only the first part keeps
 * the first-segment minimum and only the last part the last-segment minimum.
 */
public final class SegmentLengths {
  private double minSegment;
  /**
   * First and last segments default to 15. The general minimum defaults to 0.
   */
  private double minFirstSegment = 15.0;
  private double minLastSegment = 15.0;

  public final double getMinSegment() {
    return minSegment;
  }

  public final void setMinSegment(double minSegment) {
    if (minSegment < 0) {
      throw new IllegalArgumentException("Negative minimum segment length: " + minSegment);
    }
    this.minSegment = minSegment;
  }

  public final double getMinFirstSegment() {
    return minFirstSegment;
  }

  public final void setMinFirstSegment(double minFirstSegment) {
    if (minFirstSegment < 0) {
      throw new IllegalArgumentException("Negative minimum first segment length: " + minFirstSegment);
    }
    this.minFirstSegment = minFirstSegment;
  }

  public final double getMinLastSegment() {
    return minLastSegment;
  }

  public final void setMinLastSegment(double minLastSegment) {
    if (minLastSegment < 0) {
      throw new IllegalArgumentException("Negative minimum last segment length: " + minLastSegment);
    }
    this.minLastSegment = minLastSegment;
  }

  /** Returns an independent copy of these settings. */
  @Nonnull
  public final SegmentLengths copy() {
    SegmentLengths result = new SegmentLengths();
    result.minSegment = minSegment;
    result.minFirstSegment = minFirstSegment;
    result.minLastSegment = minLastSegment;
    return result;
  }
}
