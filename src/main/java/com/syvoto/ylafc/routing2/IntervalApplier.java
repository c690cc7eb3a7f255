package com.syvoto.ylafc.routing2;

/**
 * Applies the start of a visited interval (instance of {@link Interval}) to the provided context.
 */
final class IntervalApplier implements IntervalVisitor {

  /**
   * Initializes a new instance of the IntervalApplier class.
   * @param target - A context that receives the visited interval.
   */
  IntervalApplier(com.syvoto.ylafc.util.DoubleHolder target) {
    // Every visited interval is applied to this same context.
    this.target = target;
  }

  @Override
  public final void visit(Interval interval) {
    // Only the start is applied; the end of the interval is ignored.
    target.applyCoordinate(interval.getStart());
  }

  private final com.syvoto.ylafc.util.DoubleHolder target;
}
