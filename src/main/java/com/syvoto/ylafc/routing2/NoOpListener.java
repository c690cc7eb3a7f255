package com.syvoto.ylafc.routing2;

/**
 * A listener that doesn't do anything when the interval is visited.
 */
final class NoOpListener implements IntervalVisitor {

    /**
     * Simply does nothing.
     * 
     * @param interval
     *            an Interval.
     */
    @Override
    public final void visit(Interval interval) {

    }
}
