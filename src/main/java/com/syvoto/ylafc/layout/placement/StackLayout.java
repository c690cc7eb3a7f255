/*
 * Placer that searches, for one node, the sizes that fit its children, records each fit through
 * distributeSlots, and later applies a chosen entry. placeChildren orders the child edges by the
 * layout's order and fills per-child buffers from LayoutState before the search. placeWithEdges
 * reads the slot, position and size tables back to set the node's style and position, and for
 * stacked style the children's slots.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

class StackLayout extends AbstractPlacer {

  /**
   * Set in placeChildren so the anonymous comparator can read child orders.
   */
  private LayoutState layout;

  // Tries every length past the node's own and records the distributions that fit.
  @Override
  public void placeChildren(Node node, IntTable availableSpaceHint, IntTable gridSpaceHint, IntTable[] segmentTables, LayoutState tables) {
    this.layout = tables;
    this.layoutWithComparator(tables, node, new Comparator<Edge>() {
      @Override
      public int compare(Edge o1, Edge o2) {
        Node n1 = o1.getTarget();
        Node n2 = o2.getTarget();

        return Comparators.compareInts(layout.getOrder(n1), layout.getOrder(n2));
      }
    });
    SizeD accumulated = tables.getNodeSize(node);
    // The int casts drop any fractional part of the node's size.
    int csl = (int) accumulated.width;
    int rsl = (int) accumulated.height;
    Node[] children = CollectionUtils2.toArray(Node.class, node.getChildren());
    IntTable[] widthBuffers = new IntTable[children.length];
    IntTable[] heightBuffers = new IntTable[children.length];
    tables.prepareChildren(children, heightBuffers, widthBuffers);
    int r;
    int c;

    // Each candidate r exceeds the node's own width and stays below the table length.
    for (r = csl + 1; r < tables.getLength(); ++r) {
      int next = rsl;
      int maxWidth = csl;

      for (int i = 0; i < children.length; ++i) {
        Node v = children[i];
        // The span is summed into next and also indexes the child's width buffer, whose at clamps
        // it; e.g. rsl 2 with spans 3 and 4 gives next 9.
        int width = tables.computeSpan(v, r - csl, heightBuffers[i]);
        next += width;
        if (next >= tables.getMaxOffset()) {
          if (Flags.FLAG != 0) {
            break;
          }
        } else {
          maxWidth = Math.max(maxWidth, widthBuffers[i].at(width) + csl);
        }
        if (Flags.FLAG != 0) {
          break;
        }
      }

      c = maxWidth;
      // A candidate is recorded only if the total stays under the offset limit and the widest
      // child fits both the table and r.
      if (next < tables.getMaxOffset() && c < tables.getLength() && c <= r) {
        this.distributeSlots(next, c, gridSpaceHint, availableSpaceHint, segmentTables);
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }

  }

  @Override
  public void placeWithEdges(Node node, @Nonnull SizeD target, LayoutState layout) {
    IntTable[] direction = layout.getSlots(node);
    IntTable slots = layout.getPositions(node);
    IntTable positions = layout.getSizes(node);
    SizeD nodeSize = layout.getNodeSize(node.getParent());
    // at clamps this offset, so targets beyond the table's end reuse its last entry.
    int lengthFromBottomRight = (int) (target.width - nodeSize.width);
    int primaryIndex = slots.at(lengthFromBottomRight);
    int length = positions.at(primaryIndex);
    LayoutStyle2 style = LayoutStyle2.fromValue(direction[this.primaryIndex].at(length));
    if (style == LayoutStyle2.STACKED) {
      ValueMap2<Node, Integer> stackSlots = layout.createSlotMap(length, node);

      for (Node v : node.getChildren()) {
        layout.setSlot(v, stackSlots.get2(v).intValue());
        if (Flags.FLAG != 0) {
          return;
        }
      }
    }

    layout.setStyle(node, style);
    layout.setPosition(node, new SizeD(length, lengthFromBottomRight));
  }

  @Nonnull
  @Override
  public LayoutStyle2 createCalculator() {
    return LayoutStyle2.VERTICAL;
  }
}
