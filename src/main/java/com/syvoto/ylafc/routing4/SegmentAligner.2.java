package com.syvoto.ylafc.routing4;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.BitFlags;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.ListUtils;

final class SegmentAligner {
    /**
     * Tolerance used when comparing positions with interval bounds and free range widths.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * Minimum separation between items in strict mode. It is also the distance below which items
     * get linked.
     */
    private static final double GAP = 2.5;
    private final ItemChain chain;
    private final boolean reversed;
    private final SearchBudget budget;
    private final SpacingPolicy spacing;
    private final NeighborFinder forward;
    private final SwapNeighbors swap;
    private final GraphHelper helper;
    private RegionGraph regions;
    private double[] lengths;
    private boolean enabled = true;
    private boolean tight;

    /**
     * Both neighbour finders are sized from the chain here, so the chain must keep its size for
     * this aligner's lifetime.
     */
    SegmentAligner(ItemChain items, SearchBudget budget) {
        chain = items;
        this.budget = budget;
        reversed = items.isReversed();
        this.spacing = budget.getContext().getSpacingPolicy();
        forward = new NeighborFinder(this);
        swap = new SwapNeighbors(this);
        helper = budget.getGraph().getHelper().getGraphHelper();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Reorders the chain greedily and returns the best result found. The chain is left in the
     * order that produced that result.
     */
    public final SegmentAligner.Result align() {
        boolean dbg = DebugSettings.debugMode;
        ArrayList<GroupNode> items = chain.getItems();
        SegmentAligner.Result h = computeBest(false);
        boolean any = true;
        boolean candidate = h.hasFlaggedSpan();
        // Hill climbing. It stops when no span proposes a move, a pass found no improvement, the
        // helper reports done, or the remaining time is zero; debug mode ignores the time limit.
        outer:
        while (candidate && any && !helper.isDone() && (!DurationUtils.durationEquals(budget.getRemainingTime(), Duration.ZERO) || dbg)) {
            any = false;

            ArrayList<SegmentAligner.Span> all = h.spans;
            SegmentAligner.Span span = all.get(0);
            int index = 1;
            int skip = 0;

            // advance to the first span that proposes a move
            while (span != null) {
                boolean hasMove = span.hasMove();
                if (dbg) {
                    skip = hasMove ? 1 : 0;
                    break;
                }
                if (hasMove) {
                    break;
                }
                span = index < all.size() ? all.get(index++) : null;
            }

            while (span != null) {
                ++skip;
                candidate = skip % 2 != 0;
                if (dbg) {
                    continue outer;
                }
                // the budget is checked on every second trial move
                if (!candidate && (helper.isDone() || DurationUtils.durationEquals(budget.getRemainingTime(), Duration.ZERO) && !dbg)) {
                    break;
                }
                // Moves the item at index down when there is no upward move. Otherwise the item at
                // leftStart moves up to rightEnd, which findSpan always keeps above leftStart.
                int from = 0;
                int to = 0;
                if (span.rightEnd < 0) {
                    from = span.index;
                    to = span.leftEnd;
                } else if (span.leftStart < span.rightEnd) {
                    from = span.leftStart;
                    to = span.rightEnd;
                }

                // Trial move in place. The same remove/add pair in reverse below restores the
                // order exactly.
                GroupNode temp = items.remove(from);
                items.add(to, temp);
                SegmentAligner.Result r2 = this.computeBest(false);
                // Only a strict improvement is kept. A result tied in rank, total and span count
                // is rejected.
                if (r2.isBetterThan(h)) {
                    h = r2;
                    any = true;
                    break;
                }

                // undo the trial move
                temp = items.remove(to);
                items.add(from, temp);
                span = index < all.size() ? all.get(index++) : null;

                while (span != null) {
                    candidate = span.hasMove();
                    if (candidate) {
                        break;
                    }
                    span = index < all.size() ? all.get(index++) : null;
                }
            }
            candidate = h.hasFlaggedSpan();
        }
        return h;
    }

    /**
     * Scores the current order in escalating modes: loose, strict, strict with offsets, then with
     * the spacing grid. A stricter mode is tried only when the previous one produced no invalid
     * cell. With search set, a result containing an invalid cell is replaced by the previous
     * mode's result, so alignAll starts from a crossing-free result whenever one of the earlier
     * modes has one.
     */
    private SegmentAligner.Result computeBest(boolean search) {
        // Regions and offsets are rebuilt on every call because align reorders items between calls
        // and both are indexed by position.
        buildRegions();
        cacheLengths();
        SegmentAligner.Result best = evaluate(null, false, false);
        // In loose mode only invalid cells produce spans, so no spans means no crossing.
        if (best.spans.size() == 0) {
            SegmentAligner.Result r = evaluate(null, false, true);
            if (r.flagged) {
                return search ? best : r;
            } else {
                SegmentAligner.Result r2 = evaluate(null, true, true);
                if (spacing != null && !r2.flagged) {
                    SegmentAligner.Result r3 = evaluate(spacing, true, true);
                    return (search && r3.flagged) ? r2 : r3;
                }
                else {
                    return search && r2.flagged ? r : r2;
                }
            }
        }
        return best;
    }

    private SegmentAligner.Result evaluate(SpacingPolicy policy, boolean useLengths, boolean strict) {
        boolean dbg = DebugSettings.debugMode;
        SegmentAligner.Cell[] cells = new SegmentAligner.Cell[chain.size()];
        int sum = 0;
        ArrayList<SegmentAligner.Span> spans = new ArrayList<>();
        boolean crossing = false;

        boolean last = strict;
        for(int i = 0; i < chain.size(); ++i) {
            helper.invalidate();
            int ok = computeCell(i, cells, true, false, policy, useLengths, strict, forward);
            sum += ok;
            boolean invalid = cells[i].isInvalid();
            if (dbg){
                last = invalid;
                break;
            }
            crossing |= invalid;
            if (isAcceptable(cells[i], policy, useLengths, strict)) {
                spans.add(findSpan(i, cells, policy, useLengths, strict, ok));
            }
        }
        // Rank records the mode: 0 for loose, 1 for strict without offsets, 2 for offsets with a
        // policy, and 3 for offsets without one. Result.isBetterThan compares this value first.
        int rank = !last ? 0 : (!useLengths ? 1 : (policy != null ? 2 : 3));
        return new SegmentAligner.Result(cells, rank, sum, crossing, spans);
    }

    /**
     * A cell gets a span when it is invalid, or when it misses the highest flag this mode can
     * award. That flag is the grid for a movable item under a policy, min spacing when offsets are
     * used, and the overlap gap in strict mode.
     */
    private boolean isAcceptable(SegmentAligner.Cell cell, SpacingPolicy policy, boolean useLengths, boolean strict) {
        return cell.isInvalid() || !cell.satisfiesGrid() && (!cell.satisfiesSpacing() || policy != null && !cell.isFixed()) && (!cell.hasNoOverlap() || useLengths) && (!cell.isValid() || strict);
    }

    /**
     * Looks for a move that raises the rank sum. leftEnd is the lowest position from start up to
     * pos where moving the item at index down improves the sum over [leftEnd, index]. rightEnd is
     * the first position above start where moving the item at start up improves the sum over
     * [start, index]. Either one is -1 when no such position exists.
     */
    private SegmentAligner.Span findSpan(int index, SegmentAligner.Cell[] cells, SpacingPolicy policy, boolean useLengths, boolean strict, int base) {
        boolean dbg = DebugSettings.debugMode;
        Interval interval = chain.getItem(index).getInterval();
        // The downward search starts at the first earlier cell whose value reaches this item's
        // max, or at index if there is none.
        int limit = index;
        int start = 0;

        // the first earlier cell that already reaches beyond this item's range
        for (int i = 0; i < index; ++i) {
            double value = cells[i].value;
            double max = interval.getMax();
            int order = value > max ? 1 : (value == max ? 0 : -1);
            if (dbg) {
                start = order;
                break;
            }
            if (order >= 0) {
                limit = i;
                break;
            }
        }

        int pos = limit;
        int leftEnd = 0;
        int score = 0;
        int reference = 0;
        boolean measured = false;
        // look downwards for a position where the item would rank better
        while (pos >= 1) {
            swap.swap(index, pos);
            int rank = computeCell(pos, cells, false, false, policy, useLengths, strict, swap);
            if (dbg) {
                leftEnd = rank;
                score = rank;
                reference = base;
                measured = true;
                break;
            }
            // base is the item's rank at its own position. The first lower position that beats it
            // becomes the start of the span.
            if (rank > base) {
                start = pos;
                // When the trial cell was not pushed up to its interval min, the span reaches down
                // to the nearest earlier marked cell, or to 0.
                if (!tight) {
                    for (int j = pos - 1; j >= 0; --j) {
                        start = j;
                        if (cells[j].marked) {
                            break;
                        }
                    }
                }
                break;
            }
            --pos;
        }

        // leftEnd starts at start and may not pass pos.
        if (!measured) {
            leftEnd = start;
            score = leftEnd;
            reference = pos;
        }

        int first;
        int second;
        while (true) {
            if (score <= reference) {
                helper.invalidate();
                swap.swap(index, leftEnd);
                first = sumRange(cells, leftEnd, index, policy, useLengths, strict, swap);
                second = sumRange(cells, leftEnd, index, policy, useLengths, strict, forward);
                if (!dbg) {
                    if (first <= second) {
                        ++leftEnd;
                        score = leftEnd;
                        reference = pos;
                        continue;
                    }
                    first = leftEnd;
                    second = pos;
                }
            } else {
                first = leftEnd;
                second = pos;
            }
            break;
        }
        // leftEnd past pos means no improving position was found.
        if (first > second) {
            leftEnd = -1;
        }

        // Rank sum of the unchanged order over [start, index]; each trial must exceed it.
        int baseSum = sumRange(cells, start, index, policy, useLengths, strict, forward);
        int rightEnd = start + 1;
        int current;
        int bound;
        while (true) {
            if (rightEnd <= index) {
                swap.swap(start, rightEnd);
                current = sumRange(cells, start, index, policy, useLengths, strict, swap);
                bound = baseSum;
                if (dbg) {
                    break;
                }
                if (current <= bound) {
                    ++rightEnd;
                    continue;
                }
            }
            current = rightEnd;
            bound = index;
            break;
        }
        // rightEnd past index means no upward move of the start item helped.
        if (current > bound) {
            rightEnd = -1;
        }
        return new SegmentAligner.Span(index, leftEnd, start, rightEnd);
    }

    /**
     * Recomputes the cells from start to end into their scratch values under nf. Cells below start
     * are first reset to their committed values so the chain builds on the real order. Returns the
     * rank sum of the range.
     */
    private int sumRange(SegmentAligner.Cell[] cells, int start, int end, SpacingPolicy policy, boolean useLengths, boolean strict, NeighborFinder nf) {
        boolean dbg = DebugSettings.debugMode;
        int sum = 0;
        for(int i = 0; i < start; ++i) {
            cells[i].adjusted = cells[i].value;
            if (dbg) {
                sum = 1;
                break;
            }
        }

        for(int i = start; i <= end; ++i) {
            sum += computeCell(i, cells, true, true, policy, useLengths, strict, nf);
            if (dbg){
                return sum;
            }
        }
        return sum;
    }

    /**
     * Computes the cell for position i from the cell below it, so cells must be filled in
     * ascending order. nf chooses which item sits at i and where its linked neighbours sit, so the
     * same code can score trial moves. Each stage adds one Validity flag and returns early once
     * the next requirement no longer fits under the item's interval max. The returned number is
     * the cell's rank.
     */
    private int computeCell(int i, SegmentAligner.Cell[] cells, boolean store, boolean adjust, SpacingPolicy policy, boolean useLengths, boolean strict, NeighborFinder nf) {
        boolean dbg = DebugSettings.debugMode;
        int source = nf.left(i);
        GroupNode item = chain.getItem(source);
        boolean fixed = isFixedOrFlagged(item);
        SegmentAligner.Validity valid = fixed ? SegmentAligner.Validity.FIXED : SegmentAligner.Validity.of(0);
        // Separation this item needs: its cached offset when lengths are used, otherwise GAP in
        // strict mode and nothing in loose mode.
        double gap = useLengths ? lengths[source] : (strict ? GAP : 0.0);
        double min = item.getInterval().getMin();
        double max = item.getInterval().getMax();
        // -Double.MAX_VALUE means there is no bound below the first position. With adjust set, the
        // scratch values written by sumRange are read instead of the committed ones.
        double prev = i > 0 ? (adjust ? cells[i - 1].adjusted : cells[i - 1].value) : -1.7976931348623157E308;

        // The previous cell already lies above this interval, so the item cannot be placed without
        // crossing. The one exception is a fixed item within EPSILON of its max, which snaps to
        // max and stays VALID.
        if (prev > max) {
            SegmentAligner.Validity valid2;
            double prev2;
            if (fixed && prev < max + EPSILON) {
                valid2 = valid.or(SegmentAligner.Validity.VALID);
                prev2 = max;
                if (dbg){
                    valid2 = valid.or(SegmentAligner.Validity.INVALID);
                    prev2 = prev;
                }
            } else {
                valid2 = valid.or(SegmentAligner.Validity.INVALID);
                prev2 = prev;
            }
            return storeCell(i, cells, store, adjust, valid2, prev2, false);
        }

        SegmentAligner.Validity inRange = BitFlags.unionOf(valid, SegmentAligner.Validity.VALID);
        // Loose mode only keeps the order. The value is max(prev, min), and it is marked when the
        // interval min pushed it above prev.
        if (!strict) {
            boolean pushed = min > prev;
            return storeCell(i, cells, store, adjust, inRange, pushed ? min : prev, pushed);
        }

        double lowest = Math.max(prev, min);
        double neighborMax = -1.7976931348623157E308;
        double requiredMax = -1.7976931348623157E308;
        // The list is null when there are no lower neighbours. Otherwise it is the shared scratch
        // list, which the next lookup overwrites, so it is read completely here.
        IntList list = nf.getLowerNeighbors(i);
        if (list != null && list.size > 0) {
            for (int j = 0; j < list.size; ++j) {
                int k = list.items[j];
                int index = nf.right(k);
                // A cell that has not been computed yet reads as 0.
                double val = cells[index] != null ? (adjust ? cells[index].adjusted : cells[index].value) : 0.0;
                if (val > neighborMax) {
                    neighborMax = val;
                }

                // Required start above this neighbour: its value plus the larger of the two
                // separations. With val=10 and separations 3 and 5 this gives 15.
                double required = val + Math.max(useLengths ? lengths[k] : (strict ? GAP : 0.0), gap);
                if (required > requiredMax) {
                    requiredMax = required;
                }

                if (dbg){
                    break;
                }
            }
        }

        // Without linked lower neighbours, neighborMax stays at -Double.MAX_VALUE. Adding GAP to
        // it leaves it unchanged in double arithmetic, so only prev counts.
        double noOverlap = Math.max(prev, neighborMax + GAP);
        // There is no room for GAP above the closest linked neighbour. The cell stays VALID only
        // and keeps its lowest in-range value.
        if (noOverlap > max) {
            return storeCell(i, cells, store, adjust, inRange, lowest, false);
        }

        SegmentAligner.Validity apart = BitFlags.unionOf(inRange, SegmentAligner.Validity.SATISFIED_MIN_NO_OVERLAP_DIST);
        if (!useLengths) {
            return storeCell(i, cells, store, adjust, apart, Math.max(min, noOverlap), min > noOverlap);
        }

        double spaced = Math.max(noOverlap, lowest);
        double required = Math.max(prev, requiredMax);
        if (required > max) {
            return storeCell(i, cells, store, adjust, apart, spaced, false);
        }

        boolean pushed = min > required;
        SegmentAligner.Validity withSpacing = BitFlags.unionOf(apart, SegmentAligner.Validity.SATISFIES_MIN_SPACING);
        // Grid snapping is tried only with a policy and only for items that may move.
        // SATISFIES_GRID is set nowhere else, so a cell carrying it always comes from an
        // evaluation with a non-null spacing policy.
        if (policy != null && !fixed) {
            double from = Math.max(required, spaced);
            // Snaps upwards from the lowest spaced value. If the grid line lies above max, the
            // cell keeps the unsnapped value and gets no grid flag.
            double val = policy.fit(from, new Interval(from, Double.MAX_VALUE), reversed);
            if (val > max) {
                return storeCell(i, cells, store, adjust, withSpacing, from, pushed);
            }
            return storeCell(i, cells, store, adjust, BitFlags.unionOf(withSpacing, SegmentAligner.Validity.SATISFIES_GRID), val, pushed);
        }
        return storeCell(i, cells, store, adjust, withSpacing, pushed ? min : required, pushed);
    }

    /**
     * Writes the cell only when store is set. With adjust, only the scratch value of the existing
     * cell changes, so cells[i] must already exist. marked is always copied into tight, which
     * findSpan reads right after its own computeCell call.
     */
    private int storeCell(int i, SegmentAligner.Cell[] cells, boolean store, boolean adjust, @Nonnull SegmentAligner.Validity validity, double value, boolean marked) {
        int rank = SegmentAligner.Cell.rankOf(validity);
        if (store) {
            if (adjust) {
                cells[i].adjusted = value;
                if (!DebugSettings.debugMode) {
                    tight = marked;
                    return rank;
                }
            }
            cells[i] = new SegmentAligner.Cell(value, validity, marked, rank);
        }
        tight = marked;
        return rank;
    }

    /**
     * One region node per position. The links drive the neighbour lookups and the level count in
     * computeSlot.
     */
    private void buildRegions() {
        boolean dbg = DebugSettings.debugMode;
        regions = new RegionGraph(chain.size());
        Interval[] intervals = new Interval[chain.size()];

        for (int i = 0; i < chain.size(); ++i) {
            GroupNode item = chain.getItem(i);
            Interval interval = item.getBounds();
            intervals[i] = interval;
            Node node = regions.nodeAt(i);

            // link items that are closer than the gap, unless both are fixed
            for (int j = 0; j < i; ++j) {
                double distance = interval.distanceToInterval(intervals[j]);
                if (dbg){
                    return;
                }

                // Items closer than GAP are linked from the earlier position to the later one. Two
                // fixed items are never linked.
                if (distance < GAP && (!item.isFixed() || !chain.getItem(j).isFixed())) {
                    Node other = regions.nodeAt(j);
                    regions.linkAfter(other, node);
                }
            }
        }
    }

    /**
     * Assigns final positions. Each item has a [min, max] range. Items are placed in order of
     * least remaining freedom, and each placement narrows the ranges of the items below and above
     * it.
     */
    public final void alignAll() {
        boolean dbg = DebugSettings.debugMode;
        SegmentAligner.Result h = computeBest(true);
        helper.invalidate();
        // mins start at the chosen result's values. maxs start at the highest values that still
        // keep the order and the spacing.
        double[] mins = initialValues(h);
        double[] maxs = upperBounds(h);
        double[] diffs = new double[chain.size()];
        int count = 0;
        boolean interrupted = false;

        for (int i = 0; i < chain.size(); ++i) {
            double diff = maxs[i] - mins[i];
            if (dbg){
                count = diff < 0.0 ? -1 : (diff == 0.0 ? 0 : 1);
                interrupted = true;
                break;
            }
            // A range inverted by more than EPSILON falls back to the item's own interval. Within
            // EPSILON it collapses to a single point.
            if (diff < 0.0) {
                if (-diff < EPSILON) {
                    maxs[i] = mins[i];
                    diff = 0.0;
                } else {
                    Interval interval = chain.getItem(i).getInterval();
                    mins[i] = interval.getMin();
                    maxs[i] = interval.getMax();
                    diff = maxs[i] - mins[i];
                }
            }
            diffs[i] = Math.max(0.0, diff);
        }

        if (!interrupted) {
            helper.invalidate();
            count = chain.size();
        }
        // One heap handle per item. A handle is cleared once its item is placed, so later key
        // updates skip it.
        IndexedHeap.HeapNode<Integer, GroupNode>[] nodes = new IndexedHeap.HeapNode[count];
        IndexedHeap<Integer, GroupNode> queue = buildHeap(diffs, nodes);

        // place the items with the least freedom first
        while (!queue.isEmpty()) {
            IndexedHeap.HeapNode<Integer, GroupNode> minimum = queue.peek();
            queue.remove(minimum);
            int index = minimum.getKey();
            nodes[index] = null;
            double value = computeSlot(index, mins, maxs, diffs);
            GroupNode item = chain.getItem(index);
            double position = clampValue(index, value, mins, maxs, h);
            Interval interval = item.getInterval();
            // A position outside the item's interval by more than EPSILON is replaced by the
            // interval centre.
            if (interval.getMin() > position + EPSILON || interval.getMax() + EPSILON < position) {
                position = interval.getCenter();
            }

            chain.setPosition(item, position);
            // The placed item becomes a zero-width range, which stops computeSlot's walks at this
            // item.
            maxs[index] = position;
            mins[index] = position;
            diffs[index] = 0.0;

            // tighten the upper bounds of the items before the placed one
            double[] upper = new double[chain.size()];
            copyUpper:
            {
                for (int i = 0; i < chain.size(); ++i) {
                    upper[i] = maxs[i];
                    if (dbg){
                        break copyUpper;
                    }
                }
                if (index > 0) {
                    // upper already holds the new position at index, so the items below are
                    // bounded by it. Only reductions are written back to maxs.
                    propagateDown(upper, index - 1, h);
                    for (int i = 0; i < index; ++i) {
                        if (upper[i] < maxs[i]) {
                            maxs[i] = upper[i];
                            diffs[i] = maxs[i] - mins[i];
                            if (nodes[i] != null) {
                                queue.updateKey(nodes[i], i);
                            }
                        }
                    }
                }
            }

            // tighten the lower bounds of the items after the placed one
            double[] lower = new double[chain.size()];
            for (int i = 0; i < chain.size(); ++i) {
                lower[i] = mins[i];
                if (dbg){
                    return;
                }
            }
            if (index < chain.size() - 1) {
                // lower already holds the new position at index, so the items above are bounded by
                // it. Only increases are written back to mins.
                propagateUp(lower, index + 1, h);
                for (int i = index + 1; i < chain.size(); ++i) {
                    if (lower[i] > mins[i]) {
                        mins[i] = lower[i];
                        diffs[i] = maxs[i] - mins[i];
                        if (nodes[i] != null) {
                            queue.updateKey(nodes[i], i);
                        }
                    }
                }
            }
        }
    }

    private void cacheLengths() {
        boolean dbg = DebugSettings.debugMode;
        this.lengths = new double[this.chain.size()];
        int i = 0;

        while(i < this.chain.size()) {
            this.lengths[i] = this.chain.getItem(i).getOffset();
            ++i;
            if (dbg) {
                break;
            }
        }

    }

    private static boolean isFixedOrFlagged(GroupNode node) {
        return node.isFixed() || node.isFlagged();
    }

    private double[] initialValues(SegmentAligner.Result h) {
        boolean dbg = DebugSettings.debugMode;
        double[] values = new double[this.chain.size()];
        int i = 0;

        while(i < this.chain.size()) {
            if (dbg) {
                return values;
            }

            values[i] = h.cells[i].value;
            ++i;
            if (dbg) {
                break;
            }
        }

        return values;
    }

    private double[] upperBounds(SegmentAligner.Result h) {
        double[] values = new double[this.chain.size()];
        propagateDown(values, values.length - 1, h);
        return values;
    }

    /**
     * Fills upper bounds from index down to 0. The descending order is required because each bound
     * reads the next position and the linked upper neighbours, which have larger indices. Fixed
     * cells are pinned to their interval max.
     */
    private void propagateDown(double[] values, int index, SegmentAligner.Result h) {
        boolean dbg = DebugSettings.debugMode;
        for(int i = index; i >= 0; --i) {
            SegmentAligner.Cell cell = h.cells[i];
            if (cell.isFixed()) {
                values[i] = chain.getItem(i).getInterval().getMax();
                if (!dbg) {
                    continue;
                }
            }

            double limit = Double.MAX_VALUE;
            if (i < chain.size() - 1) {
                // An item may not rise above the bound of the next position, which preserves the
                // order.
                limit = upperBoundFrom(i, values[i + 1], values, h);
            }

            double m = this.chain.getItem(i).getInterval().getMax();
            limit = Math.min(limit, m);
            // spacing is non-null here, because only an evaluation with a policy sets the grid
            // flag.
            if (cell.satisfiesGrid()) {
                limit = this.spacing.fit(limit, new Interval(-1.7976931348623157E308, limit), this.reversed);
            }

            values[i] = limit;
            if (dbg) {
                break;
            }
        }
    }

    /**
     * Mirror of propagateDown. It runs in ascending order because lower bounds read position i-1
     * and the lower neighbours.
     */
    private void propagateUp(double[] values, int index, SegmentAligner.Result h) {
        boolean dbg = DebugSettings.debugMode;
        for(int i = index; i < chain.size(); ++i) {
            SegmentAligner.Cell cell = h.cells[i];
            if (cell.isFixed()) {
                values[i] = chain.getItem(i).getInterval().getMin();
                if (!dbg) {
                    continue;
                }
            }

            double limit = -1.7976931348623157E308;
            if (i > 0) {
                limit = lowerBoundFrom(i, values[i - 1], values, h);
            }

            double m = chain.getItem(i).getInterval().getMin();
            limit = Math.max(limit, m);
            if (cell.satisfiesGrid()) {
                limit = this.spacing.fit(limit, new Interval(limit, Double.MAX_VALUE), this.reversed);
            }

            values[i] = limit;
            if (dbg) {
                break;
            }
        }
    }

    /**
     * Applies only when this item's own cell met min spacing. Raises limit to keep the item the
     * larger of both offsets above each linked lower neighbour. A neighbour at 20 with offsets 4
     * and 2 gives at least 24.
     */
    private double lowerBoundFrom(int index, double limit, double[] values, SegmentAligner.Result h) {
        if (!h.cells[index].satisfiesSpacing()) {
            return limit;
        } else {
            boolean dbg = DebugSettings.debugMode;
            double len1 = lengths[index];
            IntList lower = forward.getLowerNeighbors(index);
            if (lower == null) {
                return limit;
            } else {
                int j = 0;

                while(j < lower.size) {
                    int k = lower.items[j];
                    double len2 = Math.max(len1, lengths[k]);
                    limit = Math.max(limit, values[k] + len2);
                    if (dbg) {
                        break;
                    }
                    ++j;
                }

                return limit;
            }
        }
    }

    /**
     * Lowers limit below each linked upper neighbour whose cell met min spacing, by the larger of
     * the two offsets.
     */
    private double upperBoundFrom(int index, double limit, double[] values, SegmentAligner.Result h) {
        boolean dbg = DebugSettings.debugMode;
        double len1 = lengths[index];
        IntList upper = forward.getUpperNeighbors(index);
        if (upper == null) {
            return limit;
        } else {
            for(int j = 0; j < upper.size; ++j) {
                int k = upper.items[j];
                if (h.cells[k].satisfiesSpacing()) {
                    double len2 = Math.max(len1, lengths[k]);
                    limit = Math.min(limit, values[k] - len2);
                }

                if (dbg) {
                    break;
                }
            }

            return limit;
        }
    }

    private IndexedHeap<Integer, GroupNode> buildHeap(final double[] diffs, IndexedHeap.HeapNode<Integer, GroupNode>[] nodes) {
        boolean dbg = DebugSettings.debugMode;
        // The comparator reads diffs live. Every change to the diffs entry of a queued item must
        // therefore be followed by updateKey, or the heap order goes stale.
        IndexedHeap<Integer, GroupNode> q = new IndexedHeap<>(this.chain.size(), Comparators.wrap((a, b) -> {
            double da = diffs[a];
            double db = diffs[b];
            return da < db ? -1 : (da > db ? 1 : 0);
        }));
        int i = 0;

        while(i < this.chain.size()) {
            IndexedHeap.HeapNode<Integer, GroupNode> node = q.insert(i, this.chain.getItem(i));
            nodes[i] = node;
            ++i;
            if (dbg) {
                break;
            }
        }

        return q;
    }

    /**
     * Places the item proportionally between the nearest settled items below and above, by the
     * number of linked levels between them. Example: lower 0, upper 30, level 1 at index, level 2
     * at the top, and only the low end open. Then total is 2.5, position is 1.5 and the slot is
     * 18.
     */
    private double computeSlot(int index, double[] mins, double[] maxs, double[] diffs) {
        boolean dbg = DebugSettings.debugMode;

        // nearest item below that can no longer move
        double lower = mins[index];
        int lowIndex = index;
        int j = index - 1;
        int stopLow;
        // Walks past items whose range is wider than EPSILON. lower becomes the min of the first
        // settled item, or of item 0 when none is settled.
        while (true) {
            if (j >= 0) {
                lower = mins[j];
                lowIndex = j;
                double diff = diffs[j];
                int order = diff > EPSILON ? 1 : (diff == EPSILON ? 0 : -1);
                if (dbg) {
                    stopLow = order;
                    break;
                }
                if (order > 0) {
                    --j;
                    continue;
                }
            }
            stopLow = j;
            break;
        }
        boolean openLow = stopLow == -1;

        // nearest item above that can no longer move
        double upper = maxs[index];
        int highIndex = index;
        int k = index + 1;
        int stopHigh;
        while (true) {
            if (k < this.chain.size()) {
                upper = maxs[k];
                highIndex = k;
                double diff = diffs[k];
                int order = diff > EPSILON ? 1 : (diff == EPSILON ? 0 : -1);
                if (dbg) {
                    stopHigh = order;
                    break;
                }
                if (order > 0) {
                    ++k;
                    continue;
                }
            }
            stopHigh = k;
            break;
        }
        boolean openHigh = stopHigh == this.chain.size();

        // count the levels of linked items between both ends
        int[] levels = new int[this.chain.size()];
        // Levels never decrease with position. They grow by one across each link to an item at or
        // above lowIndex.
        for (int r = lowIndex; r <= highIndex; ++r) {
            if (dbg){
                break;
            }
            Node node = regions.nodeAt(r);
            Edge edge = node.getFirstEdge();

            while (edge != null) {
                int target = edge.getTarget().getIndex();
                if (target >= lowIndex) {
                    levels[r] = Math.max(levels[r], levels[target] + 1);
                }
                edge = edge.getNextEdge();
            }

            if (r > 0) {
                levels[r] = Math.max(levels[r], levels[r - 1]);
            }
        }

        double total = levels[highIndex];
        double position = levels[index];
        // Open ends count half a level each, so free items are not placed on the outer bound.
        // setEnabled(false) turns this off.
        if (isEnabled()) {
            total = total + (openLow ? 0.5 : 0.0) + (openHigh ? 0.5 : 0.0);
            position += openLow ? 0.5 : 0.0;
        }

        // When all items share one level, the item takes the midpoint.
        if (total == 0.0) {
            double middle = lower + (upper - lower) / 2.0;
            if (!dbg){
                return middle;
            }
        }
        return lower + (upper - lower) / total * position;
    }

    /**
     * Grid cells snap directly within the range. Other cells are clamped first. The range is then
     * narrowed by the spacing to linked neighbours, but only when that leaves a non-empty range.
     * Finally the value is snapped to a grid line, if the policy finds one.
     */
    private double clampValue(int index, double value, double[] lowers, double[] uppers, SegmentAligner.Result h) {
        SegmentAligner.Cell cell = h.cells[index];
        Interval range = new Interval(lowers[index], uppers[index]);
        if (cell.satisfiesGrid()) {
            return this.spacing.fit(value, range, this.reversed);
        } else {
            double min = range.clamp(value);
            double min2 = this.lowerBoundFrom(index, min, lowers, h);
            double max2 = this.upperBoundFrom(index, min, uppers, h);
            if (max2 >= min2) {
                range = new Interval(min2, max2);
                min = range.clamp(min);
            }

            if (this.spacing != null && !cell.isFixed()) {
                int p = this.spacing.gridIndex(range, this.reversed, 2);
                if (p >= 0) {
                    return this.spacing.fitGrid(min, range, this.reversed, p);
                }
            }

            return min;
        }
    }

    /**
     * Moves items bound to their interval max upwards and items bound to their min downwards,
     * keeping the required distance to neighbours. An item only ever moves in its bound's
     * direction.
     */
    public static void spreadSegments(ItemChain items, SearchBudget budget) {
        boolean dbg = DebugSettings.debugMode;
        boolean reversed = items.isReversed();
        SpacingPolicy spacing = budget.getContext().getSpacingPolicy();
        int size = items.size();

        // push items bound to their maximum as far up as their neighbours allow
        for(int i = size - 1; i >= 0; --i) {
            GroupNode item = items.getItem(i);
            BoundKind kind = item.getBoundKind();
            if (dbg){
                break;
            }

            if (kind == BoundKind.MAXIMUM) {
                double top = item.getInterval().getMax();
                double minDist = requiredGap(item, budget);

                for(int j = i + 1; j < size; ++j) {
                    GroupNode other = items.getItem(j);
                    double minDiff = Math.max(minDist, requiredGap(other, budget));
                    double distance = item.getBounds().distanceToInterval(other.getBounds());
                    int c = distance > 0.0 ? 1 : (distance == 0.0 ? 0 : -1);
                    if (dbg){
                        break;
                    }

                    // Only later items at zero distance cap the upward move.
                    if (c == 0) {
                        top = Math.min(top, items.getPosition(other) - minDiff);
                    }
                }

                double pos = items.getPosition(item);
                // With a grid, the item snaps within [pos, top], or stays where it is if no grid
                // line fits. Fixed or flagged items go straight to top.
                double newVal = spacing != null && !isFixedOrFlagged(item)
                        ? (spacing.canFit(new Interval(pos, top), reversed) ? spacing.fit(top, new Interval(pos, top), reversed) : pos)
                        : top;

                if (newVal > pos) {
                    items.setPosition(item, newVal);
                }
            }
        }

        // push items bound to their minimum as far down as their neighbours allow
        for(int i = 0; i < size; ++i) {
            GroupNode item = items.getItem(i);
            BoundKind kind = item.getBoundKind();
            if (kind == BoundKind.MINIMUM) {
                double bottom = item.getInterval().getMin();
                double minDist = requiredGap(item, budget);

                for(int j = i - 1; j >= 0; --j) {
                    GroupNode other = items.getItem(j);
                    double minDiff = Math.max(minDist, requiredGap(other, budget));
                    double distance = item.getBounds().distanceToInterval(other.getBounds());
                    int c = distance < minDiff ? -1 : (distance == minDiff ? 0 : 1);
                    if (dbg){
                        break;
                    }

                    // Earlier items closer than the required distance keep this item at least that
                    // far above them.
                    if (c < 0) {
                        bottom = Math.max(bottom, items.getPosition(other) + minDiff);
                    }
                }

                double pos = items.getPosition(item);
                double newVal = spacing != null && !isFixedOrFlagged(item)
                        ? (spacing.canFit(new Interval(pos, bottom), reversed) ? spacing.fit(bottom, new Interval(pos, bottom), reversed) : pos)
                        : bottom;

                if (newVal < pos) {
                    items.setPosition(item, newVal);
                }
            }

            if (dbg) {
                return;
            }
        }

    }

    /**
     * An item with an edge uses that edge's min distance. Otherwise it uses the largest min
     * distance found in its group.
     */
    private static double requiredGap(GroupNode item, SearchBudget budget) {
        LayoutConfigBuilder builder = budget.getContext();
        return item.getEdge() != null ? builder.edgeInfo(item.getEdge()).getMinDistance() : maxGap(item.getGroup(), budget);
    }

    /**
     * Walks nested groups with an explicit stack; a null group needs no gap. A node whose group is
     * the current one is not pushed again.
     */
    private static double maxGap(SegmentGroup group, SearchBudget budget) {
        boolean dbg = DebugSettings.debugMode;
        if (group == null) {
            return 0.0;
        } else {
            double max = 0.0;
            LayoutConfigBuilder builder = budget.getContext();
            ArrayList<SegmentGroup> stack = new ArrayList<>();
            stack.add(group);

            while(!ListUtils.isEmpty(stack)) {
                SegmentGroup current = (SegmentGroup) ListUtils.removeLast(stack);
                Iterator<?> iterator = current.getItems().iterator();

                while (iterator.hasNext()) {
                    GroupNode node = (GroupNode) iterator.next();
                    Object edge = node.getEdge();
                    if (dbg){
                        break;
                    }

                    if (edge != null) {
                        max = Math.max(max, builder.edgeInfo(node.getEdge()).getMinDistance());
                    } else if (node.getGroup() != null && node.getGroup() != current) {
                        stack.add(node.getGroup());
                    }
                }

                if (dbg) {
                    return max;
                }
            }

            return max;
        }
    }

    static final class Cell {
        final SegmentAligner.Validity validity;
        final double value;
        final boolean marked;
        /**
         * Scratch value for trial recomputations; value holds the committed one.
         */
        double adjusted;
        final int rank;

        Cell(double value, @Nonnull SegmentAligner.Validity validity, boolean marked, int rank) {
            this.value = value;
            this.validity = validity;
            this.rank = rank;
            this.marked = marked;
        }

        /**
         * Any INVALID bit dominates with -1000. Otherwise the highest satisfied flag decides: grid
         * 16, spacing 15, overlap gap 10, and 0 for none.
         */
        public static int rankOf(@Nonnull SegmentAligner.Validity validity) {
            return isInvalid(validity) ? -1000 : (satisfiesGrid(validity) ? 16 : (satisfiesSpacing(validity) ? 15 : (hasNoOverlap(validity) ? 10 : 0)));
        }

        public final boolean isInvalid() {
            return isInvalid(this.validity);
        }

        public static boolean isInvalid(@Nonnull SegmentAligner.Validity validity) {
            return validity.intersects(SegmentAligner.Validity.INVALID);
        }

        public final boolean isFixed() {
            return this.validity.intersects(SegmentAligner.Validity.FIXED);
        }

        public final boolean isValid() {
            return this.validity.intersects(SegmentAligner.Validity.VALID);
        }

        public final boolean hasNoOverlap() {
            return hasNoOverlap(this.validity);
        }

        public static boolean hasNoOverlap(@Nonnull SegmentAligner.Validity validity) {
            return validity.intersects(SegmentAligner.Validity.SATISFIED_MIN_NO_OVERLAP_DIST);
        }

        public final boolean satisfiesSpacing() {
            return satisfiesSpacing(this.validity);
        }

        public static boolean satisfiesSpacing(@Nonnull SegmentAligner.Validity validity) {
            return validity.intersects(SegmentAligner.Validity.SATISFIES_MIN_SPACING);
        }

        public final boolean satisfiesGrid() {
            return satisfiesGrid(this.validity);
        }

        public static boolean satisfiesGrid(@Nonnull SegmentAligner.Validity validity) {
            return validity.intersects(SegmentAligner.Validity.SATISFIES_GRID);
        }
    }

    /**
     * Outcome of one evaluation: per-position cells, the mode rank, the rank sum, whether any cell
     * was invalid, and the spans that propose moves.
     */
    static final class Result {
        final ArrayList<SegmentAligner.Span> spans;
        final SegmentAligner.Cell[] cells;
        final boolean flagged;
        final int total;
        final int rank;

        Result(SegmentAligner.Cell[] cells, int rank, int total, boolean flagged, ArrayList<SegmentAligner.Span> spans) {
            this.cells = cells;
            this.total = total;
            this.flagged = flagged;
            this.spans = spans;
            this.rank = rank;
        }

        /**
         * Lexicographic order: higher rank, then higher rank sum, then fewer spans. Equal results
         * are not better.
         */
        public final boolean isBetterThan(SegmentAligner.Result other) {
            if (this.rank > other.rank) {
                return true;
            } else if (this.rank < other.rank) {
                return false;
            } else if (this.total > other.total) {
                return true;
            } else if (this.total < other.total) {
                return false;
            } else {
                return this.spans.size() < other.spans.size();
            }
        }

        public final boolean hasFlaggedSpan() {
            boolean dbg = DebugSettings.debugMode;
            int i = 0;
            boolean result = false;

            while(i < this.spans.size()) {
                boolean hasMove = spans.get(i).hasMove();
                if (dbg){
                    result = hasMove;
                    break;
                }

                if (hasMove){
                    result = true;
                    break;
                }

                ++i;
                if (dbg) {
                    break;
                }
            }

            return result;
        }
    }

    static final class Span {
        final int index;
        final int leftEnd;
        final int leftStart;
        final int rightEnd;

        Span(int i, int loff, int lmax, int roff) {
            this.index = i;
            this.leftEnd = loff;
            this.leftStart = lmax;
            this.rightEnd = roff;
        }

        /**
         * A span proposes a move when either end was found.
         */
        final boolean hasMove() {
            return this.leftEnd != -1 || this.rightEnd != -1;
        }
    }

    private static final class IntList {
        int[] items;
        int size;

        IntList(int capacity) {
            this.items = new int[capacity];
        }

        final void add(int value) {
            if (this.size == this.items.length) {
                int[] temp = new int[this.size * 2];
                int l = this.items.length;
                System.arraycopy(this.items, 0, temp, 0, l);
                this.items = temp;
            }

            this.items[this.size] = value;
            ++this.size;
        }

        final void clear() {
            this.size = 0;
        }
    }

    private static class NeighborFinder {
        private final IntList scratch;
        private final SegmentAligner outer;

        /**
         * Identity mapping, used for the unchanged order.
         */
        public int left(int i) {
            return i;
        }

        public int right(int i) {
            return i;
        }

        public final IntList getLowerNeighbors(int i) {
            return this.collectNeighbors(i, true);
        }

        public final IntList getUpperNeighbors(int i) {
            return this.collectNeighbors(i, false);
        }

        /**
         * Collects the indexes of items linked to the item at position i whose mapped position
         * lies below i (lower) or above it. Returns null when there are none. Otherwise it returns
         * the shared scratch list, which the next call overwrites.
         */
        private IntList collectNeighbors(int i, boolean lower) {
            boolean dbg = DebugSettings.debugMode;
            IntList list = null;
            int index = this.left(i);
            Node node = regions().nodeAt(index);
            Edge edge = node.getFirstEdge();

            boolean forward;
            int fi;
            int ti;

            // The first walk reads edge targets and the second reads edge sources, so links in
            // both directions are collected.
            while (edge != null) {
                fi = edge.getTarget().getIndex();
                ti = right(fi);
                forward = lower;
                if ((forward && ti < i) || (!lower && ti > i)){
                    if (list == null) {
                        list = this.scratch;
                        list.clear();
                    }

                    list.add(fi);
                }
                if (dbg){
                    return list;
                }

                edge = edge.getNextEdge();
            }

            edge = node.getLastEdge();

            while(edge != null) {
                fi = edge.getSource().getIndex();
                ti = right(fi);
                forward = lower;
                if ((forward && ti < i) || (!lower && ti > i)) {
                    if (list == null) {
                        list = scratch;
                        list.clear();
                    }

                    list.add(fi);
                }
                if (dbg){
                    return list;
                }

                edge = edge.getPrevEdge();
            }

            return list;
        }

        public NeighborFinder(SegmentAligner outer) {
            this.outer = outer;
            this.scratch = new IntList(outer.chain.size() * 5);
        }

        private RegionGraph regions() {
            return outer.regions;
        }
    }

    private static final class SwapNeighbors extends NeighborFinder {
        private final int[] left;
        private final int[] right;
        private final SegmentAligner outer;

        SwapNeighbors(SegmentAligner outer) {
            super(outer);
            this.outer = outer;
            this.left = new int[outer.chain.size()];
            this.right = new int[outer.chain.size()];
        }

        // maps positions as if the item at "at" were moved to "with"
        public final void swap(int at, int with) {
            // Builds two inverse maps for a trial move. left maps a position to the item shown
            // there, and right maps an item to its new position. For at=5 and with=2, position 2
            // shows item 5 and positions 3 to 5 show items 2 to 4. That matches an ArrayList
            // remove(5) followed by add(2, ...).
            boolean dbg = DebugSettings.debugMode;
            boolean down = at > with;
            boolean complete = true;
            int i = 0;

            while(i < outer.chain.size()) {
                if (dbg){
                    complete = false;
                    break;
                }
                if ((i < at && i < with) || (i > at && i > with)) {
                    this.left[i] = i;
                    this.right[i] = i;
                } else if (i != at && i != with) {
                    this.left[i] = down ? i - 1 : i + 1;
                    this.right[i] = down ? i + 1 : i - 1;
                }

                ++i;
            }

            if (complete) {
                this.left[at] = down ? at - 1 : at + 1;
                this.right[at] = with;
                this.left[with] = at;
            }
            this.right[with] = down ? with + 1 : with - 1;
        }

        @Override
        public int left(int i) {
            return this.left[i];
        }

        @Override
        public int right(int i) {
            return this.right[i];
        }
    }

    private static final class RegionGraph {
        private final Graph graph;
        private final Node[] nodes;

        public RegionGraph(int size) {
            boolean dbg = DebugSettings.debugMode;
            this.graph = Graph.create();
            this.nodes = new Node[size];
            int i = 0;

            while(i < size) {
                this.nodes[i] = this.graph.addNode((Node)null, (Rectangle)null);
                ++i;
                if (dbg){
                    break;
                }
            }

        }

        public final Node nodeAt(int index) {
            return this.nodes[index];
        }

        public final void linkAfter(Node from, Node to) {
            this.graph.connect(from, to, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        }
    }

    /**
     * Flags of a cell. Each stage in computeCell adds the next flag, so grid implies spacing, and
     * spacing implies the overlap gap and VALID.
     */
    static final class Validity extends BitFlags<SegmentAligner.Validity> {
        public static final SegmentAligner.Validity INVALID = new SegmentAligner.Validity(32, "INVALID");
        public static final SegmentAligner.Validity FIXED = new SegmentAligner.Validity(1, "FIXED");
        public static final SegmentAligner.Validity VALID = new SegmentAligner.Validity(2, "VALID");
        public static final SegmentAligner.Validity SATISFIED_MIN_NO_OVERLAP_DIST = new SegmentAligner.Validity(4, "SATISFIED_MIN_NO_OVERLAP_DIST");
        public static final SegmentAligner.Validity SATISFIES_MIN_SPACING = new SegmentAligner.Validity(8, "SATISFIES_MIN_SPACING");
        public static final SegmentAligner.Validity SATISFIES_GRID = new SegmentAligner.Validity(16, "SATISFIES_GRID");
        private static final SegmentAligner.Validity[] VALUES;

        @Override
        protected final SegmentAligner.Validity[] allValues() {
            return VALUES;
        }

        private Validity(int bits, String name) {
            super(bits, name);
        }

        @Override
        protected final SegmentAligner.Validity fromBits(int bits) {
            return of(bits);
        }

        /**
         * A single bit maps to its shared constant. Any combination gets a new instance without a
         * name.
         */
        public static SegmentAligner.Validity of(int i) {
            switch (i) {
                case 1:
                    return FIXED;
                case 2:
                    return VALID;
                case 4:
                    return SATISFIED_MIN_NO_OVERLAP_DIST;
                case 8:
                    return SATISFIES_MIN_SPACING;
                case 16:
                    return SATISFIES_GRID;
                case 32:
                    return INVALID;
                default:
                    return new SegmentAligner.Validity(i, null);
            }
        }

        /**
         * Case-insensitive match on the constant names; returns null when nothing matches.
         */
        public static SegmentAligner.Validity fromName(String text) {
            boolean dbg = DebugSettings.debugMode;
           for(Validity v : Validity.VALUES){
               if (v.toString().compareToIgnoreCase(text) == 0){
                   return v;
               }
               if (dbg){
                   break;
               }
           }
           return null;
        }

        public int getValue() {
            return this.getBits();
        }

        static {
            VALUES = new SegmentAligner.Validity[]{INVALID, FIXED, VALID, SATISFIED_MIN_NO_OVERLAP_DIST, SATISFIES_MIN_SPACING, SATISFIES_GRID};
        }
    }
}
