package com.syvoto.ylafc.edgerouting;

import javax.annotation.Nonnull;

/**
 * Bean that holds minimum length parameters of each edge segment.
 */
public final class SegmentLengths {
    private double minimumSegmentLength;
    /**
     * First and last segments default to 15. The general minimum defaults to 0.
     */
    private double minFirstSegmentLength = 15.0;
    private double minLastSegmentLength = 15.0;

    /**
     * Returns the minimum segment length.
     * @return the minimum segment length
     */
    public final double getMinimumSegmentLength() {
        return minimumSegmentLength;
    }

    /**
     * Sets the minimum segment length.
     * @param minimumSegmentLength the length
     */
    public final void setMinimumSegmentLength(double minimumSegmentLength) {
        // Only negative values are rejected. Zero is allowed, and NaN passes because every
        // comparison with it is false.
        if (minimumSegmentLength < 0) {
            throw new IllegalArgumentException();
        }
        this.minimumSegmentLength = minimumSegmentLength;
    }

  /**
   * Gets the minimum segment length of the first segment.
   * @return the length
   */
  public final double getMinFirstSegmentLength() {
    return minFirstSegmentLength;
  }

  /**
   * Sets the minimum length of the first segment.
   * @param minFirstSegmentLength the length
   */
  public final void setMinFirstSegmentLength(double minFirstSegmentLength) {
    if (minFirstSegmentLength < 0) {
      throw new IllegalArgumentException("Negative minimum first segment length: " + minFirstSegmentLength);
    }
    this.minFirstSegmentLength = minFirstSegmentLength;
  }

  /**
   * Gets the minimum segment length of the last segment.
   * @return the length
   */
  public final double getMinLastSegmentLength() {
    return minLastSegmentLength;
  }

  /**
   * Sets the minimum length of the last segment.
   * @param minLastSegmentLength the length
   */
  public final void setMinLastSegmentLength(double minLastSegmentLength) {
    if (minLastSegmentLength < 0) {
      throw new IllegalArgumentException("Negative minimum last segment length: " + minLastSegmentLength);
    }
    this.minLastSegmentLength = minLastSegmentLength;
  }

  /**
   * Returns a copy of this instance.
   * @return a copy of this instance.
   */
  @Nonnull
  public final SegmentLengths copy() {
    // Copying through the setters cannot throw, since the source values already passed the same
    // checks. The copy shares no state with this instance.
    SegmentLengths result = new SegmentLengths();
    result.setMinFirstSegmentLength(getMinFirstSegmentLength());
    result.setMinLastSegmentLength(getMinLastSegmentLength());
    result.setMinimumSegmentLength(getMinimumSegmentLength());
    return result;
  }
}
