package com.syvoto.ylafc.layout3;

/**
 * The engine's layout data. It reports the progress of the run at each step and stops it through
 * the given criterion; without one it stops once the energy and the displacement of the model
 * fall below the default thresholds or after a bounded number of steps.
 */
final class PrepareStage implements LayoutData {
  /** Step limit, so that a layout that never settles below the thresholds still ends. */
  static final int DEFAULT_MAX_STEPS = 1000;
  static final double DEFAULT_THRESHOLD = 0.05;
  static final double DEFAULT_DISTANCE_LIMIT = 0.03;

  private final Criterion criterion;

  PrepareStage() {
    this(null);
  }

  PrepareStage(Criterion criterion) {
    this.criterion = criterion;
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
    double energyProgress = 1.0 - (context.getGraph().getEnergy() - DEFAULT_THRESHOLD) / (1.0 - DEFAULT_THRESHOLD);
    double stepProgress = context.getStep() / (double) DEFAULT_MAX_STEPS;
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
        || (model.getEnergy() < DEFAULT_THRESHOLD && model.getDisplacement() < DEFAULT_DISTANCE_LIMIT);
  }
}
