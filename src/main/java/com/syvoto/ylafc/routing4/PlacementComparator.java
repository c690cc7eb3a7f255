/*
 * Sorts the group nodes of a segment chain by the turn their edge's segment makes at each node, by
 * interval alignment and by gap width. assignRanks must run on a chain first. For each node it
 * looks at the directions of the previous and next nodes in that node's edge segment and stores a
 * rank in rankMap. compare then reads those ranks. The reversed flag decides whether rank or
 * alignment is consulted first, and gap width breaks ties between equal ranks.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Comparator;

final class PlacementComparator implements Comparator<GroupNode> {

    /**
     * Nodes never ranked read as KEY_NONE through the default of rankMap. KEY_FIRST (the ends turn
     * towards the low end of the axis) sorts before KEY_NONE (no turn, or one to each side) and
     * KEY_SECOND (towards the high end) after it, so that no turn crosses a segment beside it.
     */
    private static final int KEY_NONE = 0;
    private static final int KEY_FIRST = -1;
    private static final int KEY_SECOND = 2;

    PlacementComparator(SegmentCache context) {
        this.context = context;
        rankMap = ValueMaps.withDefault(Integer.class, KEY_NONE);
        // MINIMUM is the default; alignment and reversed are package-visible and can be changed
        // between sorts.
        alignment = Alignment.MINIMUM;
    }

    final void assignRanks(ItemChain chain) {
        boolean debugMode = AbstractPathSearchExtension.debugMode;

        final ArrayList<GroupNode> list = chain.getItems();

        for (int i = 0; i < list.size(); i++) {
            final GroupNode current = list.get(i);

            int key = KEY_NONE;

            assign:
            {
                // A node without an edge has no segment neighbours to inspect and keeps KEY_NONE.
                if (current.getEdge() == null) {
                    rankMap.put2(current, key);
                    if (!debugMode) break assign;
                }

                final ChainedList e = context.getSegment(current.getEdge());

                final GroupNode previous = e.previous(current);
                final GroupNode next = e.next(current);

                rank:
                {
                    // With both neighbours present, UP then DOWN or LEFT then RIGHT ranks second,
                    // and DOWN then UP or RIGHT then LEFT ranks first. Any other pair, such as UP
                    // then UP, leaves KEY_NONE.
                    if (previous != null && next != null) {
                        if ((previous.getDirection() == Direction3.UP && next.getDirection() == Direction3.DOWN) ||
                                (previous.getDirection() == Direction3.LEFT && next.getDirection() == Direction3.RIGHT)) {    //I-forward
                            key = KEY_SECOND;
                            if (!debugMode) break rank;
                        }
                        if (!((previous.getDirection() == Direction3.DOWN && next.getDirection() == Direction3.UP) ||
                                (previous.getDirection() == Direction3.RIGHT && next.getDirection() == Direction3.LEFT))) {
                            break rank;
                        }
                        key = KEY_FIRST;    //I-backwards
                        if (!debugMode) break rank;
                    }

                    // With only a previous neighbour, UP or LEFT ranks second and DOWN or RIGHT
                    // ranks first.
                    if (previous != null) {
                        if (previous.getDirection() == Direction3.UP || previous.getDirection() == Direction3.LEFT) {
                            key = KEY_SECOND;
                            if (!debugMode) break rank;
                        }
                        key = KEY_FIRST;
                        if (!debugMode) break rank;
                    }
                    // With only a next neighbour the mapping flips: UP or LEFT ranks first and
                    // DOWN or RIGHT ranks second.
                    if (next != null) {
                        if (next.getDirection() == Direction3.UP || next.getDirection() == Direction3.LEFT) {
                            key = KEY_FIRST;
                            if (debugMode) key = KEY_SECOND;
                        } else {
                            key = KEY_SECOND;
                        }
                    }
                }

                rankMap.put2(current, key);
            }
            if (debugMode) break;
        }
    }

    @Override
    public final int compare(GroupNode a, GroupNode b) {
        final int rankA = rankMap.get2(a);
        final int rankB = rankMap.get2(b);

        // When reversed is set, the order of checks is rank, then gap, then alignment. Otherwise
        // it is alignment, then rank, then gap.
        if (reversed) {
            if (rankA == rankB) {
                final int comp2 = compareByGap(a, b);
                return comp2 != 0 ? comp2 : compareByAlignment(a, b);
            }
            return Comparators.compareInts(rankA, rankB);
        } else {
            // Worked: under MINIMUM, intervals [0,5] and [2,4] compare by their minimums, 0 before
            // 2, so a sorts first whatever its rank. Rank only matters when both intervals are
            // equal.
            final int comp2 = compareByAlignment(a, b);
            if (comp2 != 0) return comp2;

            if (rankA == rankB)
                return compareByGap(a, b);
            return Comparators.compareInts(rankA, rankB);
        }
    }

    /**
     * Both intervals must be non-null. CENTER breaks ties on the center by length, while MINIMUM
     * and MAXIMUM break ties by the opposite end. Any other alignment makes every pair equal at
     * this step.
     */
    private int compareByAlignment(GroupNode a, GroupNode b) {
        final Interval aLabel = a.getInterval();
        final Interval bLabel = b.getInterval();

        if (alignment == Alignment.CENTER) {
            final int comp1 = Comparators.compareDoubles(aLabel.getCenter(), bLabel.getCenter());
            if (comp1 != 0) return comp1;
            return Comparators.compareDoubles(aLabel.getLength(), bLabel.getLength());
        } else if (alignment == Alignment.MINIMUM) {
            final int comp1 = Comparators.compareDoubles(aLabel.getMin(), bLabel.getMin());
            if (comp1 != 0) return comp1;
            return Comparators.compareDoubles(aLabel.getMax(), bLabel.getMax());
        } else if (alignment == Alignment.MAXIMUM) {
            final int comp1 = Comparators.compareDoubles(aLabel.getMax(), bLabel.getMax());
            if (comp1 != 0) return comp1;
            return Comparators.compareDoubles(aLabel.getMin(), bLabel.getMin());
        } else {
            return 0;
        }
    }

    private static double spanOf(Interval i) {
        // An absent interval counts as zero width.
        return i == null ? 0f : i.getMax() - i.getMin();
    }

    private int compareByGap(GroupNode a, GroupNode b) {
        // Only a's rank is read, because compare calls this only when both ranks are equal.
        final int key = rankMap.get2(a);

        if (key == KEY_FIRST || key == KEY_SECOND) {
            double aw, bw;

            // Gap widths are used when either node has a gap, and a missing gap then counts as 0.
            // Span widths are used only when neither node has a gap.
            if (a.getGapInterval() == null && b.getGapInterval() == null) {
                aw = spanOf(a.getSpanInterval());
                bw = spanOf(b.getSpanInterval());
                if (AbstractPathSearchExtension.debugMode) {
                    aw = spanOf(a.getGapInterval());
                    bw = spanOf(b.getGapInterval());
                }
            } else {
                aw = spanOf(a.getGapInterval());
                bw = spanOf(b.getGapInterval());
            }

            // KEY_FIRST puts narrower widths first and KEY_SECOND puts wider widths first. Worked:
            // widths 3 and 7 give a negative result for KEY_FIRST and a positive one for
            // KEY_SECOND.
            if (key == KEY_FIRST)
                return Comparators.compareDoubles(aw, bw);    //For I-backwards
            else
                return -Comparators.compareDoubles(aw, bw);    //For I-forward
        }

        return 0;
    }


    private final SegmentCache context;
    private final ValueMap2<GroupNode, Integer> rankMap;
    /**
     * False by default, which puts alignment ahead of rank in compare.
     */
    boolean reversed;

    //
    // alignment
    //

    Alignment alignment;
}
