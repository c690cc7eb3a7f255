package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;

/**
 * A layout configuration that routes the edges of a graph; applying it routes them.
 */
public interface ForceConfig extends LayoutContext {

  /** Routes the edges of the graph. */
  void layoutEdges(@Nonnull Graph graph);

  @Override
  default void apply(@Nonnull Graph graph) {
    layoutEdges(graph);
  }
}
