/*
 * Turns the rows and columns of a partition grid into temporary graph nodes so that layout can
 * move them, then writes the new positions back into the grid. The constructor activates the
 * manager only when the grid has at least one row and one column; otherwise the table stays null
 * and most methods return at once. createNodes must run first. It builds one separator node per
 * row boundary and per column boundary, plus gap nodes that hold each cell's minimum size.
 * applyRows and applyCols hide these nodes through the editor, and reset shows them again.
 * updateLayout reads the node positions back into the grid, removes every temporary node and
 * clears the table.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nullable;

final class TableLayoutManager {
   private final Graph graph;
   private PartitionGrid table;
   private GraphEditor sizer;
   /**
    * Column separator nodes, one more than the number of columns; slot i lies at the left edge of
    * column i.
    */
   private Node[] colNodes;
   private boolean colsApplied;
   private Node[] rowNodes;
   private boolean rowsApplied;
   /**
    * One gap node per column, placed between consecutive column separators.
    */
   private Node[] colGaps;
   private Node[] rowGaps;
   /**
    * Holds every node that createNode makes, so containsNode can tell the temporary nodes apart
    * from the graph's own nodes.
    */
   private HashSet<Node> members;

   TableLayoutManager(Graph graph, PartitionGrid table) {
      this.graph = graph;
      // An empty or missing grid leaves table, sizer and members null, which every null check
      // below relies on.
      if (table != null && table.getRows().size() > 0 && table.getColumns().size() > 0) {
         this.table = table;
         this.sizer = new GraphEditor(graph);
         this.members = new HashSet<Node>();
      }
   }

   final PartitionGrid getTable() {
      return this.table;
   }

   final boolean containsNode(Node node) {
      // Returns false when the manager is inactive, because members is then null.
      return this.members != null && this.members.contains(node);
   }

   final boolean isColsApplied() {
      return this.colsApplied;
   }

   final boolean isRowsApplied() {
      return this.rowsApplied;
   }

   final void applyCols() {
      boolean debug = Flags.debug;
      // The flag keeps a second call from hiding the same nodes again until reset clears it.
      if (this.table != null && !this.colsApplied) {
         int i = 0;

         while(true) {
            if (i < this.colNodes.length) {
               // Hides the column separators first, then the column gaps in the second loop.
               this.sizer.hide(this.colNodes[i]);
               ++i;
               if (debug) {
                  break;
               }

               continue;
            }

            i = 0;
            break;
         }

         while(i < this.colGaps.length) {
            this.sizer.hide(this.colGaps[i]);
            ++i;
            if (debug) {
               return;
            }

            if (debug) {
               break;
            }
         }

         this.colsApplied = true;
      }

   }

   final void reset() {
      if (this.table != null) {
         // Unhides everything the editor has hidden and clears both flags, so the apply methods
         // will hide the nodes again on their next call.
         this.sizer.unhideAll();
         this.colsApplied = false;
         this.rowsApplied = false;
      }

   }

   final void applyRows() {
      boolean debug = Flags.debug;
      if (this.table != null && !this.rowsApplied) {
         int i = 0;

         while(true) {
            if (i < this.rowNodes.length) {
               this.sizer.hide(this.rowNodes[i]);
               ++i;
               if (debug) {
                  break;
               }

               continue;
            }

            i = 0;
            break;
         }

         while(i < this.rowGaps.length) {
            this.sizer.hide(this.rowGaps[i]);
            ++i;
            if (debug) {
               return;
            }

            if (debug) {
               break;
            }
         }

         this.rowsApplied = true;
      }

   }

   final void applyAll() {
      // Rows are hidden before columns.
      this.applyRows();
      this.applyCols();
   }

   @Nullable
   private Rectangle computeBounds() {
      boolean debug = Flags.debug;
      if (this.table == null) {
         return null;
      } else {
         double minY = Double.MAX_VALUE;
         // This value is negative Double.MAX_VALUE, so the first row always raises maxY.
         double maxY = -1.7976931348623157E308D;
         Iterator rowIterator = this.table.getRows().iterator();

         while(rowIterator.hasNext()) {
            PartitionGrid.NodeOrder row = (PartitionGrid.NodeOrder)rowIterator.next();
            minY = Math.min(minY, row.getY());
            maxY = Math.max(maxY, row.getY() + row.getHeight());
            if (debug) {
               break;
            }
         }

         double minX = Double.MAX_VALUE;
         double maxX = -1.7976931348623157E308D;
         Iterator columnIterator = this.table.getColumns().iterator();

         while(columnIterator.hasNext()) {
            PartitionGrid.Column column = (PartitionGrid.Column)columnIterator.next();
            minX = Math.min(minX, column.getX());
            maxX = Math.max(maxX, column.getX() + column.getWidth());
            if (debug) {
               break;
            }
         }

         return new Rectangle(minX, minY, maxX - minX, maxY - minY);
      }
   }

   // Creates one separator node before each row and column and one after the last.
   final void createNodes() {
      boolean debug = Flags.debug;
      Rectangle bounds = this.computeBounds();

      if (bounds != null) {
         NodeList rows = this.table.getRows();
         this.rowNodes = new Node[rows.size() + 1];
         int i = 0;
         PartitionGrid.NodeOrder prev = null;
         Iterator rowIterator = rows.iterator();

         while(rowIterator.hasNext()) {
            PartitionGrid.NodeOrder row = (PartitionGrid.NodeOrder)rowIterator.next();
            // A separator covers the previous row's bottom inset plus this row's top inset; with a
            // previous bottom inset of 4, a top inset of 6 and a row y of 100, the node sits at y
            // 96 with height 10.
            double height = row.getTopInset();
            double y = row.getY();
            if (debug) {
               break;
            }

            if (prev != null) {
               height += prev.getBottomInset();
               y -= prev.getBottomInset();
            }

            this.rowNodes[i] = this.createNode(bounds.x, y, bounds.width, height);
            prev = row;
            ++i;
         }

         // prev cannot be null here because the constructor accepted only grids with at least one
         // row.
         double height = prev.getBottomInset();
         // The final separator covers the last row's bottom inset and ends at the bottom of the
         // grid bounds.
         double y = bounds.y + bounds.height - prev.getBottomInset();
         this.rowNodes[i] = this.createNode(bounds.x, y, bounds.width, height);
         NodeList cols = this.table.getColumns();
         this.colNodes = new Node[cols.size() + 1];
         i = 0;
         PartitionGrid.Column prevColumn = null;
         Iterator columnIterator = cols.iterator();

         while(columnIterator.hasNext()) {
            PartitionGrid.Column column = (PartitionGrid.Column)columnIterator.next();
            // The column separators follow the same scheme horizontally, joining the previous
            // column's right inset and this column's left inset.
            double width = column.getLeftInset();
            double x = column.getX();
            if (debug) {
               break;
            }

            if (prevColumn != null) {
               width += prevColumn.getRightInset();
               x -= prevColumn.getRightInset();
            }

            this.colNodes[i] = this.createNode(x, bounds.y, width, bounds.height);
            prevColumn = column;
            ++i;
         }

         double width = prevColumn.getRightInset();
         double x = bounds.x + bounds.width - prevColumn.getRightInset();
         this.colNodes[i] = this.createNode(x, bounds.y, width, bounds.height);
         // Gap nodes are placed only after both separator arrays exist, because their positions
         // read from both arrays.
         this.updateColGaps();
         this.updateRowGaps();
      }

   }

   private Node createNode(double x, double y, double width, double height) {
      // Registers the node in members and sets its top-left corner, not its centre.
      Node node = this.graph.createNode(width, height);
      this.members.add(node);
      node.getLayout().setLocation(x, y);
      return node;
   }

   final void updateLayout() {
      boolean debug = Flags.debug;
      if (this.table == null) {
         return;
      }

      int i = 0;
      PartitionGrid.NodeOrder prev = null;

      for (PartitionGrid.NodeOrder row : this.table.getRows()) {
         double y = this.rowNodes[i].getLayout().getY();
         if (prev != null) {
            // This reverses the offset from createNodes: a separator at y 96 after a row with
            // bottom inset 4 gives a row y of 100.
            y += prev.getBottomInset();
         }

         row.setY(y);
         // The height runs to the next separator's y plus this row's bottom inset; a next
         // separator at 150 with a bottom inset of 5 gives 150 + 5 - 100 = 55.
         row.setHeight(this.rowNodes[i + 1].getLayout().getY() + row.getBottomInset() - y);
         prev = row;
         ++i;
         if (debug) {
            break;
         }
      }

      i = 0;
      PartitionGrid.Column prevColumn = null;

      for (PartitionGrid.Column column : this.table.getColumns()) {
         double x = this.colNodes[i].getLayout().getX();
         if (prevColumn != null) {
            x += prevColumn.getRightInset();
         }

         column.setX(x);
         // Column x and width are recovered the same way from the left and right inset offsets.
         column.setWidth(this.colNodes[i + 1].getLayout().getX() + column.getRightInset() - x);
         prevColumn = column;
         ++i;
         if (debug) {
            break;
         }
      }

      for(i = 0; i < this.colNodes.length; ++i) {
         // After the positions are written back, every separator and gap node is removed from the
         // graph.
         this.graph.removeNode(this.colNodes[i]);
         if (debug) {
            break;
         }
      }

      for(i = 0; i < this.rowNodes.length; ++i) {
         this.graph.removeNode(this.rowNodes[i]);
         if (debug) {
            break;
         }
      }

      for(i = 0; i < this.colGaps.length; ++i) {
         this.graph.removeNode(this.colGaps[i]);
         if (debug) {
            break;
         }
      }

      for(i = 0; i < this.rowGaps.length; ++i) {
         this.graph.removeNode(this.rowGaps[i]);
         if (debug) {
            return;
         }
      }

      this.colNodes = null;
      this.rowNodes = null;
      this.colGaps = null;
      this.rowGaps = null;
      // With the table cleared, later calls to the methods that check it return at once.
      this.table = null;
   }

   /**
    * Requires createNodes to have run, since it reads both separator arrays without a null check.
    * It stretches every column separator to span from the top of the first row separator to the
    * bottom of the last, then re-centres the gaps.
    */
   final void alignColNodes() {
      boolean debug = Flags.debug;
      double minY = Double.MAX_VALUE;
      double maxY = -1.7976931348623157E308D;

      int i;
      for(i = 0; i < this.rowNodes.length; ++i) {
         BoundsRect layout = this.rowNodes[i].getLayout();
         minY = Math.min(minY, layout.getY());
         maxY = Math.max(maxY, layout.getY() + layout.getHeight());
         if (debug) {
            break;
         }
      }

      double height = maxY - minY;

      for(i = 0; i < this.colNodes.length; ++i) {
         Node n = this.colNodes[i];
         n.getLayout().setHeight(height);
         n.getLayout().setY(minY);
         if (debug) {
            return;
         }
      }

      this.updateColGaps();
      this.updateRowGaps();
   }

   /**
    * The same as alignColNodes with the axes swapped: every row separator is stretched across the
    * horizontal extent of the column separators.
    */
   final void alignRowNodes() {
      boolean debug = Flags.debug;
      double minX = Double.MAX_VALUE;
      double maxX = -1.7976931348623157E308D;

      int i;
      for(i = 0; i < this.colNodes.length; ++i) {
         BoundsRect layout = this.colNodes[i].getLayout();
         minX = Math.min(minX, layout.getX());
         maxX = Math.max(maxX, layout.getX() + layout.getWidth());
         if (debug) {
            break;
         }
      }

      double width = maxX - minX;

      for(i = 0; i < this.rowNodes.length; ++i) {
         this.rowNodes[i].getLayout().setWidth(width);
         this.rowNodes[i].getLayout().setX(minX);
         if (debug) {
            return;
         }
      }

      this.updateColGaps();
      this.updateRowGaps();
   }

   final void updateColGaps() {
      boolean debug = Flags.debug;
      if (this.table == null) {
         return;
      } else {
         if (this.colGaps == null) {
            // Allocated once, with one slot per column (the separator count minus one); later
            // calls reuse the gap nodes already stored.
            this.colGaps = new Node[this.colNodes.length - 1];
         }

         double rowY = this.rowNodes[0].getLayout().getY();
         int i = 0;

         Iterator columnIterator;
         for(columnIterator = this.table.getColumns().iterator(); columnIterator.hasNext(); ++i) {
            PartitionGrid.Column column = (PartitionGrid.Column)columnIterator.next();
            Node gap;
            if (this.colGaps[i] != null) {
               gap = this.colGaps[i];
               if (debug) {
                  gap = this.createNode(0.0D, 0.0D, column.getMinimumWidth() - column.getLeftInset() - column.getRightInset(), 1.0D);
                  this.colGaps[i] = gap;
               }
            } else {
               // The gap's width is the column's minimum width less both insets, so it holds the
               // content space; a minimum of 80 with insets of 5 and 5 gives 70. Its height is 1.
               gap = this.createNode(0.0D, 0.0D, column.getMinimumWidth() - column.getLeftInset() - column.getRightInset(), 1.0D);
               this.colGaps[i] = gap;
            }

            BoundsRect layout = this.colNodes[i].getLayout();
            double left = layout.getX() + layout.getWidth();
            double right = this.colNodes[i + 1].getLayout().getX();
            // Centres the gap between the right edge of separator i and the left edge of separator
            // i + 1; an edge at 10 and one at 110 give an x of 60. The y comes from the top of the
            // first row separator.
            gap.getLayout().setCenterLocation(left + (right - left) * 0.5D, rowY);
            if (debug) {
               break;
            }
         }

      }
   }

   final void updateRowGaps() {
      boolean debug = Flags.debug;
      if (this.table == null) {
         return;
      } else {
         if (this.rowGaps == null) {
            // One slot per row, as with the column gaps.
            this.rowGaps = new Node[this.rowNodes.length - 1];
         }

         double colX = this.colNodes[0].getLayout().getX();
         int i = 0;

         Iterator rowIterator;
         for(rowIterator = this.table.getRows().iterator(); rowIterator.hasNext(); ++i) {
            PartitionGrid.NodeOrder row = (PartitionGrid.NodeOrder)rowIterator.next();
            Node gap;
            if (this.rowGaps[i] != null) {
               gap = this.rowGaps[i];
               if (debug) {
                  gap = this.createNode(0.0D, 0.0D, 1.0D, row.getMinimumHeight() - row.getTopInset() - row.getBottomInset());
                  this.rowGaps[i] = gap;
               }
            } else {
               // The gap's height is the row's minimum height less the top and bottom insets, and
               // its width is 1.
               gap = this.createNode(0.0D, 0.0D, 1.0D, row.getMinimumHeight() - row.getTopInset() - row.getBottomInset());
               this.rowGaps[i] = gap;
            }

            BoundsRect layout = this.rowNodes[i].getLayout();
            double top = layout.getY() + layout.getHeight();
            double bottom = this.rowNodes[i + 1].getLayout().getY();
            // Centred vertically between the bottom of separator i and the top of separator i + 1,
            // at the x of the first column separator.
            gap.getLayout().setCenterLocation(colX, top + (bottom - top) * 0.5D);
            if (debug) {
               break;
            }
         }

      }
   }
}
