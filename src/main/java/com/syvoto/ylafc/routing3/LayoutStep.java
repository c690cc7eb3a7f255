package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;

/**
 * A single step of a layout run.
 */
public interface LayoutStep {
  /**
   * Executes this step's task for the given graph.
   *
   * @param g The graph the step should work on
   * @param context The context the step works with
   */
  void run(@Nonnull Graph g, @Nonnull GraphItemContext context);
}
