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
}
