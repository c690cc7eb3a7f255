package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

abstract class AbstractPlacer {
   /**
    * Select which table in the slots array each pass of distributeSlots writes to.
    */
   int primaryIndex = 0;

   int secondaryIndex = 1;
   private boolean enabled;

   public final boolean isEnabled() {
      return enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public abstract void placeChildren(Node node, IntTable slots, IntTable assignments, IntTable[] values, LayoutState ctx);

   /**
    * Sorts the edges of the given <code>node</code> with the given comparator.
    * <p>
    * Nothing is sorted if this placer is enabled and the context's comparator cache holds no comparator for the node.
    */
   protected final void layoutWithComparator(LayoutState ctx, Node node, Comparator<Edge> comparator) {
      final ValueMap2 comparators = ctx.comparators;
      Comparator comp = null;
      // The cached comparator only decides whether sorting happens. The sort itself always uses
      // the comparator passed in.
      if (comparators != null && comparators.get(node) != null) {
         comp = (Comparator) comparators.get(node);
      }
      if (comp != null || !isEnabled()) {
         ctx.sorter.sort(node, null, comparator);
      }
   }

   /**
    * First pass: from index, while slotCount < xs[i], xs[i] is capped at slotCount. Second pass:
    * from position slotCount, while index < ys[i], ys[i] is capped at index. For example,
    * slotCount 2, index 0, xs [5, 1] gives xs [2, 1], and the pass stops at xs[1].
    */
   public void distributeSlots(int slotCount, int index, IntTable xs, IntTable ys, IntTable[] slots) {
      int flag = Flags.FLAG;
      int i = index;
      int lower = 0;
      int upper = 0;
      // set when the flag ends the first pass early; the second pass then checks these bounds once
      boolean pending = false;
      while (i < xs.getLength()) {
         lower = slotCount;
         upper = xs.at(i);
         if (flag != 0) {
            pending = true;
            break;
         }
         if (lower >= upper) {
            break;
         }
         slots[primaryIndex].put(i, createCalculator().getValue());
         xs.put(i, Math.min(slotCount, xs.at(i)));
         i++;
      }
      if (!pending) {
         // The second pass restarts at position slotCount, not where the first pass stopped.
         i = slotCount;
      }
      while (true) {
         if (!pending) {
            lower = i;
            upper = ys.getLength();
         }
         pending = false;
         // The length check runs first, so ys.at(i) is never read past the end.
         if (lower >= upper || index >= ys.at(i)) {
            return;
         }
         slots[secondaryIndex].put(i, createCalculator().getValue());
         ys.put(i, Math.min(index, ys.at(i)));
         i++;
         if (flag != 0) {
            return;
         }
      }
   }

   public abstract void placeWithEdges(Node parent, @Nonnull SizeD parentLocation, LayoutState ctx);

   @Nonnull
   public abstract LayoutStyle2 createCalculator();
}
