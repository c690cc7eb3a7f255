package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.NodeList;

/** Builds label boxes from a grid of cells that are occupied by the items of a graph. */
final class GridLayoutBuilder {

   // Width and height of a grid cell.
   private static final double CELL_SIZE_X = 30;
   private static final double CELL_SIZE_Y = 30;

   // Configures whether nodes should add non-passable points to the grid.
   private static final boolean ENABLE_NODES = true;

   // Configures whether edges should add non-passable points to the grid.
   private static final boolean ENABLE_EDGES = true;

   /**
    Creates labels for the given node that cover the occupied range of each grid row within the given bounds.
    @param graph The graph.
    @param graphObject The owner of the labels.
    @param bounds The bounds.
    @return The created labels.
   */
   public final ArrayList<NodeLabel> buildItems( final Graph graph, final Node graphObject, @Nonnull final Rectangle bounds ) {
      int flags = GraphItemContext.debugFlags;

      final Point topLeft = new Point( bounds.x, bounds.y );

      // Compute the grid size the top left point is the origin
      final int xNum = ( int ) Math.ceil( bounds.width / CELL_SIZE_X );
      // Math.ceil adds a cell for any partial remainder, so the grid always covers the bounds. For
      // example, a width of 70 gives 3 columns spanning 90, and the overhang is clipped later. A
      // zero width or height gives no cells and an empty result.
      final int yNum = ( int ) Math.ceil( bounds.height / CELL_SIZE_Y );

      // Create the list of relevant items
      final NodeList<BoundsProvider> items = new NodeList<>();

      // Add all relevant items
      final NodeList<BoundsProvider> objects = collectItems( graph );
      // Graph items and cells share one list, so Intersections reports cell/item pairs. GridMarker
      // ignores cell/cell and item/item pairs.
      items.addAll( objects );

      // Prepare the intersectable cells
      for ( int i = 0; i < xNum; i++ ) {
         for ( int j = 0; j < yNum; j++ ) {
            // The column index i is passed first and ends up in CellItem.row, matching the [x][y]
            // layout of the grid.
            items.add( new CellItem( i, j,
                  new Rectangle( topLeft.x + i * CELL_SIZE_X, topLeft.y + j * CELL_SIZE_Y, CELL_SIZE_X, CELL_SIZE_Y ) ) );
            if ( flags != 0 )
               break;
         }
         if ( flags != 0 )
            break;
      }

      // Prepare the grid
      boolean[][] grid = new boolean[ xNum ][ yNum ];

      // Mark the used cells in the grid.
      Intersections.intersect( items, new GridMarker( grid ) );

      // Top edge of the row being scanned, advanced by one cell height after each row.
      double rowTop = topLeft.y;
      // Now we analyze the grid and compute the line runs, these are the label candidates.
      final ArrayList<NodeLabel> result = new ArrayList<>();
      for ( int i = 0; i < yNum; i++ ) {

         final double[] cRun = findOccupiedRange( grid, i, topLeft );
         // Both sentinels unchanged means the row has no occupied cell and gets no label.
         if ( cRun[ 0 ] != Double.MAX_VALUE && cRun[ 1 ] != -Double.MAX_VALUE ) {
            // The run spans from the first to the last occupied cell, including free cells in
            // between. It is clipped because the last cell may extend past the bounds.
            final Rectangle clipBounds = Geometry.clip( new Rectangle( cRun[ 0 ], rowTop, cRun[ 1 ] - cRun[ 0 ], CELL_SIZE_Y ),
                  bounds );
            // Either dimension being positive after clipping is enough to create a label.
            if ( clipBounds.width > 0 || clipBounds.height > 0 ) {
               result.add( graphObject.createLabel( new OrientedRectangle( clipBounds ) ) );
            }
         }
         rowTop += CELL_SIZE_Y;
         if ( flags != 0 )
            break;
      }

      return result;
   }

   // Collects the nodes, the edge segments and the labels of the graph as intersectable items.
   private NodeList<BoundsProvider> collectItems( final Graph graph ) {
      final NodeList<BoundsProvider> items = new NodeList<>();
      for ( final Node vObject : graph.nodes() ) {
         // Add the node area.
         if ( ENABLE_NODES ) {
            final Node node = vObject;
            // The node takes part with its inset bounds from LabelInsetsCalculator.
            items.add( new NodeItem( node, LabelInsetsCalculator.getLabelBox( graph, node ) ) );
         }

         // An object with labels...
         if ( ENABLE_NODES ) {
            for ( final NodeLabel p : vObject.labels() ) {
               final Rectangle bounds = OrientedRectangles.bounds( p.getLayoutBox() );
               // Labels with a zero or negative width or height are left out.
               if ( bounds.height > 0 && bounds.width > 0 ) {
                  items.add( new LabelItem( bounds, vObject ) );
               }
            }
         }
      }

      for ( final Edge e : graph.edges() ) {
         if ( ENABLE_EDGES ) {
            for ( final Segment segment : EdgePaths.segmentsOf( e ) ) {
               // One item per segment, so the coarse test uses each segment's own bounding box
               // rather than the whole edge's.
               items.add( new EdgeSegmentItem( e, segment ) );
            }
            for ( final Label p : e.labels() ) {
               final Rectangle bounds = OrientedRectangles.bounds( p.getLayoutBox() );
               if ( bounds.height > 0 && bounds.width > 0 ) {
                  items.add( new LabelItem( bounds, e ) );
               }
            }
         }
      }
      return items;
   }

   //Finds the occupied ranges in the grid line
   private static double[] findOccupiedRange( final boolean[][] grid, final int row, @Nonnull final Point origin ) {
      int flags = GraphItemContext.debugFlags;

      // Sentinels. min is set only at the first occupied cell, and max moves to the right edge of
      // each later one.
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for ( int i = 0; i < grid.length; i++ ) {
         final boolean p = grid[ i ][ row ];
         if ( p ) {
            if ( min == Double.MAX_VALUE ) {
               min = origin.x + i * CELL_SIZE_X;
            }

            // For example, with origin.x 0 and occupied columns 1 and 3, the result is min 30 and
            // max 120.
            max = origin.x + CELL_SIZE_X * ( i + 1 );
         }
         if ( flags != 0 )
            break;
      }

      return new double[] { min, max };
   }

   // A cell of the grid.
   private static class CellItem extends GridItem {
      final int row;
      final int column;
      private final Rectangle bounds;

      CellItem( final int x, final int y, @Nonnull final Rectangle bounds ) {
         super( ElementType2.CELL );
         // row holds the x index and column holds the y index, so grid[row][column] equals
         // grid[x][y].
         column = y;
         row = x;
         this.bounds = bounds;
      }

      @Override
      public Object getObject() {
         // Cells belong to no graph object.
         return null;
      }

      @Override
      @Nonnull
      public Rectangle getBounds() {
         return bounds;
      }
   }

   // The bounds of a label.
   private static class LabelItem extends GridItem {
      private final Object owner;
      private final Rectangle labelBounds;

      LabelItem( @Nonnull final Rectangle r, final Object owner ) {
         super( ElementType2.LABEL );
         this.owner = owner;
         labelBounds = r;
      }

      @Override
      public Object getObject() {
         return owner;
      }

      @Override
      @Nonnull
      public Rectangle getBounds() {
         return labelBounds;
      }
   }

   // A segment of an edge.
   private static class EdgeSegmentItem extends GridItem {
      private final Edge edge;
      private final Segment segment;
      private final Rectangle segmentBounds;

      EdgeSegmentItem( final Edge edge, final Segment segment ) {
         super( ElementType2.EDGE_SEGMENT );
         this.edge = edge;
         this.segment = segment;
         // The bounds are taken once, here, and later returned unchanged.
         segmentBounds = segment.getBounds();
      }

      public final Segment getSegment() {
         return segment;
      }

      @Override
      public Object getObject() {
         return edge;
      }

      @Override
      @Nonnull
      public Rectangle getBounds() {
         return segmentBounds;
      }
   }

   // The bounds of a node.
   private static class NodeItem extends GridItem {
      private final Node node;
      private final Rectangle nodeBounds;

      NodeItem( final Node inode, @Nonnull final Rectangle bounds ) {
         super( ElementType2.NODE );
         node = inode;
         nodeBounds = bounds;
      }

      @Override
      public Object getObject() {
         return node;
      }

      @Override
      @Nonnull
      public Rectangle getBounds() {
         return nodeBounds;
      }
   }

   // Base type of the intersectable items.
   private abstract static class GridItem implements BoundsProvider {
      private final ElementType2 type;

      GridItem( @Nonnull final ElementType2 type ) {
         this.type = type;
      }

      @Nonnull
      public final ElementType2 getType() {
         return type;
      }

      public abstract Object getObject();

      @Override
      @Nonnull
      public abstract Rectangle getBounds();
   }

   // Marks the grid cells that intersect other items.
   private static final class GridMarker implements Intersections.IntersectionHandler {
      private final boolean[][] grid;

      public GridMarker( final boolean[][] grid ) {
         this.grid = grid;
      }

      @Override
      public final void accept( final Object item1, final Object item2 ) {
         // These casts hold because buildItems passes only GridItem subclasses to Intersections.
         final GridItem i1 = ( GridItem ) item1;
         final GridItem i2 = ( GridItem ) item2;
         // Look for intersections between grid cells and other boxes.
         final boolean item1IsCell = i1.getType() == ElementType2.CELL;
         final boolean item2IsCell = i2.getType() == ElementType2.CELL;
         // Only pairs with exactly one cell count.
         if ( item1IsCell != item2IsCell ) {
            final CellItem cellItem = ( CellItem ) ( item1IsCell ? i1 : i2 );
            final GridItem otherItem = item1IsCell ? i2 : i1;
            if ( otherItem.getType() == ElementType2.EDGE_SEGMENT ) {
               // Mark the cell as occupied only if the segment itself, not just its bounding box, intersects the cell.
               if ( ( ( EdgeSegmentItem ) otherItem ).getSegment().intersectsRectangle( cellItem.getBounds() ) ) {
                  grid[ cellItem.row ][ cellItem.column ] = true;
               }
            } else {
               // An intersection with any non-segment object also occupies the cell.
               grid[ cellItem.row ][ cellItem.column ] = true;
            }
         }
      }
   }
}
