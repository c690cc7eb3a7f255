/*
 * Decides when an iterative layout may stop and estimates its progress between 0 and 1. isFinished
 * stops on fewer than two nodes, elapsed time past maxDuration, the step count reaching
 * maxIterations, or both graph measures falling below their thresholds. getProgress blends how
 * close the two measures are to their thresholds with step and time fractions, then smooths the
 * result across calls through smoothedValue. That value resets only when the step is below 1, so
 * calls are expected in step order within one run.
 */
package com.syvoto.ylafc.layout.arrange;

import com.syvoto.ylafc.layout3.LayoutContext2;
import java.time.Duration;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.DurationLimits;
import com.syvoto.ylafc.util.DurationMath;

final class ProgressCriterion implements StepCriterion {
    private int maxIterations;
    private Duration maxDuration;
    private double firstThreshold;
    private double secondThreshold;
    /**
     * Carries the previous smoothed progress between getProgress calls.
     */
    private double smoothedValue;

    public ProgressCriterion() {
        this(0.03, 0.02);
        this.maxDuration = DurationMath.fromSeconds(30.0);
    }

    public ProgressCriterion(double firstThreshold, double secondThreshold) {
        this.maxIterations = Integer.MAX_VALUE;
        this.maxDuration = DurationMath.fromSeconds(30.0);
        this.setFirstThreshold(firstThreshold);
        this.setSecondThreshold(secondThreshold);
    }

    public final double getFirstThreshold() {
        return this.firstThreshold;
    }

    public final void setFirstThreshold(double value) {
        this.firstThreshold = value;
    }

    public final double getSecondThreshold() {
        return this.secondThreshold;
    }

    public final void setSecondThreshold(double value) {
        this.secondThreshold = value;
    }

    public final int getMaxIterations() {
        return this.maxIterations;
    }

    /**
     * Zero means no limit and is stored as Integer.MAX_VALUE.
     */
    public final void setMaxIterations(int value) {
        boolean skip = LayoutContext2.Flags.skip;
        if (value == 0) {
            this.maxIterations = Integer.MAX_VALUE;
            if (!skip) {
                return;
            }
        }

        this.maxIterations = value;
    }

    @Nonnull
    public final Duration getMaxDuration() {
        return this.maxDuration;
    }

    /**
     * Duration.ZERO means no limit and is stored as DurationLimits.MAX_DURATION.
     */
    public final void setMaxDuration(@Nonnull Duration value) {
        boolean skip = LayoutContext2.Flags.skip;
        if (DurationMath.durationEquals(value, Duration.ZERO)) {
            this.maxDuration = DurationLimits.MAX_DURATION;
            if (!skip) {
                return;
            }
        }

        this.maxDuration = value;
    }

    @Override
    public final double getProgress(IterationState context) {
        if (this.isFinished(context)) {
            return 1.0;
        } else {
            if (context.getStep() < 1) {
                this.smoothedValue = 0.0;
            }

            // Three terms weighted 0.4, 0.5 and 0.1 compare each measure's distance from 1 with
            // the threshold's distance from 1; with thresholds 0.03 and a first measure of 0.515,
            // d is 0.485 / 0.97 = 0.5 before weighting. If all three ratios are 0.5, the weighted
            // sum is 0.5 and its square is 0.25.
            double d = 1.0 - this.getFirstThreshold();
            LayoutContext2 gcx = context.getGraph();
            d = (1.0 - gcx.getFirstMeasure()) / d;
            d *= 0.4;
            double e = 1.0 - (this.getFirstThreshold() + this.getSecondThreshold());
            e = (1.0 - (gcx.getFirstMeasure() + gcx.getSecondMeasure())) / e;
            e *= 0.5;
            double f = 1.0 - this.getSecondThreshold();
            f = (1.0 - gcx.getSecondMeasure()) / f;
            f *= 0.1;
            double g = (d + e + f) * (d + e + f);
            double h = 0.0;
            // The step fraction counts only when a finite iteration limit is set.
            if (this.maxIterations > 0 && this.maxIterations < Integer.MAX_VALUE) {
                h = (double)context.getStep() / (double)this.maxIterations;
            }

            g = Math.max(g, h);
            // Elapsed time only raises progress when routing is disabled and a finite positive
            // duration limit is set.
            if (!context.getEngine().isRoutingEnabled()) {
                h = 0.0;
                if (DurationMath.isGreater(this.maxDuration, Duration.ZERO) && DurationMath.isLess(this.maxDuration, DurationLimits.MAX_DURATION)) {
                    h = (double)context.getElapsed().toMillis() / (double)this.maxDuration.toMillis();
                }

                g = Math.max(g, h);
            }

            // Keeps 60% of the previous value, so a previous 0.5 and a new 0.8 give 0.62.
            g = this.smoothedValue * 0.6 + g * 0.4;
            this.smoothedValue = g;
            g = this.smoothedValue;
            if (g < 0.0) {
                g = 0.0;
            }

            // The result is capped just below 1, so only the finished case returns exactly 1.0;
            // the stored smoothedValue itself is not capped.
            if (g > 1.0) {
                g = 0.9999999;
            }

            return g;
        }
    }

    @Override
    public final boolean isFinished(IterationState context) {
        return context.getGraph().getGraph().getNodes().size() < 2 || DurationMath.isGreater(context.getElapsed(), this.maxDuration) || context.getStep() >= this.maxIterations || context.getGraph().getFirstMeasure() < this.getFirstThreshold() && context.getGraph().getSecondMeasure() < this.getSecondThreshold();
    }
}
