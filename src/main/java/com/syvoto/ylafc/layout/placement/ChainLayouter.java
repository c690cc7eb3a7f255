package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;

/**
 * Placer of the {@link LayoutStyle2#CHAIN} style: the children stand one below the other, centered
 * below the root, in their order. Each candidate width is offered to every child; the subtree is
 * as wide as its widest member and as high as the root and all children together.
 */
class ChainLayouter extends AbstractPlacer {

  @Override
  public void placeChildren(Node node, IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    orderChildren(this, node, ctx);
    SizeD own = ctx.getNodeSize(node);
    int ownWidth = (int) own.width;
    int ownHeight = (int) own.height;
    Node[] children = CollectionUtils2.toArray(Node.class, node.getChildren());
    IntTable[] heights = new IntTable[children.length];
    IntTable[] widths = new IntTable[children.length];
    ctx.prepareChildren(children, heights, widths);
    for (int w = 1; w < ctx.getLength(); w++) {
      int height = ownHeight;
      int width = ownWidth;
      for (int i = 0; i < children.length && height < ctx.getMaxOffset(); i++) {
        int h = ctx.computeSpan(children[i], w, heights[i]);
        height += h;
        if (height < ctx.getMaxOffset()) {
          width = Math.max(width, widths[i].at(h));
        }
      }
      // the budget of each child is remembered with the solution that is best at this width
      int budget = w;
      offer(this, node, children, i -> budget, height, width, xTable, yTable, styles, ctx);
    }
  }

  /**
   * The child gets the width its parent offered it for the parent's chosen size, and takes the
   * lowest of its own solutions within that width.
   */
  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD parentSize, LayoutState ctx) {
    placeOffered(node, parentSize, ctx, primaryIndex);
  }

  /** Children are ordered by the calculator's order value, as in StackLayout. */
  static void orderChildren(AbstractPlacer placer, Node node, LayoutState ctx) {
    placer.layoutWithComparator(ctx, node, (Edge e1, Edge e2) -> Comparators.compareInts(ctx.getOrder(e1.getTarget()), ctx.getOrder(e2.getTarget())));
  }

  /**
   * Adds a row of the children at the given indices, each offered <code>budget</code>, below a
   * solution of the size <code>size</code> ({width, height}): the height grows by the row's, the
   * width becomes the row's where that is wider. False where one of the children has no solution
   * within the budget.
   */
  static boolean addRow(int[] size, Node[] children, List<Integer> row, int budget, IntTable[] heights,
      IntTable[] widths, LayoutState ctx) {
    int rowWidth = 0;
    int rowHeight = 0;
    for (int i : row) {
      int h = ctx.computeSpan(children[i], budget, heights[i]);
      if (h >= ctx.getMaxOffset()) {
        return false;
      }
      rowWidth += widths[i].at(h);
      rowHeight = Math.max(rowHeight, h);
    }
    size[1] += rowHeight;
    size[0] = Math.max(size[0], rowWidth);
    return true;
  }

  /**
   * Offers a solution of the node's children of the given size: where it fits and is the lowest so
   * far at its width, the value of each child (by its index: the width offered to it, or its row)
   * is remembered with it (see {@link LayoutState#setNodeMap}); then the placer hands the size out
   * (see {@link AbstractPlacer#distributeSlots}).
   */
  static void offer(AbstractPlacer placer, Node node, Node[] children, IntUnaryOperator valueOf, int height, int width,
      IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    if (height < ctx.getMaxOffset() && width < ctx.getLength()) {
      if (height < yTable.at(width)) {
        ValueMap2<Node, Integer> values = ValueMaps.forNodes(Integer.class, 0);
        for (int i = 0; i < children.length; i++) {
          values.put2(children[i], valueOf.applyAsInt(i));
        }
        ctx.setNodeMap(width, values, node);
      }
      placer.distributeSlots(height, width, yTable, xTable, styles);
    }
  }

  /** The child gets the width its parent offered it for the parent's chosen size (see {@link #place}). */
  static void placeOffered(Node node, @Nonnull SizeD parentSize, LayoutState ctx, int styleIndex) {
    int budget = ctx.getNodeMap((int) parentSize.width, node.getParent()).get2(node);
    place(node, budget, ctx, styleIndex);
  }

  /**
   * Chooses the lowest solution of the node within the given width: its style and size, and for a
   * stacked node the rows of its children.
   */
  static void place(Node node, int budget, LayoutState ctx, int styleIndex) {
    int height = ctx.computeSpan(node, budget, ctx.getYTable(node));
    int width = ctx.placeNode(node, height, ctx.getXTable(node));
    if (node.getOutDegree() > 0) {
      LayoutStyle2 style = LayoutStyle2.fromValue(ctx.getTables(node)[styleIndex].at(width));
      if (style == LayoutStyle2.STACKED) {
        ValueMap2<Node, Integer> rows = ctx.getNodeMap(width, node);
        for (Node child : node.getChildren()) {
          ctx.setSlot(child, rows.get2(child).intValue());
        }
      }
      ctx.setStyle(node, style);
    }
    ctx.setPosition(node, new SizeD(width, height));
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.CHAIN;
  }
}
