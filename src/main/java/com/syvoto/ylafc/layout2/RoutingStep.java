package com.syvoto.ylafc.layout2;

import javax.annotation.Nullable;

/**
 * A step of a layout chain: it does its own work on the graph and hands the graph on to the next
 * step, its listener.
 */
public interface RoutingStep extends ConfigurableLayouter {

  /** Sets the step or layout that runs after this one. */
  default void setNext(@Nullable LayoutContext next) {
    setListener(next);
  }
}
