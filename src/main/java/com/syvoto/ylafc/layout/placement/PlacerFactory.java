/*
 * Static helpers that test whether a layout style suits a node and map each style to a new placer.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

final class PlacerFactory {

  /**
   * Cannot be instantiated.
   */
  private PlacerFactory() {
  }

  /**
   * VERTICAL_LEAFS fits only when StackingEngine's leaf count equals the node's own; any other
   * style fits when its value lies between HORIZONTAL's and that of value 6, inclusive.
   */
  static boolean isApplicable(Node node, @Nonnull LayoutStyle2 placementStyle) {
    if (placementStyle == LayoutStyle2.VERTICAL_LEAFS) {
      return StackingEngine.countLeaves(node) == node.getLeafCount();
    } else {
      return ((placementStyle.getValue() >= LayoutStyle2.HORIZONTAL.getValue()) && (placementStyle.getValue
              () <= LayoutStyle2.fromValue(6).getValue()));
    }
  }

  static AbstractPlacer createPlacer(@Nonnull LayoutStyle2 mode) {
    if (mode == LayoutStyle2.HORIZONTAL) {
      return new HorizontalPlacer();
    }
    if (mode == LayoutStyle2.VERTICAL) {
      return new StackLayout();
    }
    if (mode == LayoutStyle2.VERTICAL_LEAFS) {
      return new VerticalLeafLayout();
    }
    if (mode == LayoutStyle2.STACKED) {
      return new StackedPlacer();
    }
    if (mode == LayoutStyle2.ASSISTANT) {
      return new AssistantLayouter();
    }
    if (mode == LayoutStyle2.CHAIN) {
      return new ChainLayouter();
    }
    if (mode == LayoutStyle2.CUSTOM) {
      return new CustomLayouter();
    }
    // Any style without a branch above ends here.
    throw new IllegalArgumentException();
  }
}
