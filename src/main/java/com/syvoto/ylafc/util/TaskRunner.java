package com.syvoto.ylafc.util;

import java.util.List;

/**
 * Creates batches in which tasks are run.
 */
@Deprecated
@ApiMarker
public abstract class TaskRunner {

  /**
   * Runs the tasks of a batch immediately, one after the other.
   */
  public static final TaskRunner IMMEDIATE = new ImmediateStrategy();

  public static final TaskRunner DEFERRED = new ThreadPoolProvider();

  /**
   * This is process-wide: setCurrent changes what every later getCurrent caller receives.
   */
  private static TaskRunner current = DEFERRED;

  public static TaskRunner getCurrent() {
    return current;
  }

  public static void setCurrent(TaskRunner value) {
    current = value;
  }

  /**
   * Creates a new batch of tasks.
   */
  public abstract TaskRunner2 createBatch();

  /**
   * An exception in a task propagates before any subsequent task is started.
   */
  private static final class ImmediateStrategy extends TaskRunner {

    @Override()
    public TaskRunner2 createBatch() {
      return new ImmediateBatch();
    }


    /**
     * Immediate task batch.
     */
    private static final class ImmediateBatch implements TaskRunner2 {

      /**
       * There is nothing to shut down, since runAll runs each task on the calling thread.
       */
      @Override()
      public final void shutdown() {
        // ignore
      }

      @Override()
      public final <T extends Runnable> void runAll(List<T> tasks) {
        // Tasks run in list order; an exception ends the loop, so later tasks never start.
        for (Runnable t : tasks) {
          t.run();
        }
      }
    }
  }
}
