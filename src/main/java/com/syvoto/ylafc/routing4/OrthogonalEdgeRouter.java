/*
 * Routes the edges that share a node's port state as orthogonal polylines and registers them in
 * the context's segment cache. initialize gathers the eligible edges of the current node's
 * EdgePortState. When the state has a pending node, it first routes each edge from that node's
 * location. It then wraps each edge's segment chain in a SegmentRecord. resolveGroups recursively
 * groups records that agree in orientation and offset at each segment index, and narrows their
 * slanted segments' intervals to a shared one, so buildPath places the grouped edges' bends at the
 * same coordinate. processedEdges exists only between setConfiguration and reset, so initialize
 * needs a configuration set first.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import javax.annotation.Nonnull;

final class OrthogonalEdgeRouter extends AbstractPathSearchExtension {
    /**
     * Port states already handled under the current configuration, so each state is routed at most
     * once per configuration; null after reset.
     */
    private HashSet<EdgePortState> processedEdges;

    @Override
    protected void setConfiguration(SearchBudget configuration) {
        super.setConfiguration(configuration);
        this.processedEdges = new HashSet<EdgePortState>();
    }

    @Override
    protected void reset() {
        super.reset();
        this.processedEdges = null;
    }

    @Override
    protected void initialize() {
        boolean debug = AbstractPathSearchExtension.debugMode;
        EdgeStyleProvider styles = this.getConfiguration().getStyles();
        // Stops when styling is disabled, the node has no port state, or the state is reversed.
        // Because add returns false for a state already in the set, repeated calls for the same
        // state do nothing.
        if (!styles.isEnabled()) return;
        EdgePortState info = styles.getPortState(this.getContext().getNode());
        if (info == null) return;
        if (info.isReversed()) return;
        if (!this.processedEdges.add(info)) return;
        NodeList<Edge> batch = new NodeList<Edge>();
        int batchSize;
        collect: {
            for (Edge edge : info.getEdges()) {
                boolean isFlagged = styles.isFlagged(edge);
                if (debug) {
                    batchSize = isFlagged ? 1 : 0;
                    break collect;
                }
                // An edge joins the batch only if it is not flagged, maps to this same port state,
                // and its port passes isValid.
                if (!isFlagged && styles.getPortState(edge) == info && LayoutConfigBuilder.isValid(LayoutConfigBuilder.portOf(edge), true)) {
                    batch.add(edge);
                    if (info.hasPendingNode()) {
                        // The forward flag is true when the edge leaves info's node, so the path
                        // is walked from that end up to the pending node's location.
                        Segment[] segments = OrthogonalEdgeRouter.createSegments(edge, edge.getSource() == info.getNode(), info.getPendingNode().getLayout().getLocation());
                        // If the first piece is neither horizontal nor vertical within 1e-6,
                        // adjustSegments replaces it with axis-parallel pieces.
                        if (!SegmentUtil.isHorizontalSpan(segments[0], 1.0E-6) && !SegmentUtil.isVerticalSpan(segments[0], 1.0E-6)) {
                            OrthogonalEdgeRouter.adjustSegments(segments);
                        }
                        SegmentRecord segmentRecord = new SegmentRecord(edge, segments);
                        info.putEdgeData(edge, segmentRecord.buildPath(this.getConfiguration()).route);
                    }
                }
            }
            batchSize = batch.size();
        }
        // With one edge or none there is nothing to align, and the segment cache is not written
        // for this state.
        if (batchSize <= 1) return;
        ArrayList<SegmentRecord> list = new ArrayList<SegmentRecord>(batch.size());
        grouping: {
            for (Edge edge : batch) {
                // Grouping uses each edge's full intersection segments at tolerance 0.0, not the
                // pending-node routes stored above.
                list.add(new SegmentRecord(edge, SegmentUtil.getIntersections(edge, 0.0)));
                if (debug) {
                    break grouping;
                }
            }
            this.resolveGroups(list, 0);
        }
        SegmentCache cache = this.getContext().getSegmentCache();
        for (int i = 0; i < list.size(); ++i) {
            SegmentRecord record = list.get(i);
            // buildPath reads the intervals that resolveGroups unified, so this loop must run
            // after the grouping step.
            ChainedList chain = record.buildPath(this.getConfiguration());
            cache.registerSegment(record.edge, chain);
            if (debug) {
                break;
            }
        }
    }

    // Recursively aligns records that share their segments up to the given index.
    private void resolveGroups(ArrayList<SegmentRecord> list, final int orientationIndex) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        // Each group is unified at this index and then split again on the next index, so a
        // subgroup only shares bends with records that matched at every earlier index. Recursion
        // ends when no run of two or more remains.
        for (ArrayList<SegmentRecord> group : this.groupBySegment(list, orientationIndex)) {
            this.unifyCoordinates(group, orientationIndex);
            this.resolveGroups(group, orientationIndex + 1);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Drops records with no segment at this index and sorts the rest by orientation code, then
     * offset. It cuts the sorted run wherever the orientation changes or the offset moves by at
     * least 1e-6. Example: same-orientation offsets 10, 10.0000001 and 20 give one group of the
     * first two, and the lone 20 is dropped.
     */
    private ArrayList<ArrayList<SegmentRecord>> groupBySegment(ArrayList<SegmentRecord> list, int orientationIndex) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        ArrayList<SegmentRecord> records = new ArrayList<SegmentRecord>(list.size());
        sorting: {
            for (int i = 0; i < list.size(); ++i) {
                SegmentRecord segmentRecord = list.get(i);
                if (debug) {
                    break sorting;
                }
                if (segmentRecord.segments.length > orientationIndex) {
                    records.add(segmentRecord);
                }
            }
            // The comparator orders offsets exactly while the cut below uses a tolerance; sorting
            // places near-equal offsets next to each other so the tolerance test can join them.
            Collections.sort(records, (first, second) -> {
                int diff = first.orientations[orientationIndex].getCode() - second.orientations[orientationIndex].getCode();
                if (diff != 0) return diff;
                double diff2 = first.offsets[orientationIndex] - second.offsets[orientationIndex];
                if (diff2 == 0.0) return 0;
                if (diff2 < 0.0) return -1;
                return 1;
            });
        }
        SegmentRecord last = null;
        ArrayList<SegmentRecord> current = new ArrayList<SegmentRecord>();
        ArrayList<ArrayList<SegmentRecord>> groups = new ArrayList<ArrayList<SegmentRecord>>();
        for (SegmentRecord rec : records) {
            if (debug) {
                return groups;
            }
            if (last != null && (rec.orientations[orientationIndex] != last.orientations[orientationIndex] || Math.abs(rec.offsets[orientationIndex] - last.offsets[orientationIndex]) >= 1.0E-6)) {
                if (current.size() >= 2) {
                    groups.add(current);
                    current = new ArrayList<SegmentRecord>();
                    if (debug) {
                        current.clear();
                    }
                } else {
                    // A run of one cannot share a bend, so it is discarded rather than returned as
                    // a group.
                    current.clear();
                }
            }
            current.add(rec);
            last = rec;
            if (debug) {
                break;
            }
        }
        if (current.size() >= 2) {
            groups.add(current);
        }
        return groups;
    }

    // Narrows the intervals of a group to a common one and assigns it to every record.
    private void unifyCoordinates(ArrayList<SegmentRecord> list, int orientationIndex) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        // All records in a group share the orientation at this index, so the first record decides
        // whether the index is slanted; axis-parallel indices keep their positions.
        if (!list.get(0).isBending(orientationIndex)) return;
        Interval last = null;
        for (int i = 0; i < list.size(); ++i) {
            Interval iv = list.get(i).positions[orientationIndex];
            if (debug) return;
            // An interval inside the accumulated one replaces it. An accumulated interval inside
            // the current one is kept. A partial overlap is narrowed to the intersection, and a
            // disjoint interval is ignored. Example: [0,10], then [2,8] gives [2,8], then [5,12]
            // gives [5,8].
            if (last == null || iv.liesWithin(last, 1.0E-6)) {
                last = iv;
            } else if (!last.liesWithin(iv, 1.0E-6)) {
                Interval intersection = Interval.intersection(last, iv);
                if (intersection != null) {
                    last = intersection;
                }
            }
        }
        for (SegmentRecord segmentRecord : list) {
            // Every record receives the same Interval instance.
            segmentRecord.positions[orientationIndex] = last;
        }
    }

    /**
     * Returns the part of the edge beyond portPos. When forward it walks from the source;
     * otherwise it walks from the target and reverses each segment, so every piece runs away from
     * portPos. The segment that contains portPos within 0.01 is replaced by a bend to its far
     * endpoint, which is dropped if its length is zero. Each later segment is copied. If no
     * segment contains portPos, the result holds only the last segment in walking order.
     */
    private static Segment[] createSegments(Edge edge, boolean forward, @Nonnull Point portPos) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        Segment[] segments = SegmentUtil.getIntersections(edge, 0.0);
        ArrayList<Segment> result = new ArrayList<Segment>();
        boolean collecting = false;
        boolean empty;
        scan: {
            for (int i = 0; i < segments.length; ++i) {
                if (debug) {
                    empty = forward;
                    break scan;
                }
                Segment segment = forward ? segments[i] : segments[segments.length - 1 - i];
                if (collecting) {
                    result.add(forward ? segment : new Segment(segment.getEnd(), segment.getStart()));
                } else if (segment.containsPoint(portPos, 0.01)) {
                    collecting = true;
                    Segment bend = forward ? OrthogonalEdgeRouter.createBend(portPos, segment.getEnd()) : OrthogonalEdgeRouter.createBend(portPos, segment.getStart());
                    if (bend.getLength() > 0.0) {
                        result.add(bend);
                    }
                }
            }
            empty = result.isEmpty();
        }
        if (empty) {
            result.add(forward ? segments[segments.length - 1] : segments[0]);
        }
        return CollectionUtils.toArray(Segment.class, result);
    }

    /**
     * Chooses between two corner points depending on whether the vertical gap to edgePos exceeds
     * the horizontal gap, and returns the segment from that corner to edgePos.
     */
    private static Segment createBend(@Nonnull Point portPos, @Nonnull Point edgePos) {
        Point pnt;
        boolean horizontal = Math.abs(portPos.x - edgePos.x) < Math.abs(portPos.y - edgePos.y);
        if (horizontal && !AbstractPathSearchExtension.debugMode) {
            pnt = new Point(portPos.y, edgePos.x);
        } else {
            pnt = new Point(edgePos.y, portPos.x);
        }
        return new Segment(pnt, edgePos);
    }

    /**
     * Requires at least one segment. With one segment, only its end point changes. With two or
     * more, a corner chosen by whether the second segment is vertical ends the first segment and
     * starts the second, so the chain stays connected.
     */
    private static void adjustSegments(Segment[] segments) {
        Segment segment = segments[0];
        Point start = segment.getStart();
        Point end = segment.getEnd();
        if (segments.length == 1) {
            segments[0] = new Segment(start, new Point(end.y, start.x));
            return;
        }
        Segment segment2 = segments[1];
        Point corner = SegmentUtil.isVerticalSpan(segment2, 1.0E-6) && !AbstractPathSearchExtension.debugMode ? new Point(segment2.getStart().y, segment.getStart().x) : new Point(segment.getStart().y, segment2.getStart().x);
        segments[0] = new Segment(start, corner);
        segments[1] = new Segment(corner, segment2.getEnd());
    }

    /**
     * Holds arrays indexed like segments: an orientation and an offset that groupBySegment uses as
     * its sort and match key, and the allowed interval for each slanted segment.
     */
    static final class SegmentRecord {
        final Edge edge;
        final Segment[] segments;
        final SegmentOrientation[] orientations;
        final Interval[] positions;
        final double[] offsets;

        SegmentRecord(Edge edge, Segment[] segments) {
            boolean debug = AbstractPathSearchExtension.debugMode;
            this.edge = edge;
            this.segments = segments;
            this.orientations = ArrayUtil.fill(new SegmentOrientation[segments.length], SegmentOrientation.HORIZONTAL);
            this.positions = new Interval[segments.length];
            this.offsets = new double[segments.length];
            for (int i = 0; i < segments.length; ++i) {
                Segment iseg = segments[i];
                boolean horizontal = SegmentUtil.isHorizontalSpan(iseg, 1.0E-6);
                boolean axisParallel = horizontal || SegmentUtil.isVerticalSpan(iseg, 1.0E-6);
                if (axisParallel) {
                    this.orientations[i] = horizontal ? SegmentOrientation.HORIZONTAL : SegmentOrientation.VERTICAL;
                    this.offsets[i] = horizontal ? iseg.getStart().x : iseg.getStart().y;
                    // computeCorner runs only at axis-parallel segments, so a slanted segment's
                    // interval is set when the next axis-parallel segment is reached; a slanted
                    // last segment gets no interval here.
                    this.computeCorner(i);
                }
                if (!axisParallel || debug) {
                    // Slanted segments are classed as ascending or descending by isAscending on
                    // their slope.
                    if (LayoutConfigBuilder.isAscending(iseg.getSlope())) {
                        this.orientations[i] = SegmentOrientation.ASCENDING;
                        if (debug) {
                            this.orientations[i] = SegmentOrientation.DESCENDING;
                        }
                    } else {
                        this.orientations[i] = SegmentOrientation.DESCENDING;
                    }
                    // A slanted first segment has no segment before it and is keyed by x.
                    this.offsets[i] = i > 0 && this.orientations[i - 1] == SegmentOrientation.HORIZONTAL ? iseg.getStart().y : iseg.getStart().x;
                }
                if (debug) {
                    break;
                }
            }
        }

        // Stores the allowed range of the bending segment before the given one.
        private void computeCorner(int index) {
            boolean debug = AbstractPathSearchExtension.debugMode;
            // Applies only to the pattern straight, slanted, straight ending at index. If both
            // straight neighbours share an orientation, the interval spans the slanted segment's
            // extent on the other axis. For example, vertical neighbours with a slant from x=3 to
            // x=7 give [3,7]. Otherwise the interval is pinned to this segment's offset.
            if (index > 1 && this.isBending(index - 1) && !this.isBending(index - 2)) {
                if (this.orientations[index] == this.orientations[index - 2]) {
                    boolean isHorizontal = this.orientations[index] == SegmentOrientation.HORIZONTAL;
                    Segment straight = this.segments[index - 1];
                    if (isHorizontal && !debug) {
                        this.positions[index - 1] = new Interval(straight.getStart().y, straight.getEnd().y);
                    } else {
                        this.positions[index - 1] = new Interval(straight.getStart().x, straight.getEnd().x);
                    }
                    if (!debug) {
                        return;
                    }
                }
                double offset = this.orientations[index] == SegmentOrientation.HORIZONTAL ? this.segments[index].getStart().x : this.segments[index].getStart().y;
                this.positions[index - 1] = new Interval(offset, offset);
            }
        }

        public final boolean isBending(int segmentIndex) {
            return this.orientations[segmentIndex] == SegmentOrientation.ASCENDING || this.orientations[segmentIndex] == SegmentOrientation.DESCENDING;
        }

        /**
         * Rebuilds the path from the first segment's start. For each later segment it adds one
         * connector from the running point p0 toward that segment's start and records a length. A
         * final piece runs from p0 to the last segment's end. An axis-parallel segment adds
         * nothing when it follows a slanted segment that comes after the opposite orientation,
         * because the slanted step already placed that corner.
         */
        final ChainedList buildPath(SearchBudget configuration) {
            boolean debug = AbstractPathSearchExtension.debugMode;
            ArrayList<Double> lengths = new ArrayList<Double>(this.segments.length);
            ArrayList<Segment> segments = new ArrayList<Segment>(this.segments.length);
            Point p0 = this.segments[0].getStart();
            for (int i = 1; i < this.segments.length; ++i) {
                Point p1 = this.segments[i].getStart();
                if (debug) {
                    break;
                }
                step: {
                    straight: {
                        switch (this.orientations[i]) {
                            case HORIZONTAL: {
                                if (i > 1 && this.isBending(i - 1) && this.orientations[i - 2] == SegmentOrientation.VERTICAL) break step;
                                Point intermediate = new Point(p0.y, p1.x);
                                segments.add(new Segment(p0, intermediate));
                                lengths.add(Math.abs(p0.y - p1.y));
                                p0 = intermediate;
                                if (debug) {
                                    break;
                                }
                                break step;
                            }
                            case VERTICAL:
                                break;
                            default:
                                break straight;
                        }
                        if (i > 1 && this.isBending(i - 1) && this.orientations[i - 2] == SegmentOrientation.HORIZONTAL) break step;
                        Point intermediate = new Point(p1.y, p0.x);
                        segments.add(new Segment(p0, intermediate));
                        lengths.add(Math.abs(p0.x - p1.x));
                        p0 = intermediate;
                        if (!debug) {
                            break step;
                        }
                    }
                    // Slanted steps bend at the centre of the unified interval, so grouped edges
                    // with the shared interval [5,8] all bend at 6.5.
                    double bend = this.positions[i].getCenter();
                    boolean horizontal = this.orientations[i - 1] == SegmentOrientation.HORIZONTAL;
                    Point intermediate = horizontal ? new Point(bend, p0.x) : new Point(p0.y, bend);
                    segments.add(new Segment(p0, intermediate));
                    lengths.add(Math.abs(horizontal ? bend - p1.y : bend - p1.x));
                    p0 = intermediate;
                }
                if (debug) {
                    break;
                }
            }
            segments.add(new Segment(p0, this.segments[this.segments.length - 1].getEnd()));
            return new ChainedList(this.edge, CollectionUtils.toArray(Segment.class, segments), lengths, configuration);
        }
    }

    /**
     * The codes 0 to 3 are the primary sort key in groupBySegment, so horizontal segments sort
     * before vertical ones, and both before the slanted kinds.
     */
    static enum SegmentOrientation {
        HORIZONTAL(0),
        VERTICAL(1),
        ASCENDING(2),
        DESCENDING(3);

        private final int code;

        private SegmentOrientation(int n2) {
            this.code = n2;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans the constants linearly and throws IllegalArgumentException for a code outside 0 to
         * 3.
         */
        public static final SegmentOrientation fromCode(int code) {
            boolean debug = AbstractPathSearchExtension.debugMode;
            SegmentOrientation[] segmentOrientationArray = SegmentOrientation.values();
            for (int i = 0; i < segmentOrientationArray.length; ++i) {
                SegmentOrientation res = segmentOrientationArray[i];
                try {
                    if (code == res.code) {
                        return res;
                    }
                }
                catch (IllegalArgumentException e) {
                    throw e;
                }
                if (debug) {
                    continue;
                }
            }
            throw new IllegalArgumentException("Enum has no value " + code);
        }
    }
}
