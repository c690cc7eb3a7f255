package com.syvoto.ylafc.routing2;

/**
 * Defines a visitor that can handle each interval.
 */
interface IntervalVisitor {
  /**
   * Visits an interval.
   * @param interval - The interval to visit.
   */
  public abstract void visit(Interval interval);
}
