package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;

import javax.annotation.Nonnull;

/**
 * Queries about the node labels of a graph.
 */
public final class LabelSupport {

  private LabelSupport() {
  }

  /** Whether any node of the graph carries a label. */
  public static boolean hasLabels(@Nonnull Graph graph) {
    for (Node node : graph.getNodes()) {
      if (node.getLabelCount() > 0) {
        return true;
      }
    }
    return false;
  }

  /** The space the node's labels need around its box (see {@link LabelInsetsCalculator#getInsets}). */
  @Nonnull
  public static InsetsD getLabelInsets(@Nonnull Graph graph, @Nonnull Node node) {
    return LabelInsetsCalculator.getInsets(graph, node);
  }
}
