package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Insets around a node that routed edges and moved labels keep clear of.
 */
final class LabelPlacer {
  private LabelPlacer() {
  }

  /**
   * The insets of the node: the entry of the node insets provider, or else the given default, or
   * else how far the node's own labels reach beyond its box.
   */
  @Nonnull
  static InsetsD computeInsets(@Nonnull Graph graph, @Nonnull Node node, @Nullable ValueMap2 insetsProvider,
      @Nullable InsetsD defaultInsets) {
    Object value = insetsProvider != null ? insetsProvider.get2(node) : null;
    if (value instanceof InsetsD) {
      return (InsetsD) value;
    }
    return defaultInsets != null ? defaultInsets : LabelInsetsCalculator.computeInsets(graph, node);
  }
}
