package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the layout stages: a stage wraps a core layout (its listener), does its own work in
 * {@link #doLayout(Graph)} and runs the core layout from there. A disabled stage only runs the
 * core layout.
 */
public abstract class AbstractLayouter implements ConfigurableLayouter {

  /** Switches on the diagnostic branches of the stages; off unless set by a debugging session. */
  public static boolean debug;

  /** Switches on the extra consistency checks of some stages; follows {@link #debug}. */
  public static boolean DEBUG = debug;

  private LayoutContext listener;

  private boolean enabled = true;

  protected AbstractLayouter(@Nullable LayoutContext listener) {
    this.listener = listener;
  }

  @Nullable
  @Override
  public LayoutContext getListener() {
    return listener;
  }

  @Override
  public void setListener(@Nullable LayoutContext listener) {
    this.listener = listener;
  }

  /** The core layout under its other name. */
  @Nullable
  public LayoutContext getCoreLayouter() {
    return getListener();
  }

  public void setCoreLayouter(@Nullable LayoutContext coreLayouter) {
    setListener(coreLayouter);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Runs this stage on the graph; a disabled stage passes the graph straight to its core layout.
   */
  @Override
  public void apply(@Nonnull Graph graph) {
    if (isEnabled()) {
      doLayout(graph);
    } else {
      notifyListener(graph);
    }
  }

  /** Runs the core layout, if there is one. */
  protected void notifyListener(@Nonnull Graph graph) {
    LayoutContext core = getListener();
    if (core != null) {
      core.apply(graph);
    }
  }

  /** Does the work of this stage, including running the core layout where the stage needs it. */
  protected abstract void doLayout(@Nonnull Graph graph);
}
