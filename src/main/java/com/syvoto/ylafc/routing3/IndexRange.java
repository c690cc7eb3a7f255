/*
 * Finds which partition-grid column indices a node's grid cell covers and returns them as an
 * immutable min/max pair. With no grid layout the range is 0..0, and with a layout but no usable
 * cell it spans every column.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.ValueMap2;

public final class IndexRange {
  private final int max;
  private final int min;

  IndexRange(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public final int getMax() {
    return max;
  }

  public final int getMin() {
    return min;
  }

  public static IndexRange computeIndexRange(Node source, Graph g) {
    int startIndex = 0;
    int endIndex = 0;
    PartitionGrid layout = EdgePaths.getLayout(g);
    if (layout == null) {
      return new IndexRange(startIndex, endIndex);
    }

    ValueMap2 gridCellData = g.getLayoutData().getMap(PartitionGrid.GRID_CELLS_KEY);
    PartitionGrid.GridCell gridCell = null;
    // A missing cell map leaves gridCell null, so the node falls through to the full-column range
    // below.
    if (gridCellData != null) {
      gridCell = (PartitionGrid.GridCell) gridCellData.get2(source);
    }

    if (gridCell == null || gridCell.isEmpty() || ListUtil.isEmpty(gridCell.getEntries())) {
      // no grid cell data, so the range covers all positions
      startIndex = 0;
      // With 6 columns this gives 0..5, but with no columns it gives 0..-1.
      endIndex = layout.getColumns().size() - 1;
    } else {
      // find min and max slot index of the grid entries
      int max = Integer.MIN_VALUE;
      int min = Integer.MAX_VALUE;
      // The sentinels let the first entry set both bounds, so entries in columns 4, 1 and 3 give
      // 1..4.
      for (PartitionGrid.GridEntry gridEntry : gridCell.getEntries()) {
        int i = gridEntry.getColumn().getIndex();
        min = Math.min(min, i);
        max = Math.max(max, i);
      }
      startIndex = min;
      endIndex = max;

    }
    return new IndexRange(startIndex, endIndex);
  }
}
