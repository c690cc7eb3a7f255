package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.DataRegistry;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grid of rows ({@link NodeOrder}) and columns ({@link Column}) that nodes are assigned to through
 * {@link GridCell}s stored under {@link #GRID_KEY}. Rows and columns carry a position, a size, a
 * minimum size and insets at both ends; the partition layout computes positions and sizes.
 */
public class PartitionGrid {

  /** Key of the node-to-cell map, under each name its callers use. */
  public static final NamedKey<GridCell> GRID_KEY = LayoutDataKeys.layoutGridCellDescriptor;
  public static final NamedKey<GridCell> GRID_CELL_KEY = GRID_KEY;
  public static final NamedKey<GridCell> GRID_CELLS = GRID_KEY;
  public static final NamedKey<GridCell> GRID_CELLS_KEY = GRID_KEY;
  public static final NamedKey<GridCell> CELL_KEY = GRID_KEY;
  public static final NamedKey<GridCell> NODE = GRID_KEY;

  private final NodeList<NodeOrder> rows = new NodeList<>();
  private final NodeList<Column> columns = new NodeList<>();
  private final List<NodeOrder> rowIndex = new ArrayList<>();
  private final List<Column> columnIndex = new ArrayList<>();
  private OrientedLayouter orientationLayouter;
  private final double rowInsets;
  private final double columnInsets;

  /**
   * A grid with the given numbers of rows and columns. Each row gets the row insets at top and
   * bottom and the minimum row height, each column the column insets at left and right and the
   * minimum column width.
   */
  public PartitionGrid(int rowCount, int columnCount, double rowInsets, double columnInsets, double minimumRowHeight,
      double minimumColumnWidth) {
    this.rowInsets = rowInsets;
    this.columnInsets = columnInsets;
    for (int i = 0; i < rowCount; i++) {
      addRow(minimumRowHeight, minimumRowHeight);
    }
    for (int i = 0; i < columnCount; i++) {
      addColumn(minimumColumnWidth, minimumColumnWidth);
    }
  }

  /** Appends a row of the given height and minimum height. */
  @Nonnull
  public NodeOrder addRow(double height, double minimumHeight) {
    NodeOrder row = new NodeOrder(this, rowIndex.size());
    row.setMinimumHeight(minimumHeight);
    row.setHeight(Math.max(height, minimumHeight));
    row.setTopInset(rowInsets);
    row.setBottomInset(rowInsets);
    rowIndex.add(row);
    rows.add(row);
    return row;
  }

  /** Appends a column of the given width and minimum width. */
  @Nonnull
  public Column addColumn(double width, double minimumWidth) {
    Column column = new Column(this, columnIndex.size());
    column.setMinimumWidth(minimumWidth);
    column.setWidth(Math.max(width, minimumWidth));
    column.setLeftInset(columnInsets);
    column.setRightInset(columnInsets);
    columnIndex.add(column);
    columns.add(column);
    return column;
  }

  /** The rows; sorting this list does not change their indices. */
  @Nonnull
  public NodeList<NodeOrder> getNodeOrders() {
    return rows;
  }

  @Nonnull
  public NodeList<NodeOrder> getRows() {
    return getNodeOrders();
  }

  @Nonnull
  public NodeList<NodeOrder> rows() {
    return getNodeOrders();
  }

  /**
   * Registers the orientation stage that runs the layout of the grid's graph; the rows and columns
   * are then read in the stage's frame until it detaches.
   */
  public void attach(@Nonnull OrientedLayouter layouter) {
    this.orientationLayouter = layouter;
  }

  /** Ends the registration of the orientation stage, if it is the registered one. */
  public void detach(@Nonnull OrientedLayouter layouter) {
    if (this.orientationLayouter == layouter) {
      this.orientationLayouter = null;
    }
  }

  /** The orientation stage that is running the layout of the grid's graph, if any. */
  @Nullable
  public OrientedLayouter getOrientationLayouter() {
    return orientationLayouter;
  }

  @Nonnull
  public NodeList<NodeOrder> getOrders() {
    return getNodeOrders();
  }

  @Nonnull
  public NodeList<Column> getColumns() {
    return columns;
  }

  /** Same as {@link #getColumns()}: the layers of the grid are its columns. */
  @Nonnull
  public NodeList<Column> getLayers() {
    return getColumns();
  }

  @Nonnull
  public NodeList<Column> columns() {
    return getColumns();
  }

  /** The row with the given index. */
  @Nonnull
  public NodeOrder getNodeOrder(int index) {
    return rowIndex.get(index);
  }

  @Nonnull
  public NodeOrder getRow(int index) {
    return getNodeOrder(index);
  }

  /** The number of columns. */
  public int size() {
    return getColumns().size();
  }

  /** Same as {@link #getColumn(int)}. */
  @Nonnull
  public Column column(int index) {
    return getColumn(index);
  }

  /** The column with the given index. */
  @Nonnull
  public Column getColumn(int index) {
    return columnIndex.get(index);
  }

  public int getRowCount() {
    return rowIndex.size();
  }

  public int getColumnCount() {
    return columnIndex.size();
  }

  public int getNodeOrderCount() {
    return getRowCount();
  }

  /** The cell of this grid at the given row and column. */
  @Nonnull
  public GridCell getCell(@Nonnull NodeOrder row, @Nonnull Column column) {
    return new GridCell(row, column, this);
  }

  /** The cell at the given row and column index. */
  @Nonnull
  public GridCell cellAt(int row, int column) {
    return new GridCell(getNodeOrder(row), getColumn(column), this);
  }

  @Nonnull
  public GridCell cell(int row, int column) {
    return cellAt(row, column);
  }

  /**
   * Whether the grid can be used for the graph: it has rows and columns, the graph holds a cell
   * map, and no node's cell belongs to another grid.
   */
  public static boolean isValid(@Nonnull Graph graph, @Nullable PartitionGrid grid) {
    if (grid == null || grid.getRowCount() == 0 || grid.getColumnCount() == 0) {
      return false;
    }
    Cache<Node, GridCell> cells = graph.getDataRegistry().get(GRID_KEY);
    if (cells == null) {
      return false;
    }
    for (Node node : graph.getNodes()) {
      GridCell cell = cells.get2(node);
      if (cell != null && cell.getGrid() != null && cell.getGrid() != grid) {
        return false;
      }
    }
    return true;
  }

  /**
   * Saves the cell map registered for the graph for a stage that swaps it for copies while it lays
   * out the partitions: the returned action registers the saved map again (or removes the entry if
   * there was none).
   */
  @Nonnull
  public static RunnableAction segmentsOf(@Nonnull Graph graph) {
    final DataRegistry registry = graph.getDataRegistry();
    final Cache<Node, GridCell> cells = registry.get(GRID_KEY);
    return RunnableAction.of(() -> {
      if (cells != null) {
        registry.setMap(GridCell.class, GRID_KEY, cells);
      } else {
        registry.remove(GRID_KEY);
      }
    });
  }

  /** What rows and columns have in common. */
  private abstract static class Stripe<T extends Stripe<T>> implements Comparable<T> {
    private final PartitionGrid grid;
    private int index;
    private double position;
    private double size;
    private double minimumSize;
    private double leadingInset;
    private double trailingInset;
    private Object tag;
    private Object data;

    Stripe(PartitionGrid grid, int index) {
      this.grid = grid;
      this.index = index;
    }

    @Nonnull
    public PartitionGrid getGrid() {
      return grid;
    }

    /** The index in the grid, counted from 0. */
    public int getIndex() {
      return index;
    }

    /** Renumbers the stripe, e.g. when only the stripes in use are counted. */
    public void setIndex(int index) {
      this.index = index;
    }

    /** The coordinate of the leading border. */
    public double getPosition() {
      return position;
    }

    public void setPosition(double position) {
      this.position = position;
    }

    /** The size including the insets. */
    public double getSize() {
      return size;
    }

    public void setSize(double size) {
      this.size = size;
    }

    public double getMinimumSize() {
      return minimumSize;
    }

    public void setMinimumSize(double minimumSize) {
      this.minimumSize = minimumSize;
    }

    public double getLeadingInset() {
      return leadingInset;
    }

    public void setLeadingInset(double inset) {
      this.leadingInset = inset;
    }

    public double getTrailingInset() {
      return trailingInset;
    }

    public void setTrailingInset(double inset) {
      this.trailingInset = inset;
    }

    @Nullable
    public Object getTag() {
      return tag;
    }

    public void setTag(@Nullable Object tag) {
      this.tag = tag;
    }

    @Nullable
    public Object getData() {
      return data;
    }

    public void setData(@Nullable Object data) {
      this.data = data;
    }

    @Override
    public int compareTo(T other) {
      return Integer.compare(index, other.getIndex());
    }
  }

  /** A column: its size is the width, its insets are left and right. */
  public static final class Column extends Stripe<Column> {
    Column(PartitionGrid grid, int index) {
      super(grid, index);
    }

    public double getWidth() {
      return getSize();
    }

    /** The left border of the column. */
    public double getX() {
      return getPosition();
    }

    /** Same as {@link #getX()}. */
    public double getStart() {
      return getX();
    }

    public void setX(double x) {
      setPosition(x);
    }

    public void setWidth(double width) {
      setSize(width);
    }

    public double getMinimumWidth() {
      return getMinimumSize();
    }

    public void setMinimumWidth(double minimumWidth) {
      setMinimumSize(minimumWidth);
    }

    public double getLeftInset() {
      return getLeadingInset();
    }

    public void setLeftInset(double inset) {
      setLeadingInset(inset);
    }

    public double getRightInset() {
      return getTrailingInset();
    }

    public void setRightInset(double inset) {
      setTrailingInset(inset);
    }

    /** The entry of this column for the given row. */
    @Nonnull
    public Entry entryFor(@Nonnull NodeOrder row) {
      return new Entry(this, row);
    }

    @Override
    public String toString() {
      return "Column " + getIndex();
    }

    /**
     * A column within one row: the horizontal range that the column leaves for its content
     * between its left and its right inset. Where the insets take more than the width, the left
     * end lies right of the right end.
     */
    public static final class Entry {
      private final Column column;
      private final NodeOrder row;

      Entry(@Nonnull Column column, @Nonnull NodeOrder row) {
        this.column = column;
        this.row = row;
      }

      @Nonnull
      public Column getColumn() {
        return column;
      }

      @Nonnull
      public NodeOrder getRow() {
        return row;
      }

      /** The left end: the column's left border plus its left inset. */
      public double getLeft() {
        return column.getX() + column.getLeftInset();
      }

      /** The right end: the column's right border minus its right inset. */
      public double getRight() {
        return column.getX() + column.getWidth() - column.getRightInset();
      }
    }
  }

  /** A row: its size is the height, its insets are top and bottom. */
  public static final class NodeOrder extends Stripe<NodeOrder> {
    NodeOrder(PartitionGrid grid, int index) {
      super(grid, index);
    }

    public double getHeight() {
      return getSize();
    }

    /** The top border of the row. */
    public double getY() {
      return getPosition();
    }

    public void setY(double y) {
      setPosition(y);
    }

    public void setHeight(double height) {
      setSize(height);
    }

    public double getMinimumHeight() {
      return getMinimumSize();
    }

    public void setMinimumHeight(double minimumHeight) {
      setMinimumSize(minimumHeight);
    }

    public double getTopInset() {
      return getLeadingInset();
    }

    public void setTopInset(double inset) {
      setLeadingInset(inset);
    }

    public double getBottomInset() {
      return getTrailingInset();
    }

    public void setBottomInset(double inset) {
      setTrailingInset(inset);
    }

    @Override
    public String toString() {
      return "Row " + getIndex();
    }
  }

  /** One row and column pair of a cell. */
  public static final class GridEntry {
    private final NodeOrder row;
    private final Column column;

    GridEntry(@Nonnull NodeOrder row, @Nonnull Column column) {
      this.row = row;
      this.column = column;
    }

    @Nonnull
    public NodeOrder getNodeOrder() {
      return row;
    }

    @Nonnull
    public NodeOrder getRow() {
      return row;
    }

    @Nonnull
    /** The rank of the entry in the order of the rows: the index of its row. */
    public int getRank() {
      return getNodeOrder().getIndex();
    }

    public Column getColumn() {
      return column;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof GridEntry && ((GridEntry) o).row == row && ((GridEntry) o).column == column;
    }

    @Override
    public int hashCode() {
      return 31 * System.identityHashCode(row) + System.identityHashCode(column);
    }
  }

  /**
   * The place of a node in the grid: one row and column pair, or, for a spanning cell, every
   * pair of the given rows and columns.
   */
  public static final class GridCell {
    private final PartitionGrid grid;
    private final List<GridEntry> entries;
    private final Set<GridEntry> entrySet;

    public GridCell(@Nonnull NodeOrder row, @Nonnull Column column, @Nullable PartitionGrid grid) {
      this.grid = grid;
      this.entries = Collections.singletonList(new GridEntry(row, column));
      this.entrySet = new LinkedHashSet<>(entries);
    }

    /** A cell over every combination of the given rows and columns. */
    public GridCell(@Nonnull Iterable<?> rows, @Nonnull Iterable<?> columns, @Nullable PartitionGrid grid) {
      this.grid = grid;
      LinkedHashSet<NodeOrder> rowSet = new LinkedHashSet<>();
      for (Object r : rows) {
        rowSet.add((NodeOrder) r);
      }
      LinkedHashSet<Column> columnSet = new LinkedHashSet<>();
      for (Object c : columns) {
        columnSet.add((Column) c);
      }
      LinkedHashSet<GridEntry> set = new LinkedHashSet<>();
      for (NodeOrder r : rowSet) {
        for (Column c : columnSet) {
          set.add(new GridEntry(r, c));
        }
      }
      this.entrySet = set;
      this.entries = Collections.unmodifiableList(new ArrayList<>(set));
    }

    @Nullable
    public PartitionGrid getGrid() {
      return grid;
    }

    @Nullable
    public PartitionGrid getGroup() {
      return getGrid();
    }

    /** Same as {@link #getGrid()}. */
    @Nullable
    public PartitionGrid getComparator() {
      return getGrid();
    }

    @Nonnull
    public List<GridEntry> getEntries() {
      return entries;
    }

    /** Whether the cell names no row and column at all. */
    public boolean isEmpty() {
      return entries.isEmpty();
    }

    /** Same as {@link #isEmpty()}: the cell puts the node in no row and column. */
    public boolean isDefault() {
      return isEmpty();
    }

    /**
     * Whether the cell leaves the node's place in the grid open: it names no row and column pair,
     * so the node may lie in any column.
     */
    public boolean isFixed() {
      return isEmpty();
    }

    /** Whether the cell was made without a grid, i.e. derived from rows and columns alone. */
    public boolean isDerived() {
      return grid == null;
    }

    /** Whether the cell covers more than one row and column pair. */
    public boolean isSpanning() {
      return entries.size() > 1;
    }

    /** The row of the first pair. */
    @Nullable
    public NodeOrder getNodeOrder() {
      return isEmpty() ? null : entries.get(0).getNodeOrder();
    }

    @Nullable
    public NodeOrder getRow() {
      return getNodeOrder();
    }

    @Nullable
    public NodeOrder row() {
      return getNodeOrder();
    }

    /** The column of the first pair. */
    @Nullable
    public Column getColumn() {
      return isEmpty() ? null : entries.get(0).getColumn();
    }

    @Nullable
    public Column column() {
      return getColumn();
    }

    /** The first pair. */
    @Nullable
    public GridEntry getLocation() {
      return isEmpty() ? null : entries.get(0);
    }

    public boolean equals(@Nullable GridCell other) {
      return other != null && entrySet.equals(other.entrySet);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof GridCell && equals((GridCell) o);
    }

    @Override
    public int hashCode() {
      return entrySet.hashCode();
    }
  }
}
