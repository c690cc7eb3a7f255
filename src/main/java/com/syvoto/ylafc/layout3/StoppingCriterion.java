package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;

/**
 * Criterions that can be used to halt future iterations.
 */
class StoppingCriterion implements Criterion {

  protected double threshold;

  protected double distanceLimit;

  /**
   * Limits the number of iterations in the main loop of the layouting.
   */
  protected int maxSteps = Integer.MAX_VALUE;

  private Duration timeLimit = Durations.MAX_DURATION;


  /**
   * Constructs a new instance with default threshold parameters.
   */
  public StoppingCriterion() {
    // Defaults: energy threshold 0.05 and distance limit 0.03.
    this(0.05, 0.03);
  }

  /**
   * Constructs a new instance with the specified threshold parameters.
   *
   * @param threshold The energy threshold
   * @param distanceThreshold The distance threshold
   */
  public StoppingCriterion(double threshold, double distanceThreshold) {
    this.threshold = threshold;
    this.distanceLimit = distanceThreshold;
  }

  /**
   * Gets the energy threshold.
   * The higher the threshold, the worse solutions are accepted.
   */
  public final double getThreshold() {
    return threshold;
  }

  /**
   * Sets the energy threshold.
   * The higher the threshold, the worse solutions are accepted.
   */
  public final void setThreshold(double value) {
    threshold = value;
  }

  /**
   * Gets the distance limit for the stop condition.
   */
  public final double getDistanceLimit() {
    return distanceLimit;
  }

  /**
   * Sets the distance limit for the stop condition.
   */
  public final void setDistanceLimit(double value) {
    distanceLimit = value;
  }

  /**
   * The maximal number of allowed iterations in the main loop. Set to 0 to just specify a
   * threshold.
   */
  public final int getMaxSteps() {
    return maxSteps;
  }

  /**
   * Sets the maximal number of allowed iterations in the main loop. Set to 0 to just specify a
   * threshold.
   */
  public final void setMaxSteps(int value) {
    // 0 is stored as Integer.MAX_VALUE, meaning unlimited, unless Flags.STOP is set. Negative
    // values are kept and make isFinished true from step 0.
    if (value == 0) {
      maxSteps = Integer.MAX_VALUE;
      if (!LayoutContext2.Flags.STOP) return;
    }
    maxSteps = value;
  }

  @Nonnull
  public final Duration getTimeLimit() {
    return timeLimit;
  }

  public final void setTimeLimit(@Nonnull Duration timeLimit) {
    this.timeLimit = timeLimit;
  }


  /**
   * Returns {@code 1.0} if {@code #isFinished} returns {@code true}, otherwise returns the
   * maximum progress value computed from current energy, constructor defined threshold, step
   * counts and elapsed time.
   */
  @Override
  public final double progressOf(LayoutContext context) {
    if (isFinished(context)) {
      return 1.0;
    }

    // Example: threshold 0.05 and energy 0.525 give 1 - 0.475 / 0.95 = 0.5.
    double thresholdProgress = 1.0 -
                               (context.getGraph().getEnergy() - threshold) /
                               (1.0 - threshold);
    double stepProgress = 0.0;
    // Integer.MAX_VALUE marks an unlimited step count and adds no step progress.
    if (maxSteps > 0 && maxSteps < Integer.MAX_VALUE) {
      stepProgress = context.getStep() / (double) maxSteps;
    }
    double p1 = Math.max(thresholdProgress, stepProgress);
    double timeProgress = 0.0;
    if (DurationUtils.isLess(timeLimit, Durations.MAX_DURATION)) {
      // The engine must be a TimedLayoutEngine here and in isFinished, or the cast throws
      // ClassCastException.
      TimedLayoutEngine engine = (TimedLayoutEngine)context.getEngine();
      timeProgress = (double) engine.getDuration().toMillis() / this.timeLimit.toMillis();
    }
    double min = Math.max(p1, timeProgress);

    if (min < 0.0) {
      min = 0.0;
    }

    // Capped just below 1.0, so exactly 1.0 is reported only when isFinished is true.
    if (min > 1.0) {
      min = 0.9999999;
    }

    return min;
  }

  /**
   * Returns true if the layouting has to be finished due to the node count, the elapsed time,
   * the already computed steps, and the threshold parameters.
   */
  @Override
  public final boolean isFinished(LayoutContext context) {
    // Graphs with fewer than two nodes finish at once. The threshold condition needs both energy
    // and displacement below their limits.
    return context.getGraph().getGraph().getNodes().size() < 2
           || DurationUtils.isGreater(((TimedLayoutEngine)context.getEngine()).getDuration(), timeLimit)
           || context.getStep() >= maxSteps
           || (context.getGraph().getEnergy() < threshold
               && context.getGraph().getDisplacement() < distanceLimit);
  }
}
