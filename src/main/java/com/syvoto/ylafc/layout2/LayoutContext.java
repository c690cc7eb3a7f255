package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;

/**
 * Applies a configuration to a graph.
 */
public interface LayoutContext {

  /**
   * Applies the layout configuration to the given graph instance.
   */
  void apply(@Nonnull Graph graph);

  /** Other names under which callers run the configuration; each applies it. */
  default void layout(@Nonnull Graph graph) {
    apply(graph);
  }

  default void run(@Nonnull Graph graph) {
    apply(graph);
  }

  default void applyLayout(@Nonnull Graph graph) {
    apply(graph);
  }

  default void onLayout(@Nonnull Graph graph) {
    apply(graph);
  }

  default void notifyStart(@Nonnull Graph graph) {
    apply(graph);
  }

  default void onLayouted(@Nonnull Graph graph) {
    apply(graph);
  }
}
