package com.syvoto.ylafc.layout3;

/**
 * The engine's layout data. It reports the progress of the run at each step and stops it through
 * the given criterion; without one it stops once the energy and the displacement of the model
 * fall below the default thresholds or after a bounded number of steps. The two levels and a
 * longest duration of the run can be set (the animation settings of a run); by default the run has
 * no time limit.
 */
final class PrepareStage implements LayoutData, Callback {
  /** Step limit, so that a layout that never settles below the thresholds still ends. */
  static final int DEFAULT_MAX_STEPS = 1000;
  static final double DEFAULT_THRESHOLD = 0.05;
  static final double DEFAULT_DISTANCE_LIMIT = 0.03;

  private final Criterion criterion;
  /** The longest time the run may take; null for no limit. */
  private java.time.Duration duration;
  /** The energy below which the run counts as settled. */
  private double damping = DEFAULT_THRESHOLD;
  /** The displacement below which the run counts as settled. */
  private double threshold = DEFAULT_DISTANCE_LIMIT;

  PrepareStage() {
    this(null);
  }

  PrepareStage(Criterion criterion) {
    this.criterion = criterion;
  }

  /** Sets the longest time the run may take. */
  void setDuration(java.time.Duration duration) {
    this.duration = duration;
  }

  /** Sets the energy below which the run counts as settled (default {@link #DEFAULT_THRESHOLD}). */
  void setDamping(double damping) {
    this.damping = damping;
  }

  /**
   * Sets the displacement below which the run counts as settled (default
   * {@link #DEFAULT_DISTANCE_LIMIT}).
   */
  void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  /** Added to an engine as a stage, this becomes the engine's layout data. */
  @Override
  public void apply(LayoutEngine engine) {
    engine.setCurrentData(this);
  }

  @Override
  public double iterate(LayoutContext context) {
    return progressOf(context);
  }

  @Override
  public double progressOf(LayoutContext context) {
    if (criterion != null) {
      return criterion.progressOf(context);
    }
    if (isFinished(context)) {
      return 1.0;
    }
    double energyProgress = 1.0 - (context.getGraph().getEnergy() - damping) / (1.0 - damping);
    double stepProgress = context.getStep() / (double) DEFAULT_MAX_STEPS;
    if (duration != null) {
      stepProgress = Math.max(stepProgress, context.getElapsed().toMillis() / (double) Math.max(1L, duration.toMillis()));
    }
    return Math.max(0.0, Math.min(Math.max(energyProgress, stepProgress), 0.9999999));
  }

  @Override
  public boolean isFinished(LayoutContext context) {
    if (criterion != null) {
      return criterion.isFinished(context);
    }
    LayoutContext2 model = context.getGraph();
    return model.getGraph().getNodes().size() < 2
        || context.getStep() >= DEFAULT_MAX_STEPS
        || (duration != null && context.getElapsed().compareTo(duration) >= 0)
        || (model.getEnergy() < damping && model.getDisplacement() < threshold);
  }
}
