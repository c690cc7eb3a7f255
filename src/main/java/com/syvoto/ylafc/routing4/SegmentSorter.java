package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Comparators;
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
    final Comparators.GridCell segment;
    final int outerIndex;
    final int innerIndex;

    SegmentEntry(Comparators.GridCell segment, int outerIndex, int innerIndex) {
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
    Comparators gp = EdgePaths.getLayout(graph);
    if (gp != null) {
      NodeList<Comparators.Column> cols = gp.getColumns();
      NodeList<Comparators.NodeOrder> rows = gp.getRows();
      
      // Ascending by start. Only the relative order matters because the loops below repack
      // positions from the first entry.
      cols.sort((column, column1) -> {
       final double current = column.getStart();
       final double start = column1.getStart();
       if (current < start) {
         return -1;
       } else if (current > start) {
         return 1;
       } else {
         return 0;
       }
      });

      rows.sort((Comparators.NodeOrder r, Comparators.NodeOrder s) ->{
        final double ry = r.getStart();
        final double sy = s.getStart();
        if (ry < sy) {
          return -1;
        } else if (ry > sy) {
          return 1;
        }else {
          return 0;
        }
      });

      Comparators.Column lastCol = null;
      int colIndex = 0;

      // Each column after the first starts where the previous column ends, as already repacked in
      // this loop. So gaps and overlaps disappear while widths stay the same. Example: starts 0
      // and 15 with widths 10 and 5 give x positions 0 and 10.
      for (final Comparators.Column col : cols) {
        double posX;
        if (lastCol != null) {
          posX = lastCol.getStart() + lastCol.getExtent();
        } else {
          posX = col.getStart();
        }
        double colWidth = col.getExtent();

        Comparators.NodeOrder lastRow = null;
        int rowIndex = 0;

        // The rows are repacked again for every column. After the first column their starts are
        // already back to back, so later columns get the same y positions.
        for (final Comparators.NodeOrder row : rows) {
          double posY;
          if (lastRow != null) {
            posY = lastRow.getStart() + lastRow.getExtent();
          } else {
            posY = row.getStart();
          }
          double rowHeight = row.getExtent();
          Comparators.GridCell segment = gp.cellAt(row, col);
          getContext().addNode(new Rectangle(posX, posY, colWidth, rowHeight), new SegmentEntry(segment, colIndex, rowIndex));

          // The packed start is written back, so the next row, and the next column's pass,
          // continue from it.
          row.setStart(posY);
          row.setExtent(rowHeight);
          lastRow = row;
          rowIndex++;
          if (debug) {
            break;
          }
        }

        col.setStart(posX);
        col.setExtent(colWidth);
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
    // Every item owned by a SegmentEntry writes under the same key, so with several such items
    // only one entry is kept per key.
    for (final CostedItem item : getContext().getNodeItems(bounds)) {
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
    // Drops the entry that onPathRemoved attached.
    bounds.removeAttribute(NodeBounds.sideKey);
  }
}
