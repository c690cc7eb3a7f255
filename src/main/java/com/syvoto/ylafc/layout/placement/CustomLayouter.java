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
 * Placer of the {@link LayoutStyle2#CUSTOM} style: the children, whether leaves or not, stand in two
 * columns on both sides of the bus below the root, in pairs row below row (what
 * {@link VerticalLeafLayout} does for leaves). Of each candidate width a child is offered half.
 */
class CustomLayouter extends AbstractPlacer {

  @Override
  public void placeChildren(Node node, IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    layoutWithComparator(ctx, node, (Edge e1, Edge e2) -> Comparators.compareInts(ctx.getOrder(e1.getTarget()), ctx.getOrder(e2.getTarget())));
    SizeD own = ctx.getNodeSize(node);
    int ownWidth = (int) own.width;
    int ownHeight = (int) own.height;
    Node[] children = CollectionUtils2.toArray(Node.class, node.getChildren());
    IntTable[] heights = new IntTable[children.length];
    IntTable[] widths = new IntTable[children.length];
    ctx.prepareChildren(children, heights, widths);
    for (int w = 1; w < ctx.getLength(); w++) {
      int half = Math.max(1, w / 2);
      int height = ownHeight;
      int width = ownWidth;
      boolean fits = true;
      for (int i = 0; i < children.length && fits; i += 2) {
        int rowWidth = 0;
        int rowHeight = 0;
        for (int k = i; k < Math.min(i + 2, children.length); k++) {
          int h = ctx.computeSpan(children[k], half, heights[k]);
          if (h >= ctx.getMaxOffset()) {
            fits = false;
            break;
          }
          rowWidth += widths[k].at(h);
          rowHeight = Math.max(rowHeight, h);
        }
        height += rowHeight;
        width = Math.max(width, rowWidth);
      }
      if (fits && height < ctx.getMaxOffset() && width < ctx.getLength()) {
        if (height < yTable.at(width)) {
          ValueMap2<Node, Integer> offered = ValueMaps.forNodes(Integer.class, 0);
          for (Node child : children) {
            offered.put2(child, half);
          }
          ctx.setNodeMap(width, offered, node);
        }
        distributeSlots(height, width, yTable, xTable, styles);
      }
    }
  }

  /** The child gets the width its parent offered it for the parent's chosen size. */
  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD parentSize, LayoutState ctx) {
    int budget = ctx.getNodeMap((int) parentSize.width, node.getParent()).get2(node);
    ChainLayouter.place(node, budget, ctx, primaryIndex);
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.CUSTOM;
  }
}
