package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ValueMap2;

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
      int[] size = {ownWidth, ownHeight};
      boolean fits = true;
      // the assistants, two in a row
      int half = Math.max(1, w / 2);
      for (int j = 0; j < assistants.size() && fits; j += 2) {
        List<Integer> pair = assistants.subList(j, Math.min(j + 2, assistants.size()));
        for (int i : pair) {
          budgets[i] = half;
        }
        fits = ChainLayouter.addRow(size, children, pair, half, heights, widths, ctx);
      }
      // the other children in one row below the assistants
      if (fits && !others.isEmpty()) {
        int share = Math.max(1, w / others.size());
        for (int i : others) {
          budgets[i] = share;
        }
        fits = ChainLayouter.addRow(size, children, others, share, heights, widths, ctx);
      }
      if (fits) {
        ChainLayouter.offer(this, node, children, i -> budgets[i], size[1], size[0], xTable, yTable, styles, ctx);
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
    return LayoutStyle2.ASSISTANT;
  }
}
