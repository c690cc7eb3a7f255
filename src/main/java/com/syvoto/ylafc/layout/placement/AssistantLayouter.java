package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Placer of the {@link LayoutStyle2#ASSISTANT} style, as {@link AssistantState} draws it: the
 * assistants (the children marked under {@link AssistantPlacer#FLAG_KEY}) stand in pairs on both
 * sides of the bus below the root, row below row, and the other children stand in a row below
 * them. Of each candidate width an assistant is offered half, each other child an equal share.
 */
class AssistantLayouter extends AbstractPlacer {

  @Override
  public void placeChildren(Node node, IntTable xTable, IntTable yTable, IntTable[] styles, LayoutState ctx) {
    ValueMap2<Node, Boolean> marked = ctx.getGraph().getDataProvider().getValueMap(AssistantPlacer.FLAG_KEY);
    SizeD own = ctx.getNodeSize(node);
    int ownWidth = (int) own.width;
    int ownHeight = (int) own.height;
    Node[] children = CollectionUtils2.toArray(Node.class, node.getChildren());
    IntTable[] heights = new IntTable[children.length];
    IntTable[] widths = new IntTable[children.length];
    ctx.prepareChildren(children, heights, widths);
    List<Integer> assistants = new ArrayList<>();
    List<Integer> others = new ArrayList<>();
    for (int i = 0; i < children.length; i++) {
      if (marked != null && Boolean.TRUE.equals(marked.get2(children[i]))) {
        assistants.add(i);
      } else {
        others.add(i);
      }
    }
    int[] budgets = new int[children.length];
    for (int w = 1; w < ctx.getLength(); w++) {
      int height = ownHeight;
      int width = ownWidth;
      boolean fits = true;
      // the assistants, two in a row
      int half = Math.max(1, w / 2);
      for (int j = 0; j < assistants.size() && fits; j += 2) {
        int rowWidth = 0;
        int rowHeight = 0;
        for (int k = j; k < Math.min(j + 2, assistants.size()); k++) {
          int i = assistants.get(k);
          budgets[i] = half;
          int h = ctx.computeSpan(children[i], half, heights[i]);
          if (h >= ctx.getMaxOffset()) {
            fits = false;
            break;
          }
          rowWidth += widths[i].at(h);
          rowHeight = Math.max(rowHeight, h);
        }
        height += rowHeight;
        width = Math.max(width, rowWidth);
      }
      // the other children in one row below the assistants
      if (fits && !others.isEmpty()) {
        int share = Math.max(1, w / others.size());
        int rowWidth = 0;
        int rowHeight = 0;
        for (int i : others) {
          budgets[i] = share;
          int h = ctx.computeSpan(children[i], share, heights[i]);
          if (h >= ctx.getMaxOffset()) {
            fits = false;
            break;
          }
          rowWidth += widths[i].at(h);
          rowHeight = Math.max(rowHeight, h);
        }
        height += rowHeight;
        width = Math.max(width, rowWidth);
      }
      if (fits && height < ctx.getMaxOffset() && width < ctx.getLength()) {
        if (height < yTable.at(width)) {
          ValueMap2<Node, Integer> offered = ValueMaps.forNodes(Integer.class, 0);
          for (int i = 0; i < children.length; i++) {
            offered.put2(children[i], budgets[i]);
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
    return LayoutStyle2.ASSISTANT;
  }
}
