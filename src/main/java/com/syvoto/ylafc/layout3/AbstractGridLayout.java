/*
 * Keeps a rectangular grid of cells framed by row and column border nodes, turns it into
 * separation constraints for a RoutingStyle2, and then reads positions back to size each row and
 * column. The constructor sizes the cell array from the row and column descriptors. createGrid
 * must run next, because it fills the cells and the rowCount+1 and columnCount+1 borders through
 * the abstract factories, and applyLayout and computePositions read those arrays. applyLayout
 * gathers the borders, the wrappers and, if asked, the occupied cells, and then adds spacing and
 * inset constraints. computePositions derives each row's and column's position and size from cell
 * positions and border centres.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.layout2.PartitionGrid.Column;
import com.syvoto.ylafc.layout2.PartitionGrid.NodeOrder;
import com.syvoto.ylafc.layout2.GroupNode;
import com.syvoto.ylafc.layout2.LayoutNode;
import com.syvoto.ylafc.layout2.RoutingStyle2;
import com.syvoto.ylafc.util.ListUtils2;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

abstract class AbstractGridLayout {
  /**
   * A hidden, childless node that marks one grid line. Subclasses supply its coordinates, size and
   * user data.
   */
  abstract static class GridBorder implements LayoutNode {
    int index;
    /**
     * Optional neighbours: when set, addBorderConstraints orders before ahead of this border and
     * after behind it, with zero gap, in the border's direction.
     */
    LayoutNode before;
    LayoutNode after;

    GridBorder(int _index) {
      index = _index;
    }

    @Override
    public final double getX() {
      return 1.0;
    }

    @Override
    public abstract Object getUserData();

    @Override
    @Nonnull
    public Rectangle getPosition() {
      return new Rectangle();
    }

    @Override
    public abstract void setPosition( @Nonnull Rectangle _position );

    @Override
    public abstract double getY();

    @Override
    @Nonnull
    public final InsetsD getStyle() {
      return InsetsD.ofSides(0.0d, 0.0d, 0.0d, 0.0d);
    }

    @Override
    @Nonnull
    public final SizeD getBox() {
      return SizeD.EMPTY_SIZE;
    }

    @Override
    public abstract double getWidth();

    @Override
    public abstract double getHeight();

    @Override
    public abstract double getHalfWidth();

    @Override
    public final LayoutNode getParent() {
      return null;
    }

    @Override
    public final ArrayList<LayoutNode> getChildren() {
      return new ArrayList<>();
    }

    @Override
    public final boolean isLeaf() {
      return false;
    }

    @Override
    public final boolean isGroup() {
      return false;
    }

    @Override
    public final boolean isVisible() {
      return false;
    }

    @Override
    public final boolean isFixed() {
      return false;
    }

    @Override
    public final boolean isHidden() {
      return true;
    }

    /**
     * The depth reported for a border is its grid-line index.
     */
    @Override
    public final int getDepth() {
      return index;
    }

  }

  /**
   * One slot of the grid at (row, column). Vacant cells are left out of the constraint node list
   * and out of row and column extents.
   */
  abstract static class GridCell implements LayoutNode {
    int row;
    int column;
    Rectangle bounds;

    GridCell(int _row, int _column) {
      bounds = new Rectangle();
      row = _row;
      column = _column;
    }

    @Nonnull
    final Rectangle getBounds() {
      return bounds;
    }

    public abstract boolean isVacant();

    @Override
    public final double getX() {
      return 1.0;
    }

    @Override
    public abstract Object getUserData();

    @Override
    @Nonnull
    public abstract Rectangle getPosition();

    /**
     * Only bounds is stored here. getPosition is left to subclasses, so they decide whether it
     * reflects this value.
     */
    @Override
    public void setPosition( @Nonnull Rectangle _position ) {
      bounds = _position;
    }

    @Override
    public abstract double getY();

    @Override
    public abstract double getHalfWidth();

    @Override
    @Nonnull
    public final InsetsD getStyle() {
      return InsetsD.ofSides(0.0d, 0.0d, 0.0d, 0.0d);
    }

    @Override
    @Nonnull
    public final SizeD getBox() {
      return SizeD.EMPTY_SIZE;
    }

    @Override
    public abstract double getWidth();

    @Override
    public abstract double getHeight();

    @Override
    public final LayoutNode getParent() {
      return null;
    }

    @Override
    public final ArrayList<LayoutNode> getChildren() {
      return new ArrayList<>();
    }

    @Override
    public final boolean isLeaf() {
      return false;
    }

    @Override
    public final boolean isGroup() {
      return false;
    }

    @Override
    public final boolean isVisible() {
      return false;
    }

    @Override
    public final boolean isFixed() {
      return false;
    }

    @Override
    public final boolean isHidden() {
      return true;
    }

    @Override
    public final int getDepth() {
      return -1;
    }
  }

  private final ArrayList<GridCell> cells = new ArrayList<>();
  private final ArrayList<GridBorder> borders = new ArrayList<>();
  /**
   * Indexed [row][column]. Every slot is filled by createGrid.
   */
  private final GridCell[][] cellGrid;
  private final NodeOrder[] rowInfos;
  private final Column[] columnInfos;
  /**
   * rowBorders[i] is the line above row i and rowBorders[i+1] the line below it, so the array
   * holds rowCount+1 entries. columnBorders works the same way.
   */
  protected GridBorder[] rowBorders;
  protected GridBorder[] columnBorders;
  private final int columnCount;
  protected ArrayList<WrappedNode> wrappers;
  private RoutingStyle2.Context graph;
  private final int rowCount;

  protected final int getRowCount() {
    return rowCount;
  }

  final int getColumnCount() {
    return columnCount;
  }

  /**
   * Exposes a GroupPlacement.Group as a GroupNode whose position always comes from the wrapped
   * group and which cannot be moved, expanded, resized or collapsed.
   */
  static class WrappedNode extends GroupNode {
    private final GroupPlacement.Group node;

    protected WrappedNode( GroupPlacement.Group _node ) {
      super(_node.getChildNodes(), _node.getParentNode(), _node.getTag());
      node = _node;
      // GroupNode.isMovable is final; the wrapper is made immovable through its flag.
      setMovable(false);
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      return node.getPosition();
    }

    /**
     * Writes are dropped, so the wrapped group's position stays the only source.
     */
    @Override
    public void setPosition( @Nonnull Rectangle _bounds ) {
    }

    /** A fixed node is neither expanded nor collapsed by the layout. */
    @Override
    public boolean isExpandable() {
      return false;
    }

    public boolean isResizable() {
      return false;
    }

    @Override
    public boolean isCollapsible() {
      return false;
    }
  }

  /**
   * rowCount and columnCount are fixed from the descriptor array lengths here. The grid array is
   * allocated, but its slots stay null until createGrid runs.
   */
  AbstractGridLayout( NodeOrder[] _rowInfos, Column[] _columnInfos ) {
    wrappers = new ArrayList<>();
    rowInfos = _rowInfos;
    columnInfos = _columnInfos;
    rowCount = _rowInfos.length;
    columnCount = _columnInfos.length;
    cellGrid = new GridCell[getRowCount()][columnCount];
  }

  public abstract GridCell createCell( int _row, int _column );

  public abstract GridBorder createRowBorder( int _row );

  public abstract GridBorder createColumnBorder( int _column );

  public final void setGraph( RoutingStyle2.Context _graph ) {
    graph = _graph;
  }

  final GridCell getCell( int _row, int _column ) {
    return cellGrid[_row][_column];
  }

  /**
   * Collects the borders and wrappers, plus the non-vacant cells when _includeGridCells is true.
   * If that list is empty, nothing is built. Otherwise it creates a RoutingStyle2 over the nodes,
   * attaches the graph, and adds the border spacing constraints, plus the per-row and per-column
   * inset constraints when cells are included.
   */
  final void applyLayout( boolean _includeGridCells ) {
    ArrayList<LayoutNode> _nodes = new ArrayList<>();
    ListUtils2.addAllNonEmpty(_nodes, (Collection) borders);
    ListUtils2.addAllNonEmpty(_nodes, (Collection) wrappers);
    if (_includeGridCells) addNonFixedCells(_nodes, cells);
    if (!_nodes.isEmpty()) {
      RoutingStyle2 _style = new RoutingStyle2(_nodes);
      _style.setGraph(graph);
      addEdgeConstraints(_style);
      // Inset constraints name cells, so they are only added when the cells are in the node list.
      if (_includeGridCells) addSpanConstraints(_style);
      _style.setCallback(null);
    }

  }

  private void addNonFixedCells( ArrayList<LayoutNode> _nodes, ArrayList<GridCell> _cells ) {
    for (int i = 0;i < _cells.size();i++) {
      GridCell cell = _cells.get(i);
      if (!cell.isVacant()) _nodes.add(cell);
    }

  }

  /**
   * Fills the grid row by row, so cells lists them in row-major order. It then creates all row
   * borders before all column borders. This must run before applyLayout or computePositions.
   */
  final void createGrid() {
    for (int row = 0;row < getRowCount();row++) {
      for (int col = 0;col < columnCount;col++) {
        cellGrid[row][col] = createCell(row, col);
        cells.add(cellGrid[row][col]);
      }

    }

    rowBorders = new GridBorder[getRowCount() + 1];
    columnBorders = new GridBorder[columnCount + 1];
    for (int i = 0;i < getRowCount() + 1;i++) {
      rowBorders[i] = createRowBorder(i);
      borders.add(rowBorders[i]);
    }

    for (int i = 0;i < columnCount + 1;i++) {
      columnBorders[i] = createColumnBorder(i);
      borders.add(columnBorders[i]);
    }

  }

  private ArrayList<LayoutNode> singletonList( LayoutNode n ) {
    ArrayList<LayoutNode> list = new ArrayList<>();
    list.add(n);
    return list;
  }

  /**
   * Adds up to two zero-gap constraints that place the border after its before node and its after
   * node after the border.
   */
  private void addBorderConstraints( RoutingStyle2 _style, GridBorder b, @Nonnull Direction2 d ) {
    if (b.before != null) _style.addConstraint(singletonList(b.before), singletonList(b), d, 0.0d);
    if (b.after != null) _style.addConstraint(singletonList(b), singletonList(b.after), d, 0.0d);
  }

  /**
   * Keeps consecutive row borders, and consecutive column borders, at least the row's or column's
   * minimum size apart. It also adds each border's before/after links. The last border of each
   * axis gets no links of its own.
   */
  private void addEdgeConstraints( RoutingStyle2 _style ) {
    for (int row = 0;row < getRowCount();row++) {
      GridBorder b = rowBorders[row];
      _style.addConstraint(singletonList(b), singletonList(rowBorders[row + 1]), Direction2.VERTICAL, rowInfos[row].getMinimumSize());
      addBorderConstraints(_style, b, Direction2.VERTICAL);
    }

    for (int column = 0;column < columnCount;column++) {
      GridBorder b = columnBorders[column];
      _style.addConstraint(singletonList(columnBorders[column]), singletonList(columnBorders[column + 1]), Direction2.HORIZONTAL, columnInfos[column].getMinimumSize());
      addBorderConstraints(_style, b, Direction2.HORIZONTAL);
    }

  }

  /**
   * For each row with at least one occupied cell, those cells are kept at least the leading inset
   * below the upper border and the trailing inset above the lower border. Columns get the same
   * treatment horizontally. Rows or columns that are fully vacant get no constraint.
   */
  private void addSpanConstraints( RoutingStyle2 _style ) {
    for (int row = 0;row < getRowCount();row++) {
      ArrayList<LayoutNode> leading = singletonList(rowBorders[row]);
      ArrayList<LayoutNode> trailing = singletonList(rowBorders[row + 1]);
      ArrayList<LayoutNode> spanCells = new ArrayList<>();
      for (int column = 0;column < columnCount;column++) {
        GridCell cell = cellGrid[row][column];
        if (!cell.isVacant()) spanCells.add(cell);
      }

      if (!spanCells.isEmpty()) {
        NodeOrder ri = rowInfos[row];
        _style.addConstraint(leading, spanCells, Direction2.VERTICAL, ri.getLeadingInset());
        _style.addConstraint(spanCells, trailing, Direction2.VERTICAL, ri.getTrailingInset());
      }

    }

    for (int column = 0;column < columnCount;column++) {
      ArrayList<LayoutNode> leading = singletonList(columnBorders[column]);
      ArrayList<LayoutNode> trailing = singletonList(columnBorders[column + 1]);
      ArrayList<LayoutNode> spanCells = new ArrayList<>();
      for (int row = 0;row < getRowCount();row++) {
        GridCell cell = cellGrid[row][column];
        if (!cell.isVacant()) spanCells.add(cell);
      }

      if (!spanCells.isEmpty()) {
        Column ci = columnInfos[column];
        _style.addConstraint(leading, spanCells, Direction2.HORIZONTAL, ci.getLeadingInset());
        _style.addConstraint(spanCells, trailing, Direction2.HORIZONTAL, ci.getTrailingInset());
      }

    }

  }

  private int firstNonEmptyRow() {
    for (int row = 0;row < getRowCount();row++) {
      for (int column = 0;column < columnCount;column++) {
        if (!cellGrid[row][column].isVacant()) return row;
      }

    }

    // Returns rowCount when every cell is vacant. computeRowPositions treats that as an empty
    // grid.
    return getRowCount();
  }

  private int lastNonEmptyRow() {
    for (int row = getRowCount() - 1;row >= 0;row--) {
      for (int column = 0;column < columnCount;column++) {
        if (!cellGrid[row][column].isVacant()) return row;
      }

    }

    // For an empty grid this returns rowCount, like firstNonEmptyRow, so the occupied range is
    // empty.
    return getRowCount();
  }

  private int firstNonEmptyColumn() {
    for (int column = 0;column < columnCount;column++) {
      for (int row = 0;row < getRowCount();row++) {
        if (!cellGrid[row][column].isVacant()) return column;
      }

    }

    return columnCount;
  }

  private int lastNonEmptyColumn() {
    for (int column = columnCount - 1;column >= 0;column--) {
      for (int row = 0;row < getRowCount();row++) {
        if (!cellGrid[row][column].isVacant()) return column;
      }

    }

    return columnCount;
  }

  /**
   * Occupied rows get their extent from the border centres. At the two outer occupied rows, where
   * there is no border on the outer side, the extent comes from the cells' y-ranges widened by the
   * insets. Rows outside the occupied range are then stacked outwards.
   */
  private void computeRowPositions() {
    int fneRow = firstNonEmptyRow();
    int lneRow = lastNonEmptyRow();
    int row = fneRow;
    while (row <= lneRow && row < getRowCount()) {
      NodeOrder ri = rowInfos[row];
      // Start from the widest opposite extremes, so the first non-vacant cell sets both bounds.
      double _rowMin = 1.7976931348623157E308d;
      double _rowMax = -1.7976931348623157E308d;
      // Cell extents matter only at the outer occupied rows. Inner rows take both bounds from
      // borders below.
      if (row == fneRow || row == lneRow) {
        for (int column = 0;column < columnCount;column++) {
          if (cellGrid[row][column].isVacant()) continue;
          Rectangle b = cellGrid[row][column].getPosition();
          _rowMin = Math.min(b.y - ri.getLeadingInset(), _rowMin);
          _rowMax = Math.max(b.y + b.height + ri.getTrailingInset(), _rowMax);
        }

        // the first row grows upwards, all others grow downwards
        if (_rowMax - _rowMin < ri.getMinimumSize()) {
          // When a single row is occupied, it is both first and last and takes this branch.
          // Example: cells spanning y 100..120 with insets 5 and 5 give 95..125, size 30. A
          // minimum of 40 then moves the top to 85.
          if (row == fneRow) _rowMin = _rowMax - ri.getMinimumSize();
          else _rowMax = _rowMin + ri.getMinimumSize();
        }

      }

      // For any row after the first occupied one, the top is the centre of the border above it, at
      // index ri.getIndex(). The bottom is pushed down if needed to reach the minimum size.
      if (row > fneRow) {
        Rectangle upper = rowBorders[ri.getIndex()].getPosition();
        _rowMin = upper.y + upper.height / 2.0d;
        _rowMax = Math.max(_rowMax, _rowMin + ri.getMinimumSize());
      }

      // For any row before the last occupied one, the bottom is the centre of the border below it.
      // The top is pulled up if the row would otherwise be shorter than its minimum.
      if (row < lneRow) {
        Rectangle lower = rowBorders[ri.getIndex() + 1].getPosition();
        _rowMax = lower.y + lower.height / 2.0d;
        _rowMin = Math.min(_rowMin, _rowMax - ri.getMinimumSize());
      }

      ri.setPosition(_rowMin);
      ri.setSize(_rowMax - _rowMin);
      row++;
    }

    // rows outside the occupied range are stacked using their minimum size and insets
    if (fneRow < getRowCount()) {
      double min = rowInfos[fneRow].getPosition();
      // Leading rows are placed upwards from the first occupied row's top. Each takes the larger
      // of its minimum size and its two insets. Example: a top at 50 and a size of 12 put the row
      // above at 38.
      for (int pt_row = fneRow - 1;pt_row >= 0;pt_row--) {
        NodeOrder lri = rowInfos[pt_row];
        double s = Math.max(lri.getMinimumSize(), lri.getLeadingInset() + lri.getTrailingInset());
        min = min - s;
        lri.setPosition(min);
        lri.setSize(s);
      }

    } else {
      // With no occupied cell, all rows are stacked from 0. Example: sizes 10, 10 and 15 give
      // positions 0, 10 and 20.
      double pos = 0.0d;
      for (int up = 0;up < getRowCount();up++) {
        NodeOrder ri = rowInfos[up];
        double s = Math.max(ri.getMinimumSize(), ri.getLeadingInset() + ri.getTrailingInset());
        ri.setPosition(pos);
        ri.setSize(s);
        pos = pos + s;
      }

      return;
    }

    if (lneRow < getRowCount()) {
      // Trailing rows continue downwards from the bottom of the last occupied row.
      double max = rowInfos[lneRow].getPosition() + rowInfos[lneRow].getSize();
      for (int down = lneRow + 1;down < getRowCount();down++) {
        NodeOrder ri = rowInfos[down];
        double s = Math.max(ri.getMinimumSize(), ri.getLeadingInset() + ri.getTrailingInset());
        ri.setPosition(max);
        ri.setSize(s);
        max = max + s;
      }

    }

  }

  /**
   * Same scheme as computeRowPositions, applied to x, widths and column borders.
   */
  private void computeColumnPositions() {
    int fneColumn = firstNonEmptyColumn();
    int lneColumn = lastNonEmptyColumn();
    int column = fneColumn;
    while (column <= lneColumn && column < columnCount) {
      Column ci = columnInfos[column];
      double _columnMin = 1.7976931348623157E308d;
      double _columnMax = -1.7976931348623157E308d;
      if (column == fneColumn || column == lneColumn) {
        for (int row = 0;row < getRowCount();row++) {
          if (cellGrid[row][column].isVacant()) continue;
          Rectangle b = cellGrid[row][column].getPosition();
          _columnMin = Math.min(b.x - ci.getLeadingInset(), _columnMin);
          _columnMax = Math.max(b.x + b.width + ci.getTrailingInset(), _columnMax);
        }

        // the first column grows to the left, all others grow to the right
        if (_columnMax - _columnMin < ci.getMinimumSize()) {
          if (column == fneColumn) _columnMin = _columnMax - ci.getMinimumSize();
          else _columnMax = _columnMin + ci.getMinimumSize();
        }

      }

      if (column > fneColumn) {
        Rectangle left = columnBorders[ci.getIndex()].getPosition();
        _columnMin = left.x + left.width / 2.0d;
        _columnMax = Math.max(_columnMax, _columnMin + ci.getMinimumSize());
      }

      if (column < lneColumn) {
        Rectangle right = columnBorders[ci.getIndex() + 1].getPosition();
        _columnMax = right.x + right.width / 2.0d;
        _columnMin = Math.min(_columnMin, _columnMax - ci.getMinimumSize());
      }

      ci.setPosition(_columnMin);
      ci.setSize(_columnMax - _columnMin);
      column++;
    }

    // columns outside the occupied range are stacked using their minimum size and insets
    if (fneColumn < columnCount) {
      double pos = columnInfos[fneColumn].getPosition();
      for (int pt_col = fneColumn - 1;pt_col >= 0;pt_col--) {
        Column cai = columnInfos[pt_col];
        double s = Math.max(cai.getMinimumSize(), cai.getLeadingInset() + cai.getTrailingInset());
        pos = pos - s;
        cai.setPosition(pos);
        cai.setSize(s);
      }

    } else {
      double pos = 0.0d;
      for (int pt_col = 0;pt_col < columnCount;pt_col++) {
        Column cai = columnInfos[pt_col];
        double s = Math.max(cai.getMinimumSize(), cai.getLeadingInset() + cai.getTrailingInset());
        cai.setPosition(pos);
        cai.setSize(s);
        pos = pos + s;
      }

      return;
    }

    if (lneColumn < columnCount) {
      double max = columnInfos[lneColumn].getPosition() + columnInfos[lneColumn].getSize();
      for (int pt_col = lneColumn + 1;pt_col < columnCount;pt_col++) {
        Column cai = columnInfos[pt_col];
        double s = Math.max(cai.getMinimumSize(), cai.getLeadingInset() + cai.getTrailingInset());
        cai.setPosition(max);
        cai.setSize(s);
        max = max + s;
      }

    }

  }

  /**
   * Needs borders and cells positioned by a previous layout. Rows are computed before columns, and
   * the two are independent.
   */
  final void computePositions() {
    computeRowPositions();
    computeColumnPositions();
  }

}
