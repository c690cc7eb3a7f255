package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;

/**
 * Placer of the {@link LayoutStyle2#CHAIN} style: the children stand one below the other, centered
 * below the root, in their order. Each candidate width is offered to every child; the subtree is
 * as wide as its widest member and as high as the root and all children together.
 */
class ChainLayouter extends AbstractPlacer {

  @Override
  public void placeChildren(Node node, IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    // Children are ordered by the calculator's order value, as in StackLayout.
    layoutWithComparator(ctx, node, (Edge e1, Edge e2) -> Comparators.compareInts(ctx.getOrder(e1.getTarget()), ctx.getOrder(e2.getTarget())));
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
      if (height < ctx.getMaxOffset() && width < ctx.getLength()) {
        // the budget of each child is remembered with the solution that is best at this width
        if (height < yTable.at(width)) {
          ValueMap2<Node, Integer> budgets = ValueMaps.forNodes(Integer.class, 0);
          for (Node child : children) {
            budgets.put2(child, w);
          }
          ctx.setNodeMap(width, budgets, node);
        }
        distributeSlots(height, width, yTable, xTable, styles);
      }
    }
  }

  /**
   * The child gets the width its parent offered it for the parent's chosen size, and takes the
   * lowest of its own solutions within that width.
   */
  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD parentSize, LayoutState ctx) {
    int budget = ctx.getNodeMap((int) parentSize.width, node.getParent()).get2(node);
    place(node, budget, ctx, primaryIndex);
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
