package com.syvoto.ylafc.gridplacement;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;

import java.util.Comparator;

/**
 * Data keys of the grid placement, and the guard flag of this package.
 */
final class GridKeys {
  /**
   * Guard flag of the grid placement classes. It stays false: the guarded early exits never run in
   * a normal layout.
   */
  static boolean controlFlag;

  /** The descriptor of each node. */
  static final NamedKey<NodeStyle> NODE_STYLE_KEY = LayoutDataKeys.tabularNodeDescriptor;

  /** The order in which nodes without a given cell are placed. */
  static final NamedKey<Comparator<Node>> NODE_ORDER_KEY = LayoutDataKeys.tabularFreeNodeComparison;

  /** The grid cell of each node: given before the placement, written after it. */
  static final NamedKey<PartitionGrid.GridCell> NODE_CELL_KEY = LayoutDataKeys.tabularLayoutGridCellDescriptorResult;

  private GridKeys() {
  }
}
