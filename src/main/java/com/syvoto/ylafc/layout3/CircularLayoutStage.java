/*
 * Places a graph on one circle by running a CircularLayouter in single-cycle mode. build first
 * copies this stage's radius into the layouter's settings, along with a style: ORGANIC when the
 * organic flag is set, otherwise DISK.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.bcc.CircularLayouter;
import com.syvoto.ylafc.bcc.BccMode;
import com.syvoto.ylafc.bcc.CircularStyle;
import com.syvoto.ylafc.graph.Graph;

/**
 * Helper class that places the graph on a single cycle using the internal circular layout algorithm.
 */
class CircularLayoutStage extends OrderingStage {
    private final CircularLayouter layouter;
    private double radius;
    private boolean organic;

    CircularLayoutStage() {
        this.layouter = new CircularLayouter();
        this.layouter.setMode(BccMode.SINGLE_CYCLE);
        // Turns off the sub-layouter returned by getLayouter once, here; build never switches it
        // back on.
        this.layouter.getLayouter().setEnabled(false);
    }

    public final double getRadius() {
        return radius;
    }

    public final void setRadius(double d) {
        radius = d;
    }

    public final boolean isOrganic() {
        return organic;
    }

    public final void setOrganic(boolean cf) {
        organic = cf;
    }

    @Override
    protected void build(Graph aGraph) {
        layouter.getSettings().setRadius(getRadius());
        layouter.getSettings().setStyle(isOrganic() ? CircularStyle.ORGANIC : CircularStyle.DISK);
        layouter.run(aGraph);
    }
}
