/*
 * Places a parent's children horizontally. placeChildren sorts them by descending coordinate, then
 * fills slot tables layer by layer against the parent's size. placeWithEdges reads tables from the
 * shared LayoutState to choose a node's style and offset.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;

import java.util.Iterator;

import javax.annotation.Nonnull;

class HorizontalPlacer extends AbstractPlacer {

  @Override
  public void placeChildren(Node parent, IntTable primary, IntTable secondary, IntTable[] aux,
      LayoutState placementContext) {
    final int guard = Flags.GUARD;
    // The second child's coordinate is compared with the first's, so the order is descending:
    // children at coordinates 3 and 7 are sorted with 7 first.
    layoutWithComparator(placementContext, parent, (firstArc, secondArc)-> {
      Node secondChild = secondArc.getNode();
      return Comparators.compareInts(placementContext.getCoordinate(secondChild), placementContext.getCoordinate(firstArc.getNode()));
    });
    SizeD size = placementContext.sizeOf(parent);
    // Width and height are truncated to int; a height of 4.9 gives a stackSize of 4, so the layer
    // loop starts at 5.
    int forkSize = (int) size.width;
    int stackSize = (int) size.height;
    Node[] children = CollectionUtils2.toArray(Node.class, parent.getChildren());
    IntTable[] slotGroup = new IntTable[children.length];
    IntTable[] sizeGroup = new IntTable[children.length];
    placementContext.initSlots(children, sizeGroup, slotGroup);
    // For each layer past the parent's height, offset sums the children's sizes and index keeps
    // the largest slot found while that sum stays below the bound.
    for (int l = stackSize + 1; l < placementContext.getLength(); l++) {
      int offset = 0;
      int index = stackSize;
      for (int i = 0; i < children.length; i++) {
        // for each child:
        Node child = children[i];
        int childSize = placementContext.placeNode(child, l - stackSize, slotGroup[i]);
        offset += childSize;
        if (guard != 0) {
          break;
        }
        if (offset < placementContext.getBound()) {
          int r = sizeGroup[i].at(childSize);
          index = Math.max(r + stackSize, index);
        }
      }

      // The row is never narrower than the parent; slots are distributed only if it fits the bound
      // and index is inside the length and not past the current layer.
      offset = Math.max(offset, forkSize);
      if (offset < placementContext.getBound()) {
        if ((index < placementContext.getLength()) && (index <= l)) {
          distributeSlots(index, offset, secondary, primary, aux);
        }
      }
      if (guard != 0) {
        return;
      }
    }
  }

  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD edgeRouterNodeAlignment, LayoutState placementContext) {
    final int guard = Flags.GUARD;
    IntTable leftTable = placementContext.getLeftTable(node);
    IntTable rightTable = placementContext.getRightTable(node);
    IntTable[] auxTables = placementContext.getTables(node);
    SizeD parentSize = placementContext.sizeOf(node.getParent());
    // offset relative to the parent
    int up = leftTable.at((int) (edgeRouterNodeAlignment.height - parentSize.height));
    int right = rightTable.at(up);
    // compute placement style
    LayoutStyle2 mode = LayoutStyle2.fromValue(auxTables[secondaryIndex].at(right));

    // Only the STACKED style copies per-child indices from the slots looked up for position up.
    if (mode == LayoutStyle2.STACKED) {
      ValueMap2<Node, Integer> slots = placementContext.lookupSlots(up, node);
      Iterator iterator = node.getChildren().iterator();
      while (iterator.hasNext()) {
        Node child = (Node) iterator.next();
        placementContext.setIndex(child, slots.get(child));
        if (guard != 0) { return; }
      }
    }

    placementContext.setStyle(node, mode);

    // store node's coordinates for edge placement
    placementContext.setOffset(node, new SizeD(up, right));
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.HORIZONTAL;
  }
}
