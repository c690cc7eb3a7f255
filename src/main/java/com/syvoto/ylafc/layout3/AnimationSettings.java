package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * Layout data of a force run that is bounded in time: the run stops once its duration has passed
 * (or after the step limit of {@link PrepareStage}), or earlier once it has settled, that is once the energy of the model is below the damping level
 * and its displacement below the threshold (the levels that {@link PrepareStage} uses by default).
 * Added to an engine as a stage, it becomes the engine's current layout data.
 */
final class AnimationSettings implements LayoutData, Callback {
  @Nonnull
  private Duration duration = Duration.ofMillis(1000);
  private double damping = PrepareStage.DEFAULT_THRESHOLD;
  private double threshold = PrepareStage.DEFAULT_DISTANCE_LIMIT;

  AnimationSettings() {
  }

  @Nonnull
  Duration getDuration() {
    return duration;
  }

  void setDuration(@Nonnull Duration duration) {
    this.duration = duration;
  }

  double getDamping() {
    return damping;
  }

  void setDamping(double damping) {
    this.damping = damping;
  }

  double getThreshold() {
    return threshold;
  }

  void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  @Override
  public void apply(LayoutEngine engine) {
    engine.setCurrentData(this);
  }

  @Override
  public double iterate(LayoutContext context) {
    return progressOf(context);
  }

  /** The share of the duration that has passed, or 1 once the run is finished. */
  @Override
  public double progressOf(LayoutContext context) {
    if (isFinished(context)) {
      return 1.0;
    }
    long total = Math.max(1L, duration.toMillis());
    double elapsed = context.getElapsed().toMillis() / (double) total;
    return Math.max(0.0, Math.min(elapsed, 0.9999999));
  }

  @Override
  public boolean isFinished(LayoutContext context) {
    LayoutContext2 model = context.getGraph();
    return model.getGraph().getNodes().size() < 2
        || context.getElapsed().compareTo(duration) >= 0
        || context.getStep() >= PrepareStage.DEFAULT_MAX_STEPS
        || (model.getEnergy() < damping && model.getDisplacement() < threshold);
  }
}
