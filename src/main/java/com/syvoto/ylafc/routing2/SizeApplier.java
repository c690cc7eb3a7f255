/*
 * Copies each visited interval onto the wrapped Interval2: upper bound max(start, end), lower
 * bound start, so start 7, end 3 gives 7 and 7.
 */
package com.syvoto.ylafc.routing2;


/* default: */ final class SizeApplier implements IntervalVisitor {
  private final Interval2 node;

  /* default: */ SizeApplier(Interval2 node) {
    this.node = node;
  }

  @Override
  public final void visit(Interval interval) {
    this.node.setUpperBound(Math.max(interval.getStart(), interval.getEnd()));
    this.node.setLowerBound(interval.getStart());
  }

}
