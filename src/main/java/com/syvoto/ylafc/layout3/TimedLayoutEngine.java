package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * A layout engine whose run also stops once a time limit has passed.
 */
class TimedLayoutEngine extends LayoutEngine {

  TimedLayoutEngine(@Nonnull Duration timeLimit) {
    StoppingCriterion criterion = new StoppingCriterion();
    criterion.setTimeLimit(timeLimit);
    criterion.setMaxSteps(PrepareStage.DEFAULT_MAX_STEPS);
    setCurrentData(new PrepareStage(criterion));
  }

  /**
   * Time since the current run started; zero before the first run.
   */
  @Nonnull
  public final Duration getDuration() {
    LayoutContext state = getWorkingState();
    return state == null ? Duration.ZERO : state.getElapsed();
  }
}
