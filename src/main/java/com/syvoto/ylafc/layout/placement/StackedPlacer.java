package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;

import javax.annotation.Nonnull;

/**
 * Placer of the {@link LayoutStyle2#STACKED} style: the children stand in rows below the root. For
 * each candidate width the children, in their order, fill a row until the next one would make it
 * wider than the candidate, then a new row starts. The row of each child is its slot, remembered
 * for the solution that is best at its width (see {@link LayoutState#setSlot}).
 */
class StackedPlacer extends AbstractPlacer {

  @Override
  public void placeChildren(Node node, IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    ChainLayouter.orderChildren(this, node, ctx);
    SizeD own = ctx.getNodeSize(node);
    int ownWidth = (int) own.width;
    int ownHeight = (int) own.height;
    Node[] children = CollectionUtils2.toArray(Node.class, node.getChildren());
    IntTable[] heights = new IntTable[children.length];
    IntTable[] widths = new IntTable[children.length];
    ctx.prepareChildren(children, heights, widths);
    int[] rows = new int[children.length];
    for (int w = 1; w < ctx.getLength(); w++) {
      int height = ownHeight;
      int width = ownWidth;
      int row = 0;
      int rowWidth = 0;
      int rowHeight = 0;
      boolean fits = true;
      for (int i = 0; i < children.length; i++) {
        int h = ctx.computeSpan(children[i], w, heights[i]);
        if (h >= ctx.getMaxOffset()) {
          fits = false;
          break;
        }
        int cw = widths[i].at(h);
        if (rowWidth > 0 && rowWidth + cw > w) {
          // the row is full: it adds its height, the child starts the next row
          height += rowHeight;
          width = Math.max(width, rowWidth);
          row++;
          rowWidth = 0;
          rowHeight = 0;
        }
        rows[i] = row;
        rowWidth += cw;
        rowHeight = Math.max(rowHeight, h);
      }
      height += rowHeight;
      width = Math.max(width, rowWidth);
      if (fits) {
        ChainLayouter.offer(this, node, children, i -> rows[i], height, width, xTable, yTable, styles, ctx);
      }
    }
  }

  /**
   * The child gets the parent's chosen width: no row is wider than it, so the child's own solution
   * found for the row still fits.
   */
  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD parentSize, LayoutState ctx) {
    ChainLayouter.place(node, (int) parentSize.width, ctx, primaryIndex);
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.STACKED;
  }
}
