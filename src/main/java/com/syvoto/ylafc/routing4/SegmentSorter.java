/*
 * Builds one node in the orthogonal graph for each column and row pair of the graph's partition
 * grid, when it has one. Columns and rows are sorted ascending by position. Each is then moved to
 * start where the previous one ends, keeping its size, and the new positions are written back to
 * the grid. Each node carries a SegmentEntry with its cell and its column and row index.
 * onPathRemoved attaches these entries to bounds, and onPathChanged removes them.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;

/**
 * Adds one node per grid cell. Columns and rows are sorted by their start and then
 * laid out back to back.
 */
@ApiMarker
@Deprecated
public final class SegmentSorter extends AbstractNodeStage {
  @Deprecated
  @ApiMarker
  public static final class SegmentEntry {
    final PartitionGrid.GridCell segment;
    final int outerIndex;
    final int innerIndex;

    SegmentEntry(PartitionGrid.GridCell segment, int outerIndex, int innerIndex) {
      this.segment = segment;
      this.outerIndex = outerIndex;
      this.innerIndex = innerIndex;
    }
  }

  @Override
  public void addCandidates(SearchBudget budget, OrthogonalGraph context) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    super.addCandidates(budget, context);
   final Graph graph = budget.getGraph();
    PartitionGrid gp = EdgePaths.getLayout(graph);
    if (gp != null) {
      NodeList<PartitionGrid.Column> cols = gp.getColumns();
      NodeList<PartitionGrid.NodeOrder> rows = gp.getRows();
      
      cols.sort((column, column1) -> {
       final double current = column.getPosition();
       final double start = column1.getPosition();
       if (current < start) {
         return -1;
       } else if (current > start) {
         return 1;
       } else {
         return 0;
       }
      });

      rows.sort((PartitionGrid.NodeOrder r, PartitionGrid.NodeOrder s) ->{
        final double ry = r.getPosition();
        final double sy = s.getPosition();
        if (ry < sy) {
          return -1;
        } else if (ry > sy) {
          return 1;
        }else {
          return 0;
        }
      });

      PartitionGrid.Column lastCol = null;
      int colIndex = 0;

      // lastCol's position is already rewritten, so positions chain. Example: columns at 30, 0 and
      // 12 with sizes 10, 12 and 5 sort to 0, 12, 30 and end up at 0, 12 and 17.
      for (final PartitionGrid.Column col : cols) {
        double posX;
        if (lastCol != null) {
          posX = lastCol.getPosition() + lastCol.getSize();
        } else {
          posX = col.getPosition();
        }
        double colWidth = col.getSize();

        PartitionGrid.NodeOrder lastRow = null;
        int rowIndex = 0;

        // Rows are repositioned again for every column; after the first column they are already
        // contiguous, so later passes compute the same positions.
        for (final PartitionGrid.NodeOrder row : rows) {
          double posY;
          if (lastRow != null) {
            posY = lastRow.getPosition() + lastRow.getSize();
          } else {
            posY = row.getPosition();
          }
          double rowHeight = row.getSize();
          PartitionGrid.GridCell segment = new PartitionGrid.GridCell(row, col, gp);
          // The cell rectangle is built from the repositioned coordinates, not the grid's original
          // ones.
          getContext().addNode(new Rectangle(posX, posY, colWidth, rowHeight), new SegmentEntry(segment, colIndex, rowIndex));

          row.setPosition(posY);
          row.setSize(rowHeight);
          lastRow = row;
          rowIndex++;
          if (debug) {
            break;
          }
        }

        col.setPosition(posX);
        col.setSize(colWidth);
        lastCol = col;
        colIndex++;
        rowIndex = 0;
        if (debug) {
          break;
        }
      }
    }
  }

  /**
   * Attaches the grid cell entries of the items in the given bounds to the bounds.
   */
  @Override
  public void onPathRemoved(final NodeBounds bounds) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    // Only items whose owner is a SegmentEntry are stored under sideKey; all other items in the
    // bounds are ignored.
    for (final CostedItem item : getContext().getCostedItems(bounds)) {
      if (item.getOwner() instanceof SegmentEntry) {
        bounds.putAttribute(NodeBounds.sideKey, (SegmentEntry) item.getOwner());
      }
      if (debug) {
        break;
      }
    }
  }

  @Override
  public void onPathChanged(final NodeBounds bounds) {
    bounds.removeAttribute(NodeBounds.sideKey);
  }
}
