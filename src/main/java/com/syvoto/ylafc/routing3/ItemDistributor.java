/*
 * Places the edges of a bundle at evenly spaced slot positions along an interval of a node side,
 * snapped to the grid of a GridAligner. A segment whose grid mode is DEFAULT goes to
 * BendSpacingLayout instead; otherwise the inherited routeSegmentGroups is used and routeGroup
 * lays out one group of port chunks. routeGroup gets slots from computeSlots, which snaps the
 * interval start to the grid and builds either plain grid slots or a refined grid. It then hands
 * each chunk a run of slots for placeItem, splitting them by computeSpans when there are fewer
 * slots than edges.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;

class ItemDistributor extends AbstractSegmentRouter {

    @Nonnull
    private final GridAligner strategy;

    public ItemDistributor(@Nonnull GraphItemContext context, @Nonnull LayerSequencer2 grid,
                           @Nonnull GridAligner strategy) {
        super(context, grid);
        this.strategy = strategy;
    }


    /**
     * Picks the layout by the segment node's grid mode: DEFAULT delegates the whole bundle to a
     * new BendSpacingLayout, and any other mode routes through the base class with reverse false.
     */
    @Override
    public void accept(@Nonnull EdgeBundle bundle,
                       @Nonnull Interval bent) {
        Node segment = bundle.getSegment();
        GridAlignment gridAlignment = strategy.getGridMode(segment, segment.getGraph());
        if (gridAlignment == GridAlignment.DEFAULT) {
            new BendSpacingLayout(context, grid).accept(bundle, bent);
        } else {
            routeSegmentGroups(bundle, bent, false);
        }
    }

    @Override
    protected void routeGroup(@Nonnull Node segment, @Nonnull NodeSide nodeSide,
                              @Nonnull ArrayList<PortChunk> chunks, @Nonnull Interval interval, boolean reverse) {
        int accu = CollectionUtils.sum(chunks, PortChunk::getSize);
        SlotSequence slots = computeSlots(segment, context.getNodeContext(segment).getContext(), nodeSide, interval, reverse, accu);

        if (slots.getCount() >= accu) {
            {
                // With enough slots, the used ones get a whole-number stride and are centered: 12
                // slots for 4 items give stride 11 / 3 = 3 and excess 12 - 9 - 1 = 2, so slots 1,
                // 4, 7 and 10 are used, and a single item takes the middle slot.
                int realSpacing = accu > 1 ? (slots.getCount() - 1) / (accu - 1) : 1;
                int excess = slots.getCount() - realSpacing * (accu - 1) - 1;
                slots = slots.scaledSequence(excess / 2, accu, realSpacing);
            }
            int at = 0;
            for (PortChunk chunk : chunks) {
                placeItem(segment, nodeSide, chunk, slots.subSequence(at, chunk.getSize()), reverse);
                at += chunk.getSize();
            }
            return;
        }

        // Fewer slots than items, so each chunk gets a proportional share; a chunk whose share is
        // 0 still gets one slot, the one at the current position, overlapping the next chunk,
        // because at advances only by the real share.
        int[] slotCount = computeSpans(chunks, accu, slots.getCount());
        int at = 0;
        int a = 0;
        while (a < chunks.size()) {
            PortChunk chunk = chunks.get(a);
            int delta = Math.max(slotCount[a], 1);
            // once all slots are taken, the last one is shared
            int first = at == slots.getCount() ? at - 1 : at;
            placeItem(segment, nodeSide, chunk, slots.subSequence(first, delta), reverse);
            at += slotCount[a];
            a++;
        }
    }

    private static final double TOLERANCE = 1.0e-3;

    /**
     * Splits totalSlots among the chunks in proportion to their sizes with largest-remainder
     * rounding; when there are at least as many slots as chunks, each chunk first gets one slot
     * and only the rest is shared by weight, otherwise shares may be 0.
     */
    private static int[] computeSpans(@Nonnull ArrayList<PortChunk> chunks,
                                      int totalWeight, int totalSlots) {
        int[] slotCount = new int[chunks.size()];
        if (chunks.size() == 1) {
            slotCount[0] = totalSlots;
            return slotCount;
        }
        int spare = totalSlots;
        if (chunks.size() <= totalSlots) {
            int a = 0;
            while (a < slotCount.length) {
                slotCount[a] = 1;
                a++;
            }
            spare = totalSlots - chunks.size();
            totalWeight -= chunks.size();
        }

        if (spare == 0) {
            return slotCount;
        }
        // E.g. sizes 5, 3, 2 on 4 slots: each gets 1, leaving spare 1 and weight 7; the extra
        // shares 4/7, 2/7 and 1/7 all floor to 0 with remainders 4, 2 and 1, so the leftover slot
        // goes to the first chunk, giving 2, 1, 1.
        IndexedRemainder[] remainders = new IndexedRemainder[chunks.size()];
        int accu = 0;
        int a = 0;
        while (a < chunks.size()) {
            int otherSize = chunks.get(a).getSize() - slotCount[a];
            slotCount[a] += otherSize * spare / totalWeight;
            accu += slotCount[a];
            remainders[a] = new IndexedRemainder(a, (otherSize * spare) % totalWeight);
            a++;
        }
        // Sorted by descending remainder, ties putting the higher index first; the slots still
        // unassigned go one each to the chunks at the front of that order.
        Collections2.sort(remainders, (x, y) -> y.compareTo(x));
        for (IndexedRemainder rem : CollectionUtils.take(Adapters.asIterable(remainders), totalSlots - accu)) {
            int index = rem.getIndex();
            slotCount[index]++;
        }
        return slotCount;
    }

    /**
     * One edge per slot if they fit; otherwise edges fill the slots in consecutive runs, the first
     * longerRuns runs one edge longer. E.g. 7 edges on 3 slots: runs of 3, 2, 2.
     */
    private void placeItem(@Nonnull Node segment, @Nonnull NodeSide nodeSide, @Nonnull PortChunk chunk, @Nonnull SlotSequence positions, boolean reverse) {
        int totalSize = chunk.getEdges().size();

        if (totalSize <= positions.getCount()) {
            int j = 0;
            for (Edge edge : chunk.getEdges()) {
                double position = positions.slotAt(j);
                applySegment(segment, nodeSide, reverse, edge, position);
                j++;
            }
            return;
        }
        // j is the slot of the current run and at the edges still to place in it; j starts at -1
        // so the first edge moves it to slot 0.
        int j = -1;
        int chunkSize = totalSize / positions.getCount();
        int longerRuns = totalSize % positions.getCount();
        int at = 0;
        for (Edge edge : chunk.getEdges()) {
            if (at == 0) {
                at = chunkSize + (++j < longerRuns ? 1 : 0);
            }
            double position = positions.slotAt(j);
            applySegment(segment, nodeSide, reverse, edge, position);
            at--;
        }
    }

    /**
     * Snaps the interval start on this side to the grid and shifts it with offsetBy; ON_GRID mode
     * keeps the plain grid step and may give fewer slots than neededSlots, while other modes
     * refine the step in createSlotsWithCount.
     */
    @Nonnull
    private SlotSequence computeSlots(@Nonnull Node segment, @Nonnull Axis crossAxis, @Nonnull NodeSide nodeSide, @Nonnull Interval interval, boolean reverse, int neededSlots) {
        boolean horizontal = nodeSide.isHorizontal();
        double delta = strategy.pickGridComponent(crossAxis, horizontal);
        double point = horizontal ? nodeSide.createLocation(interval.getStart(), reverse).x :
                nodeSide.createLocation(interval.getStart(), reverse).y;
        int side = nodeSide.getSide();
        // BOTTOM and LEFT sides snap down to the grid, the others up; reversing swaps this
        double border = (Objects.equals(side, NodeSide.BOTTOM) || Objects.equals(side, NodeSide.LEFT)) ^ reverse ? strategy.floorToGridWithOffset(point, delta) : strategy.ceilToGridWithOffset(point, delta);
        border = nodeSide.offsetBy(border, reverse);
        if (strategy.getGridMode(segment, segment.getGraph()) == GridAlignment.ON_GRID) {
            return createSlots(interval, border);
        }
        return createSlotsWithCount(interval, border, neededSlots);
    }

    /**
     * Lists grid points from begin to the interval end and drops one that sits on an open end, but
     * never the last remaining slot; a begin past the end yields a single slot at the interval
     * center.
     */
    @Nonnull
    private SlotSequence createSlots(@Nonnull Interval interval, double begin) {
        double gridSpacing = strategy.getGridSize();
        if (begin > interval.getEnd()) {
            return new SlotSequence(interval.getCenter(), 1, gridSpacing);
        }
        // E.g. begin 0, interval 0 to 20 with both ends open, step 10: n = 3 for 0, 10 and 20,
        // then both ends are dropped, leaving the single slot 10.
        int n = (int) Math.floor((interval.getEnd() - begin) / gridSpacing) + 1;
        if (n == 1) {
            return new SlotSequence(begin, n, gridSpacing);
        }
        if (interval.isLeftOpen() && begin <= interval.getStart()) {
            n--;
            begin += gridSpacing;
        }
        if (n == 1) {
            return new SlotSequence(begin, n, gridSpacing);
        }
        if (interval.isRightOpen() && begin + gridSpacing * (n - 1) >= interval.getEnd()) {
            n--;
        }
        return new SlotSequence(begin, n, gridSpacing);
    }

    @Nonnull
    private SlotSequence createSlotsWithCount(@Nonnull Interval interval, double begin, final int neededCount) {
        if (interval.getLength() == 0) {
            // can't fit anything here
            return new SlotSequence(interval.getStart(), 1, 0D);
        }
        // Gaps wanted when open ends must stay free: one between each pair of slots plus one per
        // open end. E.g. 3 slots in length 0.3 with both ends open need 4 gaps of 0.075, below
        // 0.1, so slots sit at start + 0.075, 0.15 and 0.225.
        int segmentWishCount = neededCount - 1 + interval.countOpenEnds();
        if (interval.getLength() / segmentWishCount < 0.1) {
            double minGap = interval.getLength() / segmentWishCount;
            double firstSlot = interval.isLeftOpen() ? interval.getStart() + minGap : interval.getStart();
            return new SlotSequence(firstSlot, neededCount, minGap);
        }
        double spacing = strategy.getGridSize();
        int slots = countSlots(interval, begin, spacing);
        while (slots < neededCount) {
            // Each halving may also move begin back one new step when that stays inside the
            // interval, e.g. step 10 becomes 5 and begin 20 becomes 15, gaining a slot before the
            // snapped border.
            spacing /= 2d;
            if (begin - spacing >= interval.getStart()) {
                begin -= spacing;
            }
            slots = countSlots(interval, begin, spacing);
        }
        if (interval.isLeftOpen() && begin <= interval.getStart()) {
            begin += spacing;
        }
        return new SlotSequence(begin, slots, spacing);
    }

    /**
     * Counts grid points from begin to the interval end inclusive, less one for each open end such
     * a point lands on, and 0 when begin lies past the end.
     */
    private static int countSlots(@Nonnull Interval interval, double begin, double spacing) {
        double v = interval.getEnd() - begin;
        if (v < 0) {
            return 0;
        }
        int k = (int) Math.floor(v / spacing) + 1;
        if (interval.isRightOpen() && begin + spacing * (k - 1) >= interval.getEnd()) {
            k--;
        }
        if (interval.isLeftOpen() && begin <= interval.getStart()) {
            k--;
        }
        return k;
    }

    /**
     * Pairs a chunk index with its rounding remainder; orders by remainder, then index, ranks null
     * below any instance and treats only the same instance as equal.
     */
    private static final class IndexedRemainder implements Comparable<IndexedRemainder> {
        private final int index;
        private final int remainder;

        public IndexedRemainder(int index, int remainder) {
            this.index = index;
            this.remainder = remainder;
        }

        public final int getIndex() {
            return index;
        }

        private int getRemainder() {
            return remainder;
        }

        @Override
        public final int compareTo(@Nullable IndexedRemainder other) {
            if (Objects.equals(this, other)) {
                return 0;
            }

            if (Objects.equals((Object) null, (Object) other)) {
                return 1;
            }
            int r = Integer.compare(getRemainder(), other.getRemainder());
            if (r != 0) {
                return r;
            }

            return Integer.compare(getIndex(), other.getIndex());
        }


    }

    private static final class SlotSequence {
        private final double start;
        private final int count;
        private final double step;

        public SlotSequence(double start, int count, double step) {
            this.start = start;
            this.count = count;
            this.step = step;
        }

        public final double getStart() {
            return start;
        }

        public final int getCount() {
            return count;
        }

        private double getStep() {
            return step;
        }

        public final double getEnd() {
            return getStart() + (getCount() - 1) * getStep();
        }

        public final double slotAt(int index) {
            return getStart() + index * getStep();
        }


        @Nonnull
        public final SlotSequence subSequence(int start, int count) {
            return new SlotSequence(slotAt(start), count, getStep());
        }

        /**
         * Keeps every factor-th slot starting at index start, e.g. start 1 and factor 3 on step 10
         * give offsets 10, 40, 70 from the original start.
         */
        @Nonnull
        public final SlotSequence scaledSequence(int start, int count, int factor) {
            return new SlotSequence(slotAt(start), count, getStep() * factor);
        }
    }


}
