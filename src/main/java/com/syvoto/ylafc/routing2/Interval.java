package com.syvoto.ylafc.routing2;

/**
 * An interval given by its start and its end.
 */
final class Interval {
  /**
   * start and end are not checked against each other; start may exceed end.
   */
  Interval(double start, double end) {
    this.start = start;
    this.end = end;
  }
  public final double getStart() {
    return start;
  }
  public final double getEnd() {
    return end;
  }

  private final double start;
  private final double end;
}
