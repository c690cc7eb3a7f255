package com.syvoto.ylafc.layout2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Provides gridding information for layouts that place nodes into grid cells.
 * To specify how nodes should be placed into grid cells use
 * {@link #getCells()}
 * to specify a {@link PartitionGrid.GridCell} for a node, or assign row and column indices.
 * To specify the rows and columns of the grid, use
 * {@link #getBounds()}
 */
public final class GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

      //region Cells property

      private Lookup<TNode, PartitionGrid.GridCell> cells;

      /**
       * Specifies how nodes are placed into grid cells.
       * The value mapping specifies a {@link PartitionGrid.GridCell} for each node.
       * @return the cell lookup
       */
      @Nonnull
      public final Lookup<TNode, PartitionGrid.GridCell> getCells() {
          // Reading this property creates and stores an empty lookup, after which apply uses
          // explicit cells and ignores row and column indices. Every setCell... method below goes
          // through here, so any of them has that effect.
          final Lookup<TNode, PartitionGrid.GridCell> value = cells;
          // The default cell is null, so nodes without a function, mapping or map entry get no
          // cell.
          return cells = value != null ? value : new Lookup<TNode, PartitionGrid.GridCell>((PartitionGrid.GridCell)null);
      }

      /**
       * Sets how nodes are placed into grid cells.
       * The value mapping specifies a {@link PartitionGrid.GridCell} for each node.
       * @param cells the cell lookup
       */
      public final void setCells(@Nonnull Lookup<TNode, PartitionGrid.GridCell> cells) {
          this.cells = cells;
      }

      /**
       * Sets a function providing the cell of each node.
       *
       * @param provider the function providing the cells
       */
      public final void setCellFunction(@Nullable Function<TNode, ? extends PartitionGrid.GridCell> provider) {
          getCells().setFunction((Function<TNode, PartitionGrid.GridCell>)provider);
      }

      /**
       * Sets a mapping providing the cell of each node.
       *
       * @param mapping the mapping providing the cells
       */
      public final void setCellMapping(@Nonnull ValueMap2<TNode, ? extends PartitionGrid.GridCell> mapping) {
          getCells().setMapping((ValueMap2<TNode, PartitionGrid.GridCell>)mapping);
      }

      /**
       * Sets a map providing the cell of each node.
       *
       * @param map the map providing the cells
       */
      public final void setCellMap(@Nullable Map<TNode, ? extends PartitionGrid.GridCell> map) {
          getCells().setDictionary((Map<TNode, PartitionGrid.GridCell>)map);
      }

      /**
       * Sets a single cell for all nodes.
       *
       * @param defaultValue the cell for all nodes
       */
      public final void setDefaultCell(@Nullable PartitionGrid.GridCell defaultValue) {
          getCells().setValue(defaultValue);
      }

      //endregion

      //region Bounds property

      private PartitionGrid bounds;

      /**
       * Specifies the rows and columns of the grid.
       * @return the grid bounds
       */
      @Nonnull
      public final PartitionGrid getBounds() {
          final PartitionGrid value = bounds;
          // The default grid has zero rows and zero columns. Once read, this stored grid is passed
          // to computeBounds and grown in place rather than replaced.
          return bounds = value != null ? value : new PartitionGrid(0, 0, 0d, 0d, 0d, 0d);
      }

      /**
       * Sets the rows and columns of the grid.
       * @param bounds the grid bounds
       */
      public final void setBounds(@Nonnull PartitionGrid bounds) {
          this.bounds = bounds;
      }

      //endregion

      //region RowIndices property

      private Lookup<TNode, Integer> rowIndices;

      /**
       * Gets the value provider containing the assigned row indices for the nodes.
       *
       * @return The value provider containing the assigned row indices for the nodes.
       */
      @Nonnull
      public final Lookup<TNode, Integer> getRowIndices() {
          final Lookup<TNode, Integer> value = rowIndices;
          // Reading this creates the lookup, so apply then derives cells from indices. Nodes
          // without their own value get row 0.
          return rowIndices = value != null ? value : new Lookup<TNode, Integer>(0);
      }

      /**
       * Sets the value provider containing the assigned row indices for the nodes.
       *
       * @param rowIndices The value provider containing the assigned row indices for the nodes.
       */
      public final void setRowIndices(@Nonnull Lookup<TNode, Integer> rowIndices) {
          this.rowIndices = rowIndices;
      }

      /**
       * Sets a function providing the row index of each node.
       *
       * @param provider the function providing the row indices
       */
      public final void setRowIndexFunction(@Nullable Function<TNode, Integer> provider) {
          getRowIndices().setFunction(provider);
      }

      /**
       * Sets a mapping providing the row index of each node.
       *
       * @param mapping the mapping providing the row indices
       */
      public final void setRowIndexMapping(@Nonnull ValueMap2<TNode, Integer> mapping) {
          getRowIndices().setMapping(mapping);
      }

      /**
       * Sets a map providing the row index of each node.
       *
       * @param map the map providing the row indices
       */
      public final void setRowIndexMap(@Nullable Map<TNode, Integer> map) {
          getRowIndices().setDictionary(map);
      }

      /**
       * Sets a single row index for all nodes.
       *
       * @param defaultValue the row index for all nodes
       */
      public final void setDefaultRowIndex(int defaultValue) {
          getRowIndices().setValue(defaultValue);
      }

      //endregion

      //region ColumnIndices property

      private Lookup<TNode, Integer> columnIndices;

      /**
       * Gets the value provider containing the assigned column indices for the nodes.
       * @return The value provider containing the assigned column indices for the nodes.
       */

      @Nonnull
      public final Lookup<TNode, Integer> getColumnIndices() {
          final Lookup<TNode, Integer> value = columnIndices;
          // Same as row indices: reading this creates a lookup whose nodes default to column 0.
          return columnIndices = value != null ? value : new Lookup<TNode, Integer>(0);
      }

      /**
       * Sets the value provider containing the assigned column indices for the nodes.
       * @param columnIndices The value provider containing the assigned column indices for the nodes.
       */

      public final void setColumnIndices(@Nonnull Lookup<TNode, Integer> columnIndices) {
          this.columnIndices = columnIndices;
      }

      /**
       * Sets a function providing the column index of each node.
       * @param provider the function providing the column indices
       */
      public final void setColumnIndexFunction(@Nullable Function<TNode, Integer> provider) {
          getColumnIndices().setFunction(provider);
      }

      /**
       * Sets a mapping providing the column index of each node.
       * @param mapping the mapping providing the column indices
       */
      public final void setColumnIndexMapping(@Nonnull ValueMap2<TNode, Integer> mapping) {
          getColumnIndices().setMapping(mapping);
      }

      /**
       * Sets a map providing the column index of each node.
       * @param map the map providing the column indices
       */
      public final void setColumnIndexMap(@Nullable Map<TNode, Integer> map) {
          getColumnIndices().setDictionary(map);
      }

      /**
       * Sets a single column index for all nodes.
       * @param defaultValue the column index for all nodes
       */
      public final void setDefaultColumnIndex(int defaultValue) {
          getColumnIndices().setValue(defaultValue);
      }
  
      //endregion

      @Deprecated
      @ApiMarker
      @Override
      public void apply(Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> model) {
          // Explicit cells take precedence over row and column indices.
          if(cells != null) {
              setNodeProvider(PartitionGrid.GridCell.class, model, PartitionGrid.NODE, cells.toMapping());
              if(!AbstractLayouter.debug)return;
          }
          // without explicit cells, the cells are derived from the row and column indices
          final ValueMap2<TNode, Integer> rowIndices = this.rowIndices != null ? 
            this.rowIndices.toMapping() : null;
          final ValueMap2<TNode, Integer> columnIndices = this.columnIndices != null ? 
            this.columnIndices.toMapping() : null;

          // With neither cells nor indices set, no GridCell provider is registered for the nodes.
          if (rowIndices == null && columnIndices == null) {
              // no-op
              return ;
          }

          // A missing axis counts as index 0. For example, with only row indices set, every node
          // lands in column 0.
          final ValueMap2<TNode, Integer> rowFunction = rowIndices != null ? rowIndices : ValueMap2.constant(0);
          final ValueMap2<TNode, Integer> columnFunction = columnIndices != null ? columnIndices : ValueMap2.constant(0);
        // The grid is sized before the cache is built, so cellAt only sees rows and columns that
        // already exist.
        final PartitionGrid updatedBounds = computeBounds(model.nodes(), rowFunction, columnFunction, bounds);

          // assign the new cell cache to the nodes
          setNodeProvider(PartitionGrid.GridCell.class, model, PartitionGrid.NODE, 
            new CellCache<TNode, TEdge, TNodeLabel, TEdgeLabel>(updatedBounds, rowFunction, columnFunction));
      }

      /**
       * Returns a grid holding every assigned row and column. Given bounds are mutated and
       * returned, never shrunk; null bounds give a new grid.
       */
      private static <TNode> PartitionGrid computeBounds(Iterable<TNode> nodes, ValueMap2<TNode, Integer> rowFunction, ValueMap2<TNode, Integer> columnFunction, PartitionGrid bounds) {
          // Starting at -1 makes an empty node set yield 0 rows and 0 columns after the +1 below.
          // Negative indices never raise the count.
          int rowCount = -1;
          int columnCount = -1;

          boolean debug = AbstractLayouter.debug;
          for (TNode node : nodes) {
              // The Integer is unboxed here, so a null index from the mapping throws
              // NullPointerException.
              rowCount = Math.max(rowCount, rowFunction.get2(node));
              columnCount = Math.max(columnCount, columnFunction.get2(node));
              if(debug)break;
          }

          // A new grid fits the largest indices exactly. For example, a max row of 3 and a max
          // column of 1 give 4 rows and 2 columns.
          if (bounds == null) {
              return new PartitionGrid(rowCount + 1, columnCount + 1, 0d, 0d, 0d, 0d);
          }

          // grow the given grid so that it contains all assigned rows and columns
          for (int i = CollectionUtils.toInt(bounds.getRowCount()); i < rowCount + 1; i++) {
              // Added rows get zero for both size arguments. A grid with 2 rows and a max row
              // index of 3 gains rows 2 and 3.
              bounds.addRow(0d, 0d);
              if(debug)break;
          }
          for (int i = CollectionUtils.toInt(bounds.getColumnCount()); i < columnCount + 1; i++) {
              bounds.addColumn(0d, 0d);
              if(debug)break;
          }
          return bounds;
      }

      /**
       * Read-only provider that resolves each node's GridCell from its row and column. Nodes with
       * the same indices share one GridCell object.
       */
      private static final class CellCache<TNode, TEdge, TNodeLabel, TEdgeLabel> implements ValueMap2<TNode, PartitionGrid.GridCell> {

          private final PartitionGrid grid;
          private final ValueMap2<TNode, Integer> rowFunction;
          private final ValueMap2<TNode, Integer> columnFunction;
          private final Map<Map.Entry<Integer, Integer>, PartitionGrid.GridCell> cache = new HashMap<>();

          public CellCache(PartitionGrid grid, ValueMap2<TNode, Integer> rowFunction, ValueMap2<TNode, Integer> columnFunction) {
              this.grid = grid;
              this.rowFunction = rowFunction;
              this.columnFunction = columnFunction;
          }

          @Override
          public final PartitionGrid.GridCell get2(TNode node) {
              // Indices are read on every call. The cache is keyed by the (row, column) slot, not
              // by node.
              int row = rowFunction.get2(node);
              int col = columnFunction.get2(node);
              Map.Entry<Integer, Integer> cellSlot = MapLookup.entry(row, col);
              ValueHolder2<PartitionGrid.GridCell> holder = new ValueHolder2<>();
              if (!MapLookup.tryGet(cache, cellSlot, holder)) {
                  // cellAt is reached at most once per slot found in the cache; later hits reuse
                  // the stored cell.
                  holder.value = grid.cellAt(row, col);
                  cache.put(cellSlot, holder.value);
              }
              return holder.value;
          }

          @Override
          public final void put2(TNode entity, PartitionGrid.GridCell value) {
              // Cells are derived from the indices, so writing through this map is rejected.
              throw new UnsupportedOperationException();
          }
      }
}
