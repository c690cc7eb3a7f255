/*
 * Holds a mutable numeric interval from start to end, with a flag for each end telling whether
 * that end is excluded; the lower and upper accessors are aliases of start and end.
 */
package com.syvoto.ylafc.routing3;

class Interval {
  private double start, end;
  private boolean leftOpen, rightOpen;

  /**
   * Takes start and end as given without ordering them, so start may exceed end.
   */
  public Interval(double start, double end, boolean leftOpen, boolean rightOpen) {
    setStart(start);
    setEnd(end);
    setLeftOpen(leftOpen);
    setRightOpen(rightOpen);
  }

  public final double getStart() {
    return start;
  }

  public final void setStart(double start) {
    this.start = start;
  }

  /**
   * Midpoint that ignores whether the ends are open, e.g. [2, 6] gives 4.
   */
  public final double getCenter() {
    return (getStart() + getEnd()) / 2;
  }


  public final double getEnd() {
    return end;
  }

  public final void setEnd(double end) {
    this.end = end;
  }


  public final boolean isLeftOpen() {
    return leftOpen;
  }

  public final void setLeftOpen(boolean leftOpen) {
    this.leftOpen = leftOpen;
  }

  public final boolean isRightOpen() {
    return rightOpen;
  }

  public final void setRightOpen(boolean rightOpen) {
    this.rightOpen = rightOpen;
  }


  /** Same as {@link #getStart()}. */
  public final double getLower() {
    return getStart();
  }

  /** Same as {@link #getEnd()}. */
  public final double getUpper() {
    return getEnd();
  }

  /** Same as {@link #isLeftOpen()}. */
  public final boolean isLowerExcluded() {
    return isLeftOpen();
  }

  /** Same as {@link #isRightOpen()}. */
  public final boolean isUpperExcluded() {
    return isRightOpen();
  }

  /**
   * End minus start regardless of open ends, e.g. [2, 6) gives 4.
   */
  public final double getLength() {
    return getEnd() - getStart();
  }

  /**
   * Counts the excluded ends, e.g. (2, 6] gives 1 and a closed interval gives 0.
   */
  public final int countOpenEnds() {
    return (isLeftOpen() ? 1 : 0) + (isRightOpen() ? 1 : 0);
  }

  public String toString() {
    // The empty string makes the bracket a string before the number is added, so the output reads
    // like "(2.0, 6.0]".
    return (isLeftOpen() ? '(' : '[') + "" + getStart() + ", " + getEnd() + (isRightOpen() ? ')' : ']');
  }
}
