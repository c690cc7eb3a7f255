/*
 * Stretches the gaps between rows and columns of a partition grid so that edges whose straight
 * endpoint distance falls short of a requested length get longer, then moves each node by the
 * added space before its cell. spaceEdges finds the short edges and maps each node to a cell: its
 * required cell, or one found from its bounds center. It then handles the edges in ascending order
 * of rows plus columns crossed. shiftEdge and adjustSegment add per-gap amounts to xOffsets and
 * yOffsets, which computeBendPoint reads back, so later edges see earlier widening. applyOffsets
 * turns the amounts into running sums, resizes rows and columns and moves node bounds.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Widens the rows and columns of a node grid so that edges reach their
 * requested lengths, while every node keeps its grid cell.
 */
final class EdgeSpacer {
  /**
   * An edge counts as too short only if its requested length exceeds its current length by more
   * than this; shiftEdge also adds it to the scale factor so the stretched span slightly
   * overshoots.
   */
  private static final double MIN_SPACING = 1e-3;

  /**
   * Indexed by gap, so gap j lies between column j and j+1 and the array is one shorter than the
   * column count; after accumulateOffsets, entry j holds the total space added in gaps 0 through
   * j.
   */
  private double[] xOffsets;
  private double[] yOffsets;
  /**
   * Set by spaceEdges before any helper runs, because findCongestedEdges, assignSlots and
   * applyOffsets iterate this graph rather than taking it as a parameter.
   */
  private Graph graph;

  /**
   * Widens grid rows and columns so that edges shorter than their requested
   * length get longer.<br>
   * This method builds the data structures needed by all the helper methods,
   * and applies the changes to grid positions at the end.
   */
  final void spaceEdges(Graph g, ValueMap2<Edge, Double> lengths) {
    boolean guard = LayoutContext2.Flags.FLAG;
    PartitionGrid config = EdgePaths.getLayout(g);
    ValueMap2<Node, PartitionGrid.GridCell> requiredCells = g.dataMap().get(PartitionGrid.GRID_KEY);
    graph = g;
    ArrayList<Edge> congestedEdges = findCongestedEdges(lengths);
    // With no short edge the grid and nodes are left untouched and the offset arrays are not
    // allocated.
    if (congestedEdges.size() == 0) {
      return;
    }
    ValueMap2<Node, PartitionGrid.GridCell> cells = assignSlots(config, requiredCells);
    // These sizes need the grid to have at least one row and one column, or the array length would
    // be negative.
    xOffsets = new double[config.columns().size() - 1];
    yOffsets = new double[config.rows().size() - 1];
    // Edges crossing fewer grid gaps come first; for example, one spanning 1 column and 2 rows
    // scores 3 and precedes one scoring 4.
    Collections2.sort(
        congestedEdges,
        (e1, e2) -> Comparators.compareInts(
            distanceSum(e1, cells),
            distanceSum(e2, cells)));
    for (int i = 0; i < congestedEdges.size(); i++) {
      Edge e = congestedEdges.get(i);
      shiftEdge(e, cells, lengths);
      if (guard) return;
    }
    // Offsets are applied only after every short edge has added its amounts, since shiftEdge reads
    // the pending per-gap values.
    applyOffsets(config, cells);
  }

  private ArrayList<Edge> findCongestedEdges(ValueMap2<Edge, Double> lengths) {
    boolean guard = LayoutContext2.Flags.FLAG;
    ArrayList<Edge> congestedEdges = new ArrayList<>();
    for (Edge e : graph.edges()) {
      double requiredLength = lengths.get2(e);
      double currentLength = currentLength(e);
      // Example: requested 10 against current 9.9995 is not short, because 10 is not above
      // 10.0005.
      if (requiredLength > currentLength + MIN_SPACING) {
        congestedEdges.add(e);
      }
      if (guard) break;
    }
    return congestedEdges;
  }

  /**
   * A node keeps its required cell only if that cell is non-empty and not spanning; otherwise its
   * cell comes from where its bounds center falls among the rows and columns. The result has one
   * slot per node.
   */
  private ValueMap2<Node, PartitionGrid.GridCell> assignSlots(
      PartitionGrid config, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    boolean guard = LayoutContext2.Flags.FLAG;
    ValueMap2<Node, PartitionGrid.GridCell> actualCells = ValueMaps.fromArray(new PartitionGrid.GridCell[graph.nodes().size()]);
    NodeList rows = config.rows();
    NodeList columns = config.columns();
    for (Node v : graph.nodes()) {
      PartitionGrid.GridCell requiredCell = cells.get2(v);
      if (requiredCell != null && !requiredCell.isEmpty() && !requiredCell.isSpanning()) {
        actualCells.put2(v, requiredCell);
        if (!guard) continue;
      }
      Point center = v.bounds().getCenter();
      int rowIndex = -1;
      int columnIndex = -1;
      Iterator<?> rowIt = rows.iterator();
      PartitionGrid.NodeOrder nodeOrder;
      // the first row that contains the center or lies beyond it
      while (rowIt.hasNext()) {
        nodeOrder = (PartitionGrid.NodeOrder) rowIt.next();
        double bottom = nodeOrder.getPosition();
        double size = nodeOrder.getSize();
        int sign = center.y < bottom ? -1 : (center.y == bottom ? 0 : 1);
        if (guard) break;
        // A row matches if it starts past the center or its open interval contains it. Rows at 0
        // and 50, each 50 high: center y=25 picks row 0, y=-5 picks row 0 via the first test, and
        // y=50 matches neither row.
        if (sign < 0 || center.y > bottom && center.y < bottom + size) {
          rowIndex = nodeOrder.getIndex();
          break;
        }
      }
      Iterator<?> colIt = columns.iterator();
      PartitionGrid.Column column;
      // the first column that contains the center or lies beyond it
      while (colIt.hasNext()) {
        column = (PartitionGrid.Column) colIt.next();
        double right = column.getPosition();
        double size = column.getSize();
        int sign = center.x < right ? -1 : (center.x == right ? 0 : 1);
        if (guard) break;
        if (sign < 0 || center.x > right && center.x < right + size) {
          columnIndex = column.getIndex();
          break;
        }
      }
      // A center beyond every row, or lying exactly on row starts, falls back to the last row; the
      // same holds for columns below.
      if (rowIndex == -1) {
        rowIndex = rows.size() - 1;
      }
      if (columnIndex == -1) {
        columnIndex = columns.size() - 1;
      }
      actualCells.put2(v, config.cell(rowIndex, columnIndex));
      if (guard) return actualCells;
    }
    return actualCells;
  }

  /**
   * Finds the row and column index ranges between the endpoints' cells, asks computeBendPoint for
   * the span with offsets so far, and if it is still shorter than requested, adds space to the
   * gaps in those ranges.
   */
  private void shiftEdge(
      Edge edge, ValueMap2<Node, PartitionGrid.GridCell> cells, ValueMap2<Edge, Double> lengths) {
    boolean guard = LayoutContext2.Flags.FLAG;
    double requestedLength = lengths.get2(edge);
    int minColumnIndex;
    int maxColumnIndex;
    int minRowIndex;
    int maxRowIndex;
    {
      int sourceColumnIndex = cells.get2(edge.source()).column().getIndex();
      int targetColumnIndex = cells.get2(edge.target()).column().getIndex();
      minColumnIndex = Math.min(sourceColumnIndex, targetColumnIndex);
      maxColumnIndex = Math.max(sourceColumnIndex, targetColumnIndex);
    }
    {
      int sourceLayerIndex = cells.get2(edge.source()).row().getIndex();
      int targetLayerIndex = cells.get2(edge.target()).row().getIndex();
      minRowIndex = Math.min(sourceLayerIndex, targetLayerIndex);
      maxRowIndex = Math.max(sourceLayerIndex, targetLayerIndex);
    }
    Vector2D span = computeBendPoint(edge, minRowIndex, maxRowIndex, minColumnIndex, maxColumnIndex);
    // Below 1 the edge is still short; for example, span (3, 4) has length 5, and with a requested
    // 10 the factor is 0.5.
    double factor = span.getLength() / requestedLength;
    if (factor < 1D) {
      if (minRowIndex == maxRowIndex && minColumnIndex == maxColumnIndex) {
        /* Source and target share a grid cell, so no gap can be widened */
        return;
      } else if (minRowIndex == maxRowIndex) {
        // Within one row only the column gaps can grow, so adjustSegment solves for the horizontal
        // extent alone.
        adjustSegment(span, requestedLength, minColumnIndex, maxColumnIndex, true);
        if (!guard) return;
      }
      if (minColumnIndex == maxColumnIndex) {
        adjustSegment(span, requestedLength, minRowIndex, maxRowIndex, false);
        if (!guard) return;
      }
      double hX = span.getX();
      double hY = span.getY();
      // Both components grow by the same ratio; span (3, 4) with factor 0.5 scales by 2.001 to
      // (6.003, 8.004), giving deltaX 3.003 and deltaY 4.004.
      span.scale((1D / factor) + MIN_SPACING);
      double deltaX = Math.abs(hX - span.getX());
      double deltaY = Math.abs(hY - span.getY());
      // The growth is spread evenly over the crossed gaps; from column 1 to 4 each of the 3 gaps
      // gets 1.001 in the example above.
      double xMargin = deltaX / (maxColumnIndex - minColumnIndex);
      for (int j = minColumnIndex; j < maxColumnIndex; j++) {
        xOffsets[j] += xMargin;
        if (guard) return;
        if (guard) break;
      }
      double yMargin = deltaY / (maxRowIndex - minRowIndex);
      for (int j = minRowIndex; j < maxRowIndex; j++) {
        yOffsets[j] += yMargin;
        if (guard) return;
        if (guard) break;
      }
    }
  }

  /**
   * By Pythagoras, the target extent along the widened axis is sqrt(L² minus other²); the current
   * extent is subtracted and the rest split evenly over the gaps. A factor below 1 means the span
   * is shorter than L, so the other component is too and the root is real. Horizontal example:
   * span (6, 8), L = 20 gives sqrt(336) ≈ 18.33, minus 6 = 12.33, or about 6.17 for each of 2
   * gaps.
   */
  private void adjustSegment(Vector2D span, double requestedLength, int minIndex, int maxIndex, boolean horizontal) {
    boolean guard = LayoutContext2.Flags.FLAG;
    if (!horizontal) {
      double deltaXFull = (Math.sqrt(requestedLength * requestedLength - span.getX() * span.getX()) - span.getY()) / (maxIndex - minIndex);
      for (int j = minIndex; j < maxIndex; j++) {
        yOffsets[j] += deltaXFull;
        if (guard) return;
        if (guard) return;
      }
    } else {
      double deltaXFull = (Math.sqrt(requestedLength * requestedLength - span.getY() * span.getY()) - span.getX()) / (maxIndex - minIndex);
      for (int j = minIndex; j < maxIndex; j++) {
        xOffsets[j] += deltaXFull;
        if (guard) return;
        if (guard) return;
      }
    }
  }

  /**
   * The source-to-target distance along each axis plus the offsets already assigned to the gaps
   * between the endpoints' cells, which is the span the edge would have once those offsets are
   * applied.
   */
  private Vector2D computeBendPoint(
      Edge edge, int minRowIndex, int maxRowIndex, int minColumnIndex, int maxColumnIndex) {
    boolean guard = LayoutContext2.Flags.FLAG;
    Point s = edge.sourcePoint();
    Point t = edge.targetPoint();
    // Absolute differences ignore edge direction, so both components and the added offsets are
    // non-negative.
    double x = Math.abs(t.x - s.x);
    double y = Math.abs(t.y - s.y);
    for (int j = minColumnIndex; j < maxColumnIndex; j++) {
      x += xOffsets[j];
      if (guard) break;
    }
    for (int j = minRowIndex; j < maxRowIndex; j++) {
      y += yOffsets[j];
      if (guard) break;
    }
    return new Vector2D(x, y);
  }

  /**
   * Grid steps between the endpoints' cells; source at row 0, column 1 and target at row 2, column
   * 3 give 2 + 2 = 4.
   */
  private int distanceSum(Edge edge, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    return columnDifference(edge, cells) + rowDifference(edge, cells);
  }

  private int columnDifference(Edge edge, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    PartitionGrid.GridCell sourceCell = cells.get2(edge.source());
    PartitionGrid.GridCell targetCell = cells.get2(edge.target());
    return Math.abs(sourceCell.column().getIndex() - targetCell.column().getIndex());
  }

  private int rowDifference(Edge edge, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    PartitionGrid.GridCell sourceCell = cells.get2(edge.source());
    PartitionGrid.GridCell targetCell = cells.get2(edge.target());
    return Math.abs(sourceCell.row().getIndex() - targetCell.row().getIndex());
  }

  /**
   * Straight distance between the end points, ignoring any bends and the offsets not yet applied.
   */
  private double currentLength(Edge edge) {
    return Point.distance(edge.sourcePoint(), edge.targetPoint());
  }

  private void applyOffsets(PartitionGrid config, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    boolean guard = LayoutContext2.Flags.FLAG;
    accumulateOffsets();
    double delta;
    double lastShift = 0D;
    // lastShift carries the previous row's running sum, so each row moves by the space added
    // before it and grows by its own gap's amount. Rows are expected to iterate in index order.
    // With raw amounts [2, 3], sums [2, 5]: row 0 grows by 2, row 1 moves by 2 and grows by 3, and
    // row 2 moves by 5. The last row, whose index equals the array length, is only moved.
    for (NodeList rows = config.rows(); true; ) {
      for (Iterator<?> rowIt = rows.iterator(); ; ) {
        PartitionGrid.NodeOrder row;
        if (!rowIt.hasNext()) break;
        row = (PartitionGrid.NodeOrder) rowIt.next();
        row.setPosition(row.getPosition() + lastShift);
        if (row.getIndex() == yOffsets.length && !guard) {
          break;
        }
        delta = yOffsets[row.getIndex()];
        row.setSize(row.getSize() + delta - lastShift);
        lastShift = delta;
        if (guard) break;
      }
      break;
    }
    lastShift = 0D;
    PartitionGrid.Column column;
    for (NodeList columns = config.columns(); true; ) {
      for (Iterator<?> colIt = columns.iterator(); ; ) {
        if (!colIt.hasNext()) break;
        column = (PartitionGrid.Column) colIt.next();
        column.setPosition(column.getPosition() + lastShift);
        if (column.getIndex() == xOffsets.length) {
          break;
        }
        delta = xOffsets[column.getIndex()];
        column.setSize(column.getSize() + delta - lastShift);
        lastShift = delta;
        if (guard) break;
      }
      break;
    }
    // Every node is shifted by its cell's offsets, using the cells chosen by assignSlots.
    for (Iterator<?> vs = graph.nodes().iterator(); true; ) {
      if (vs.hasNext()) {
        Node v = (Node) vs.next();
        moveNode(v, cells);
        if (guard) break;
        continue;
      }
      break;
    }
  }

  /**
   * Turns the per-gap offsets into running sums.
   */
  private void accumulateOffsets() {
    boolean guard = LayoutContext2.Flags.FLAG;
    // Example: [2, 3, 1] becomes [2, 5, 6].
    int i = 1;
    while (true) {
      if (i < yOffsets.length) {
        yOffsets[i] += yOffsets[i - 1];
        if (guard) break;
        i++;
        if (guard) break;
        continue;
      }
      // The column pass reuses i, so it is reset to 1 here.
      i = 1;
      break;
    }
    while (true) {
      if (i < xOffsets.length) {
        xOffsets[i] += xOffsets[i - 1];
        if (guard) break;
        i++;
        if (guard) break;
        continue;
      }
      break;
    }
  }

  private void moveNode(Node v, ValueMap2<Node, PartitionGrid.GridCell> cells) {
    PartitionGrid.GridCell cell = cells.get2(v);
    int cellColumn = cell.column().getIndex();
    int cellRow = cell.row().getIndex();
    // A node in column c moves by the running sum of gaps 0 to c-1; column 0 and row 0 stay in
    // place.
    double xOffset = cellColumn == 0 ? 0D : xOffsets[cellColumn - 1];
    double yOffset = cellRow == 0 ? 0D : yOffsets[cellRow - 1];
    BoundsRect xBounds = v.bounds();
    xBounds.setX(xBounds.getX() + xOffset);
    BoundsRect yBounds = v.bounds();
    yBounds.setY(yBounds.getY() + yOffset);

  }

}
