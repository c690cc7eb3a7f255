package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;

import javax.annotation.Nonnull;

/**
 * Placer for the vertical leaves style: takes half of the children's total height,
 * rounded up to a multiple of a child's height, as the number of rows.
 */
class VerticalLeafLayout extends AbstractPlacer {

  @Override
  public void placeChildren(Node layoutGraphGrouping, IntTable columnSlots, IntTable rowSlots,
      IntTable[] distributor, LayoutState sf) {
    int marker = Flags.MARKER;
    int sumHeight = 0;
    int maxWidth = 0;
    int sumWidth = 0;
    int n = 0;
    int h = 0;
    Node[] array = CollectionUtils2.toArray(Node.class, layoutGraphGrouping.getChildren());
    int i = 0;
    SizeD s;
    while (true) {
      if (i < array.length) {
        SizeD childSize = sf.getSize(array[i]);
        // Each height is truncated to int as it is added.
        sumHeight = (int) (sumHeight + childSize.height);
        s = childSize;
        if (marker != 0) {
          break;
        }
        // h keeps the height of the last child read. The row count is rounded up to a multiple of
        // it.
        h = (int) s.height;
        // widths are summed per pair of children
        if (n % 2 == 0) {
          maxWidth = Math.max(maxWidth, sumWidth);
          sumWidth = 0;
        }
        sumWidth = (int) (sumWidth + childSize.width);
        i++;
        n++;
        if (marker == 0) {
          continue;
        }
      }
      s = sf.getSize(layoutGraphGrouping);
      break;
    }
    maxWidth = Math.max(maxWidth, sumWidth);
    // Example: three children of height 30 sum to 90. Half of that is 45, which rounds up to 60,
    // the next multiple of 30.
    int midHeight = (int)Math.ceil(0.5d * sumHeight);
    // With no children, or a zero height, h is 0 and no rounding is done.
    while (h != 0 && midHeight % h != 0) {
      ++midHeight;
      if (marker != 0) {
        break;
      }
    }
    
    int x = (int) (midHeight + s.height);
    // Slots are distributed only when x is below the number of row slots.
    if (x < rowSlots.getLength()) {
      distributeSlots(x, maxWidth, rowSlots, columnSlots, distributor);
    }
  }

  @Override
  public void placeWithEdges(Node forNode, @Nonnull SizeD size, LayoutState sf) {}
  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.VERTICAL_LEAFS;
  }

}
