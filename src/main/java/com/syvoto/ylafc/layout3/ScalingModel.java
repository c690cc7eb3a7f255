/*
 * Stopping criterion with no time limit whose scale linearly sets the distance limit, from 0.5 at
 * scale 0 down to 0.02 at scale 1, and the threshold, from 0.2 down to 0.02.
 */
package com.syvoto.ylafc.layout3;

final class ScalingModel extends StoppingCriterion {
    private double scale;

    public ScalingModel() {
        this.setTimeLimit(com.syvoto.ylafc.util.Durations.MAX_DURATION);
        this.setScale(1.0);
    }

    public final double getScale() {
        return this.scale;
    }

    public final void setScale(double scale) {
        this.scale = scale;
        this.updateDerived(scale);
    }

    /**
     * Scale is not clamped: 0.5 gives 0.26 and 0.11, while 2 gives -0.46 and -0.16.
     */
    private void updateDerived(double scale) {
        this.setDistanceLimit(0.5 - (0.5 - 0.02) * scale);
        this.setThreshold(0.2 - (0.2 - 0.02) * scale);
    }
}
