package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Assigns coordinates to the items of a chain. Positions are calculated by propagating spacing constraints through the
 * items of each group of overlapping bounds.
 * <p>
 * The Writer2 class works by:
 * <ul>
 * <li>Collecting and merging segment groups into single representative nodes</li>
 * <li>Sorting nodes based on their spatial relationships and constraints</li>
 * <li>Computing feasible coordinate ranges for each node or node group</li>
 * <li>Selecting final positions that satisfy all constraints while maintaining compactness</li>
 * <li>Assigning the computed coordinates to the respective nodes</li>
 * </ul>
 */
final class Writer2 {
  /**
   * The curve routing settings of each edge.
   */
  static final DefaultValueProperty<EdgeRoutingSettings> EDGE_ROUTING_SETTINGS_PROVIDER =
      LayoutDataKeys.curveRoutingEdgeDescriptor;

  // Unit value used for spacing calculations, set to unit scaling
  private static final double unitValue = 1.0;

  // Comparator for sorting and aligning nodes based on configured criteria
  private final PlacementComparator comparator;

  // Policy defining minimum spacing between adjacent nodes
  private final SpacingPolicy spacing;

  // Current number of items being processed
  private int count;

  // Arrays to store minimum and maximum constraint positions for each item
  private double[] minPositions;
  private double[] maxPositions;

  // Array of items being positioned
  private GroupNode[] items;
  // Sorted items by minimum and maximum constraints
  private GroupNode[] itemsByMin;
  private GroupNode[] itemsByMax;

  // The current item list being processed
  private GroupNode[] currentItems;

  // State constants for tracking propagation status
  private static final int STATE_NONE = 0, STATE_ONE = 1, STATE_TWO = 2, STATE_THREE = 3;
  // Item order the computed positions refer to: original, sorted by minimum, sorted by maximum
  private static final int SIDE_FIRST = 0, SIDE_SECOND = 1, SIDE_THIRD = 2;

  /**
   * Creates a new writer with the specified configuration and spacing policy.
   *
   * @param config  the configuration containing ordering criteria
   * @param spacing the policy defining spacing between nodes
   */
  Writer2(SegmentCache config, SpacingPolicy spacing) {
    this.comparator = new PlacementComparator(config);
    this.spacing = spacing;
    // Capacity of 32 is allocated up front so groups of up to 32 items reuse the arrays without
    // reallocating.
    reserve(32);
  }

  /**
   * Reserves memory for arrays that will store node constraints and items. Resizes arrays if the requested size is larger
   * than current capacity.
   *
   * @param count the number of elements to reserve space for
   */
  private void reserve(int count) {
    // The arrays only grow here; a smaller request keeps the larger arrays, so the field count,
    // not the array length, bounds the valid entries. fitRange may put a shorter array in place of
    // either position array, so both lengths count.
    if (minPositions == null || count > Math.min(minPositions.length, maxPositions.length)) {
      minPositions = new double[count];
      maxPositions = new double[count];
      items = new GroupNode[count];
    }
    // The sorted copies belong to the previous group, so they are dropped here and rebuilt lazily
    // by ensureSorted.
    itemsByMin = null;
    itemsByMax = null;
    currentItems = items;
  }

  /**
   * Collects all segment groups from a chain of items. Identifies unique segment groups to be processed as entities.
   *
   * @param chain the chain of items to process
   * @return a list of unique segment groups found in the chain
   */
  private ArrayList<SegmentGroup> collectBlocks(ItemChain chain) {
    HashSet<SegmentGroup> seen = new HashSet<SegmentGroup>();
    ArrayList<SegmentGroup> blocks = new ArrayList<SegmentGroup>();
    for (int x = 0; x < chain.size(); x++) {
      SegmentGroup group = chain.itemAt(x).getGroup();
      // seen.add is false for a group already met, so each group is listed once, in the order of
      // its first item; items without a group are skipped.
      if (group != null && seen.add(group)) {
        blocks.add(group);
      }
    }
    return blocks;
  }

  /**
   * Places groups at their average index position within the chain. This keeps grouped items together in the processing
   * order.
   *
   * @param chain  the chain containing the items
   * @param blocks the list of segment groups to place
   */
  private void placeBlocks(ItemChain chain, ArrayList<SegmentGroup> blocks) {
    ArrayList<GroupNode> list = chain.getItems();
    for (int x = 0; x < blocks.size(); x++) {
      SegmentGroup current = blocks.get(x);
      int average = 0;
      List<GroupNode> items = current.getItems();
      for (GroupNode item : items) {
        // indexOf yields -1 for a member not in the list; clamping it to 0 keeps it from lowering
        // the sum. Members at 2 and 5 give (2 + 5) / 2 = 3, truncated.
        average += Math.max(0, list.indexOf(item));
      }
      // Every group must have at least one item; an empty group makes this integer division throw
      // ArithmeticException.
      average /= items.size();

      // The merged node is inserted while the members are still in the list, so the average index
      // refers to the list as it was; removing the members afterwards shifts later entries.
      list.add(average, current.getMerged());
      for (GroupNode item : items) {
        list.remove(item);
      }
      // Registering the group is what lets mergeBlocks find the merged node and restore its
      // members.
      chain.addGroup(current);
    }
  }

  /**
   * Merges blocks back into their chains by restoring original items. This process inserts the original items in place of the
   * merged representations.
   *
   * @param chain the chain to process
   */
  private void mergeBlocks(ItemChain chain) {
    ArrayList<GroupNode> list = chain.getItems();
    for (int x = 0, s = chain.groupCount(); x < s; x++) {
      SegmentGroup current = chain.groupAt(x);
      GroupNode merged = current.getMerged();
      int index = list.indexOf(merged);
      // A merged node no longer in the list gives -1, and its group is skipped.
      if (index > -1) {
        list.remove(index);
        for (GroupNode item : current.getItems()) {
          if (!item.isFixed()) {
            // Members that are not fixed take the merged node's position; fixed members keep their
            // own.
            chain.setPosition(item, chain.getPosition(merged));
          }
          // index++ puts the members back in their group order, starting at the slot the merged
          // node held.
          list.add(index++, item);
        }
      }
    }
  }

  /**
   * Applies the layout algorithm to position items in the chain. This is the main method that orchestrates the entire
   * layout process.
   *
   * @param chain the chain to position
   */
  final void apply(ItemChain chain) {
    final ArrayList<SegmentGroup> blocks = collectBlocks(chain);
    // Groups are collapsed before sorting so that each group is positioned as a single item.
    placeBlocks(chain, blocks);

    comparator.assignRanks(chain);
    comparator.reversed = false;
    Collections2.sort(chain.getItems(), comparator::compare);
    // split the sorted items into runs of overlapping bounds
    NodeList<NodeList<GroupNode>> subs = new NodeList<NodeList<GroupNode>>();
    NodeList<GroupNode> sub = new NodeList<GroupNode>();
    Interval overlap = null;
    for (int x = 0; x < chain.size(); x++) {
      final GroupNode di = chain.itemAt(x);
      final Interval bounds = di.getBounds();
      if (overlap == null) {
        overlap = bounds;
      } else if (overlap.intersectsWithin(bounds, 1e-6)) {
        overlap = new Interval(Math.max(bounds.getMin(), overlap.getMin()), Math.max(bounds.getMax(), overlap.getMax()));
      } else {
        subs.add(sub);
        sub = new NodeList<GroupNode>();
        overlap = bounds;
      }
      sub.add(di);
    }
    subs.add(sub);

    // Each run is sorted again in reverse order; ensureSorted leaves the comparator reversed so
    // these sorts stay consistent.
    comparator.reversed = true;
    for (NodeList<GroupNode> subItem : subs) {
      subItem.sort(comparator);
      placeGroup(chain, subItem);
    }

    // Members are restored last, after the merged nodes have received their positions.
    mergeBlocks(chain);
  }

  /**
   * Positions the items of one group of overlapping bounds.
   *
   * @param chain the chain of items
   * @param sub   the items of the group
   */
  private void placeGroup(ItemChain chain, NodeList<GroupNode> sub) {
    // simple case: one item per interval/group
    if (sub.size() == 1) {
      placeSingle(chain, sub);
      return;
    }

    // count must be set before reserve, because fitRange and the propagation methods read the
    // field.
    this.count = sub.size();
    this.reserve(sub.size());
    double minValue = Double.MAX_VALUE;
    double maxValue = -Double.MAX_VALUE;

    int x = 0;

    for (GroupNode item : sub) {
      minValue = Math.min(minValue, item.getBounds().getMin());
      maxValue = Math.max(maxValue, item.getBounds().getMax());
      items[x++] = item;
    }

    Interval compact = new Interval(minValue, maxValue);

    // calculate minimum and maximum positions by propagating the constraints
    int[] mins = this.fitRange(minPositions, compact, true);
    int[] maxs = this.fitRange(maxPositions, compact, false);

    double[] assigned = null;

    // Both directions fit at full spacing and in the same item order, so each item gets the
    // midpoint of its two positions (assigned stays null).
    if (mins[0] == STATE_TWO && maxs[0] == STATE_TWO && mins[1] == maxs[1]) {
      assigned = null;// use the midpoint of minimum and maximum positions
    }
    // if the maximum positions were fit into the range
    else if ((maxs[0] == STATE_TWO) || ((mins[0] != STATE_TWO && maxs[0] == STATE_ONE))) {
      assigned = maxPositions;
    }
    // if the minimum positions were fit into the range
    else if (mins[0] == STATE_TWO || mins[0] == STATE_ONE) {
      assigned = minPositions;
    }
    // choose the one that was hit less often
    else {
      // Neither direction fit; the one with fewer ties wins, and an equal count goes to the
      // minimum positions.
      int minTies = countTies(minPositions, true);
      int maxTies = countTies(maxPositions, false);
      if (maxTies < minTies) {
        assigned = maxPositions;
      } else {
        assigned = minPositions;
      }
    }

    // In the midpoint case maxs is used, which has the same order indicator as mins.
    int[] src = assigned == minPositions ? mins : maxs;

    GroupNode[] vi = items;
    // The positions array is indexed in the order it was computed in, so items must be read in
    // that same order.
    if (src[1] == SIDE_SECOND) {
      vi = itemsByMin;
    } else if (src[1] == SIDE_THIRD) {
      vi = itemsByMax;
    } else {
      vi = items;
    }

    for (int y = 0; y < this.count; y++) {
      GroupNode item = vi[y];
      if (item.isFixed()) {
        chain.setPosition(item, item.getFixedValue());
      } else {
        double minv = assigned == null ? ((minPositions[y] + maxPositions[y]) * 0.5) : assigned[y];
        if (spacing != null && !item.isFixed()) {
          // A negative level means the spacing policy leaves the position unchanged.
          int spacingLevel = spacing.levelFor(item.getBounds(), item.getSide(), 2);
          if (spacingLevel >= 0) {
            minv = this.spacing.adjust(minv, item.getBounds(), item.getSide(), spacingLevel);
          }
        }

        chain.setPosition(item, minv);
      }
    }
  }

  /**
   * Positions a single item without the need for constraint propagation. Used when there is only one item in a merged group
   * or chain.
   *
   * @param chain the chain of items
   * @param sub   the sub-list containing a single group node
   */
  private void placeSingle(ItemChain chain, NodeList<GroupNode> sub) {
    GroupNode item = sub.first();
    if (item.isFixed()) {
      chain.setPosition(item, item.getFixedValue());
    } else {
      Interval bounds = item.getBounds();
      // A lone item is placed at the centre of its bounds unless it is fixed.
      double center = bounds.getCenter();
      if (spacing != null) {
        int level = spacing.levelFor(bounds, item.getSide(), 2);
        if (level >= 0) {
          center = spacing.adjust(center, bounds, item.getSide(), level);
        }
      }
      chain.setPosition(item, center);
    }
  }

  /**
   * Calculates valid positions for items within the given coordinate range. Determines if it's possible to find positions
   * that satisfy all constraints.
   *
   * @param values the array to store calculated positions in
   * @param range  the coordinate range available for positioning
   * @param min    true for minimum constraints, false for maximum constraints
   * @return an array with two elements: constraint satisfaction level and sort order indicator
   */
  private int[] fitRange(double[] values, Interval range, boolean min) {
    int state = STATE_NONE;
    int side = SIDE_FIRST;
    // Balancing is only tried if the range can hold count - 1 gaps of one unit; five items need a
    // range length of at least 4.
    if (range.getLength() >= (count - 1) * unitValue) {
      state = tryBalance(values, min);
      if (state == STATE_NONE) {
        ensureSorted(min);

        // The first attempt used the original order; the retry uses the order sorted by the chosen
        // side, and currentItems is restored right after.
        currentItems = min ? itemsByMin : itemsByMax;
        state = tryBalance(values, min);
        currentItems = items;

        if (state != STATE_NONE) {
          side = min ? SIDE_SECOND : SIDE_THIRD;
        }
      }
    }

    // Fallback: propagation without balancing clamps each item to its bounds, so gaps may shrink
    // below the minimum spacing.
    if (state == STATE_NONE) {
      ensureSorted(min);
      currentItems = min ? itemsByMin : itemsByMax;
      if (min) {
        propagateForward(values, unitValue, false);

        currentItems = items;

        int ties = countTies(minPositions, true);
        side = SIDE_SECOND;
        if (ties > 0) {
          // A second run in the original order (currentItems was just reset) replaces the sorted
          // result only if it has fewer ties, and the order indicator switches back to SIDE_FIRST.
          double[] backup = new double[count];
          propagateForward(backup, unitValue, false);
          int secondTies = countTies(backup, true);
          if (secondTies < ties) {
            minPositions = backup;
            side = SIDE_FIRST;
          }
        }
      } else {
        propagateBackward(values, unitValue, false);

        currentItems = items;

        int ties = countTies(maxPositions, false);
        side = SIDE_THIRD;
        if (ties > 0) {
          double[] backup = new double[count];
          propagateBackward(backup, unitValue, false);
          int secondTies = countTies(backup, false);
          if (secondTies < ties) {
            maxPositions = backup;
            side = SIDE_FIRST;
          }
        }
      }
    }

    return new int[] {state, side};
  }

  /**
   * Ensures the items are sorted according to the specified constraint direction. Sorts by minimum positions if
   * {@code minimum} is true, otherwise sorts by maximum positions.
   *
   * @param minimum true for sorting by minimum positions, false for maximum positions
   */
  private void ensureSorted(boolean minimum) {
    // Each sorted copy is built at most once per group, since reserve clears it.
    if (minimum && itemsByMin == null) {
      itemsByMin = new GroupNode[this.count];
      System.arraycopy(items, 0, itemsByMin, 0, this.count);
      comparator.alignment = Alignment.MINIMUM;
      comparator.reversed = false;
      Collections2.sort(itemsByMin, comparator::compare);
      // The comparator is put back to reversed and centre-aligned, because the remaining runs in
      // apply are still sorted with it.
      comparator.reversed = true;
      comparator.alignment = Alignment.CENTER;
    }

    if (!minimum && itemsByMax == null) {
      itemsByMax = new GroupNode[this.count];
      System.arraycopy(items, 0, itemsByMax, 0, this.count);
      comparator.alignment = Alignment.MAXIMUM;
      comparator.reversed = false;
      Collections2.sort(itemsByMax, comparator::compare);
      comparator.reversed = true;
      comparator.alignment = Alignment.CENTER;
    }
  }

  /**
   * Attempts to balance spacing between items to match the target range. Iteratively reduces spacing factor until a valid
   * solution is found.
   *
   * @param values  the array to store calculated positions in
   * @param forward true for forward propagation, false for backward
   * @return the result state indicating success, partial success, or failure
   */
  private int tryBalance(double[] values, boolean forward) {
    int result;
    // Spacing shrinks by 20% each round. A gap of 10 floors to 10, 8, 6, ... until 10 * 0.8^11 is
    // about 0.86, which floors to 0 and ends the loop with STATE_THREE.
    double factor = 1.0;
    do {
      result = forward
          ? propagateForward(values, factor, true)
          : propagateBackward(values, factor, true);
    } while ((result == STATE_NONE) && ((factor *= 0.8) > 0));
    // STATE_THREE means every gap would be below one unit, which callers treat as a failed
    // balance.
    return result == STATE_THREE ? STATE_NONE : result;
  }

  /**
   * Propagates constraints in the forward direction. Calculates positions starting from the first item and adjusting based
   * on minimum spacing requirements.
   *
   * @param values  the array to store calculated positions in
   * @param factor  the spacing reduction factor
   * @param balance whether to check for exact spacing requirements
   * @return the result state indicating success, partial success, or failure
   */
  private int propagateForward(double[] values, double factor, boolean balance) {
    // The first item is pinned to its own minimum; count must be at least 1.
    values[0] = currentItems[0].getBounds().getMin();
    for (int x = 1; x < count; x++) {
      GroupNode item = currentItems[x];

      // Gaps are floored to whole units; a zero spacing stops balancing immediately with
      // STATE_THREE.
      double minSpace = Math.floor(this.minSpacing(item, currentItems[x - 1]) * factor);
      if (balance && minSpace < 1) {
        return STATE_THREE;
      }

      double next = Math.max(values[x - 1] + minSpace, item.getBounds().getMin());
      // An item pushed past its maximum fails a balancing pass; otherwise it is clamped to the
      // maximum and the gap before it shrinks.
      if (next > item.getBounds().getMax()) {
        if (balance) {
          return STATE_NONE;
        }
        next = item.getBounds().getMax();
      }
      values[x] = next;
    }
    // STATE_TWO means full spacing was kept; STATE_ONE means spacing had to be reduced.
    return factor == 1.0 ? STATE_TWO : STATE_ONE;
  }

  /**
   * Propagates constraints in the backward direction. Calculates positions starting from the last item and adjusting based
   * on minimum spacing requirements.
   *
   * @param values  the array to store calculated positions in
   * @param factor  the spacing reduction factor
   * @param balance whether to check for exact spacing requirements
   * @return the result state indicating success, partial success, or failure
   */
  private int propagateBackward(double[] values, double factor, boolean balance) {
    // Mirror of propagateForward: the last item is pinned to its maximum and positions are filled
    // towards the front.
    values[count - 1] = currentItems[count - 1].getBounds().getMax();
    for (int x = count - 2; x >= 0; x--) {
      GroupNode item = currentItems[x];

      double minSpace = Math.floor(this.minSpacing(item, currentItems[x + 1]) * factor);
      if (balance && minSpace < 1) {
        return STATE_THREE;
      }

      double next = Math.min(values[x + 1] - minSpace, item.getBounds().getMax());
      if (next < item.getBounds().getMin()) {
        if (balance) {
          return STATE_NONE;
        }
        next = item.getBounds().getMin();
      }
      values[x] = next;
    }
    return factor == 1.0 ? STATE_TWO : STATE_ONE;
  }

  /**
   * Calculates the minimum spacing required between two adjacent nodes. Considers the spacing policy, and offset.
   *
   * @param a the first node
   * @param b the second node
   * @return the minimum spacing required between the two nodes
   */
  private double minSpacing(GroupNode a, GroupNode b) {
    double minDistance = this.spacing != null ? this.spacing.minGap() : 0;
    // The gap is the largest of the policy gap and both offsets; without a policy only the offsets
    // count.
    return Math.max(minDistance, Math.max(a.getOffset(), b.getOffset()));
  }

  /**
   * Counts how many times positions in the values array bounced back toward their starting positions. This helps measure how
   * effectively the propagation respected the intended direction of progress.
   *
   * When propagating forward minimums (minimum = true), we look for positions that move backward. When propagating backward
   * maximums (minimum = false), we look for positions that move forward. We also count positions that barely move (less than
   * 1 unit), which suggests the propagation got stuck.
   *
   * @param values  array of calculated positions to analyze
   * @param forward direction we were trying to propagate (true = forward, false = backward)
   * @return count of positions that moved opposite to expected or barely moved
   */
  private int countTies(double[] values, boolean forward) {
    // start at the first position in the direction of propagation
    double last = forward ? values[0] : values[count - 1];
    int pos = forward ? 1 : count - 2;
    int ties = 0;

    // walk through each position and compare it to the previous one
    while ((forward ? pos < count : pos >= 0)) {
      double cur = values[pos];

      if (forward) {
        if (cur < last) {
          ties++; // moved backwards - bad!
        } else {
          if (Math.abs(cur - last) < 1) {
            ties++; // barely moved - also bad
          }
          last = cur;
        }
      } else // backward
      {
        if (cur > last) {
          ties++; // this one moved in reverse direction - it's a "tie" with the expected direction
        } else {
          if (Math.abs(cur - last) < 1) {
            ties++; // this one barely moved - suspicious
          }
          last = cur;
        }
      }
      pos = forward ? (pos + 1) : (pos - 1);
    }
    return ties;
  }
}
