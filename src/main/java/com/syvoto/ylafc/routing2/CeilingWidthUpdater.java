/*
 * Visits an interval and sets the wrapped target's width to the interval start rounded up, so a
 * start of 2.1 gives 3.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.routing.WidthTarget;

final class CeilingWidthUpdater implements IntervalVisitor {
    private final WidthTarget widthTarget;

    CeilingWidthUpdater(WidthTarget widthTarget) {
        this.widthTarget = widthTarget;
    }

    @Override
    public final void visit(Interval interval) {
        widthTarget.setWidth((int) Math.ceil(interval.getStart()));
    }
}
