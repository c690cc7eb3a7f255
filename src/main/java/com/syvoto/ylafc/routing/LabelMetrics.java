package com.syvoto.ylafc.routing;

/**
 * A stage of the orthogonal layout that runs under a time budget and can be stopped. The
 * labeling layouter hands each such stage its share of the time limit through
 * {@link #setTimeLimit(long)} before running it. setDeadline is the same setting under the name
 * that some stages use; a stage that keeps no budget ignores it.
 */
interface LabelMetrics {

  /** The time the stage may use, in milliseconds ({@code Long.MAX_VALUE}: unlimited). */
  default void setTimeLimit(long millis) {
    setDeadline(millis);
  }

  default void setDeadline(long millis) {
    // a stage without a time budget runs to its end
  }

  /** Runs the stage. A stage implements this or {@link #run()}; each calls the other. */
  default void planarize() {
    run();
  }

  default void run() {
    planarize();
  }

  /** Stops a running stage as soon as possible; a stage that cannot be stopped runs to its end. */
  default void cancel() {
    // nothing to stop
  }
}
