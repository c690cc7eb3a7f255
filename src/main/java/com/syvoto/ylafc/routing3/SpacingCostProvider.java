/*
 * Supplies a spacing cost between two nodes from four optional per-node values held in the graph's
 * data maps under the listed keys. initialize must run first to fetch the maps and note whether
 * any exists; finish drops them again, after which computeCost returns 0 until the next
 * initialize.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

final class SpacingCostProvider implements ItemCallback {
  public static final NamedKey<Double> LEFT_SPACING_KEY = LayoutDataKeys.leftBorder;
  public static final NamedKey<Double> RIGHT_SPACING_KEY = LayoutDataKeys.rightBorder;
  public static final NamedKey<Double> TOP_SPACING_KEY = LayoutDataKeys.leftMinDistance;
  public static final NamedKey<Double> BOTTOM_SPACING_KEY = LayoutDataKeys.rightMinDistance;

  private ValueMap2<Node, Double> leftMap;
  private ValueMap2<Node, Double> rightMap;
  private ValueMap2<Node, Double> topMap;
  private ValueMap2<Node, Double> bottomMap;
  private boolean hasMaps;

  public SpacingCostProvider() {
  }

  @Override
  public final void initialize(Graph graph, GraphItemContext context) {
    leftMap = graph.getDataMaps().getMap(LEFT_SPACING_KEY);
    rightMap = graph.getDataMaps().getMap(RIGHT_SPACING_KEY);
    topMap = graph.getDataMaps().getMap(TOP_SPACING_KEY);
    bottomMap = graph.getDataMaps().getMap(BOTTOM_SPACING_KEY);

    hasMaps = topMap != null || bottomMap != null || leftMap != null || rightMap != null;
  }

  @Override
  public final void finish(Graph graph, GraphItemContext context) {
    topMap = null;
    bottomMap = null;
    leftMap = null;
    rightMap = null;
    hasMaps = false;
  }

  /**
   * Takes the larger of the side-by-side sum, target's left value plus source's right value, and
   * the larger of target's top and source's bottom values; a missing map or a null node counts as
   * 0. E.g. left 2, right 3, top 4, bottom 1 give max(5, 4) = 5.
   */
  @Override
  public final double computeCost(Graph rootGraph, Layer layer, GraphItemContext context,
                                  Node source, Node target) {
    if (!hasMaps) {
      return 0D;
    }
    return Math.max(
            (leftMap != null && target != null ? leftMap.get2(target) : 0D) + (rightMap != null && source != null ? rightMap.get2(source) : 0D),
            Math.max(topMap != null && target != null ? topMap.get2(target) : 0D, bottomMap != null && source != null ? bottomMap.get2(source) : 0D));
  }
}
