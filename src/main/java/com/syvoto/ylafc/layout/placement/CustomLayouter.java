package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Placer of the {@link LayoutStyle2#CUSTOM} style: the children, whether leaves or not, stand in two
 * columns on both sides of the bus below the root, in pairs row below row (what
 * {@link VerticalLeafLayout} does for leaves). Of each candidate width a child is offered half.
 */
class CustomLayouter extends AbstractPlacer {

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
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < children.length; i++) {
      indices.add(i);
    }
    for (int w = 1; w < ctx.getLength(); w++) {
      int half = Math.max(1, w / 2);
      int[] size = {ownWidth, ownHeight};
      boolean fits = true;
      for (int i = 0; i < children.length && fits; i += 2) {
        fits = ChainLayouter.addRow(size, children, indices.subList(i, Math.min(i + 2, children.length)), half,
            heights, widths, ctx);
      }
      if (fits) {
        ChainLayouter.offer(this, node, children, i -> half, size[1], size[0], xTable, yTable, styles, ctx);
      }
    }
  }

  /** The child gets the width its parent offered it for the parent's chosen size. */
  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD parentSize, LayoutState ctx) {
    ChainLayouter.placeOffered(node, parentSize, ctx, primaryIndex);
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.CUSTOM;
  }
}
