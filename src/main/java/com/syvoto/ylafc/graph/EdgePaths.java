/*
 * Static helpers that read an edge's path as source point, bend points and target point, rewrite
 * that path, split point arrays into consecutive segments, and add or remove edges together with
 * their end nodes in a graph. The path writers clear the bends first and then insert the new ones,
 * so old bends never survive a rewrite. Segment iteration goes through PointPairIterable, which
 * hands out a fresh PointPairIterator for each loop over the same array. Several public methods
 * only forward to another helper under a different name.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Cursor;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.NodeList;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the point paths of edges in a graph.
 */
@Deprecated
@ApiMarker
public final class EdgePaths {

    private EdgePaths() {
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static NodeList<Point> bendPoints(final Edge e) {
        // Returns a new list of only the bend points, in bend order; source and target are left
        // out.
        final NodeList<Point> points = new NodeList<Point>();
        for (final BendPoint bend : e.getBends()) {
            points.add(bend.getPoint());
        }
        return points;
    }

    @Deprecated
    @ApiMarker
    public static void setBendPoints(final Edge e, @Nonnull final Iterable<Point> points) {
        // Old bends are removed first, so the edge keeps only the given points as bends; an empty
        // iterable leaves a straight edge.
        e.clearBends();
        for (final Point point : points) {
            e.insertBend(point.x, point.y, null, Side.AFTER);
        }
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static NodeList<Point> allPoints(final Edge e) {
        final NodeList<Point> points = new NodeList<Point>();
        // The result holds the bend count plus two points, with the source first and the target
        // last.
        points.add(e.getSourcePoint());
        for (final BendPoint bend : e.getBends()) {
            points.add(bend.getPoint());
        }
        points.add(e.getTargetPoint());
        return points;
    }

    @Deprecated
    @ApiMarker
    public static void setAllPoints(final Edge e, @Nonnull final NodeList<Point> points) {
        e.clearBends();
        // The first element becomes the source and the last the target; only the elements between
        // them become bends. A one-element list sets source and target to the same point and adds
        // no bend.
        e.setSourcePoint(points.first());
        final Point[] pts = CollectionUtils2.toArray(Point.class, points);
        for (int i = 1; i < pts.length - 1; i++) {
            final Point point = pts[i];
            e.insertBend(point.x, point.y, null, Side.AFTER);
        }
        e.setTargetPoint(points.last());
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static Point[] toPointArray(final Edge e) {
        // Every slot first gets one shared placeholder Point, and all slots are then overwritten.
        // For two bends the length is 4: source, both bends, then target.
        final Point[] result = ArrayUtil.fill(new Point[e.getBends().size() + 2], new Point());
        int i = 0;
        result[i++] = e.getSourcePoint();
        for (final BendPoint bend : e.getBends()) {
            result[i++] = bend.getPoint();
        }
        result[i] = e.getTargetPoint();
        return result;
    }

    @Deprecated
    @ApiMarker
    public static void setPath(final Edge e, @Nonnull final Iterable<? extends PointLike> points) {
        final java.util.ArrayList<Point> list = new java.util.ArrayList<Point>();
        for (final PointLike p : points) {
            // Inputs that are not Points are converted with toVector, so the array holds only
            // Points.
            list.add(p instanceof Point ? (Point) p : p.toVector());
        }
        final Point[] ps = list.toArray(new Point[0]);
        // The count is checked before clearBends, so a path with fewer than two points throws and
        // leaves the edge unchanged.
        if (ps.length < 2) {
            throw new IllegalArgumentException("At least two points required!");
        }
        e.clearBends();
        e.setSourcePoint(ps[0]);
        e.setTargetPoint(ps[ps.length - 1]);
        for (int i = 1; i < ps.length - 1; i++) {
            e.insertBend(ps[i].x, ps[i].y, null, Side.AFTER);
        }
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static Point[] bendPointArray(Edge edge) {
        return CollectionUtils.toArray(Point.class, CollectionUtils.map(edge.getBends(), e -> e.getPoint()));
    }

    @Deprecated
    @ApiMarker
    public static void setBendPointsFrom(Edge edge, @Nonnull Iterable<Point> points) {
        edge.clearBends();
        for (final Point point : points) {
            edge.insertBend(point.x, point.y, null, Side.AFTER);
        }
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static BendPoint addBend(Edge edge, double x, double y) {
        // Inserts before the current first bend, so the new bend becomes the one nearest the
        // source.
        return edge.insertBend(x, y, edge.getBends().first(), Side.BEFORE);
    }

    /**
     * @return An iterable over the straight segments of the edge's path.
     */
    @Deprecated
    @ApiMarker
    @Nonnull
    public static Iterable<Segment> segmentsOf(Edge edge) {
        // An edge without bends yields a single source-to-target segment without building a point
        // array.
        if (edge.getBends().size() == 0) {
            return Adapters.asIterable(new Segment[]{new Segment(edge.getSourcePoint(), edge.getTargetPoint())});
        } else {
            return segmentsOf(toPointArray(edge));
        }
    }

    @Deprecated
    @ApiMarker
    @Nullable
    public static Segment segmentAt(Point[] points, int index) {
        // Negative indices count from the end; -1 is the last segment.
        if (index < 0) {
            // Example: with 4 points, and so 3 segments, index -1 becomes 2, which is the segment
            // from points[2] to points[3].
            index = points.length - 1 + index;
        }
        // An index past the last segment gives null rather than an exception.
        if (index > points.length - 2) {
            return null;
        }
        return new Segment(points[index], points[index + 1]);
    }

    @Deprecated
    @ApiMarker
    public static int segmentCount(Point[] points) {
        // n points make n-1 segments; an empty array gives 0 instead of -1.
        return points.length > 0 ? points.length - 1 : 0;
    }

    @Deprecated
    @ApiMarker
    public static double pathLength(Point[] points) {
        double runningLength = 0;
        // Sums the lengths of consecutive pairs, so fewer than two points give 0. Example: (0,0),
        // (3,4), (3,10) give 5 + 6 = 11.
        for (int i = 0; i + 1 < points.length; i++) {
            runningLength += Point.distance(points[i], points[i + 1]);
        }
        return runningLength;
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static Segment firstSegment(final Edge edge) {
        // The segment ends at the first bend when there is one, otherwise at the target.
        return new Segment(edge.getSourcePoint(),
                edge.getBends().size() > 0 ? edge.getBends().first().getPoint() : edge.getTargetPoint());
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static Segment lastSegment(final Edge edge) {
        // The segment starts at the last bend when there is one, otherwise at the source.
        return new Segment(edge.getBends().size() > 0 ? edge.getBends().last().getPoint() : edge.getSourcePoint(),
                edge.getTargetPoint());
    }

    @Deprecated
    @ApiMarker
    @Nonnull
    public static Iterable<Segment> segmentsOf(Point[] points) {
        // The array is not copied, so changes to its elements after this call show up in later
        // iterations.
        return new PointPairIterable(points);
    }

    @Deprecated
    @ApiMarker
    public static void addEdges(final Graph g, @Nonnull Iterable<Edge> edges) {
        if (g == null) {
            throw ArgumentExceptions.nullNamedArgument("graph");
        }
        if (edges == null) {
            throw ArgumentExceptions.nullNamedArgument("edges");
        }

        // End nodes are added before the edge, so the graph holds both endpoints when the edge is
        // added. Anything already present is skipped, so repeated edges or nodes are not added
        // twice.
        for (final Edge edge : edges) {
            if (!g.contains(edge.getSourceNode())) {
                g.addNode(edge.getSourceNode());
            }
            if (!g.contains(edge.getTargetNode())) {
                g.addNode(edge.getTargetNode());
            }
            if (!g.contains(edge)) {
                g.addEdge(edge);
            }
        }
    }

    static void removeEdges(Graph g, @Nonnull Iterable<Edge> edges) {
        if (g == null) {
            throw ArgumentExceptions.nullNamedArgument("graph");
        }
        if (edges == null) {
            throw ArgumentExceptions.nullNamedArgument("edges");
        }

        // After an edge is removed, each endpoint left with degree 0 is removed as well; an
        // endpoint that still has other edges stays.
        for (final Edge edge : edges) {
            if (g.contains(edge)) {
                g.removeEdge(edge);
            }
            if (edge.getSourceNode().degree() == 0) {
                g.removeNode(edge.getSourceNode());
            }
            if (edge.getTargetNode().degree() == 0) {
                g.removeNode(edge.getTargetNode());
            }
        }
    }

    @Deprecated
    @ApiMarker
    public static void addDefaultEdge(final Graph g, final Edge e) {
        g.insertEdge(e, e.getTargetNode(), e.getSourceNode(), null, Side.AFTER, null, Side.AFTER);
    }

    @Deprecated
    @ApiMarker
    public static boolean isAcyclic(final @Nonnull Graph g) {
        return ChainIndex.isAcyclicGraph(g);
    }

    @Deprecated
    @ApiMarker
    public static boolean isForest(final @Nonnull Graph g) {
        return ChainIndex.isForestGraph(g);
    }

    /** Whether the graph has group nodes (see {@link Graph#isGroupNode(Node)}). */
    public static boolean isGrouped(final @Nonnull Graph g) {
        // Stops at the first group node; an empty graph gives false.
        for (final Node node : g.nodes()) {
            if (g.isGroupNode(node)) {
                return true;
            }
        }
        return false;
    }

    /** Same as {@link #isGrouped(Graph)}. */
    public static boolean hasGroups(final @Nonnull Graph g) {
        return isGrouped(g);
    }

    /** Same as {@link #isGrouped(Graph)}. */
    public static boolean isHierarchyEnabled(final @Nonnull Graph g) {
        return isGrouped(g);
    }

    /** Same as {@link #allPoints(Edge)}: a new list of the points of the edge path. */
    @Nonnull
    public static NodeList<Point> getPath(final Edge e) {
        return allPoints(e);
    }

    /** Same as {@link #toPointArray(Edge)}. */
    @Nonnull
    public static Point[] getPathPoints(final Edge e) {
        return toPointArray(e);
    }

    /** Same as {@link #allPoints(Edge)}. */
    @Nonnull
    public static NodeList<Point> pathOf(final Edge e) {
        return allPoints(e);
    }

    /** Same as {@link #segmentsOf(Point[])}. */
    public static Iterable<Segment> segments(Point[] points) {
        return segmentsOf(points);
    }

    /** The segments between consecutive points of the list, read from a copy of the list. */
    public static Iterable<Segment> segments(@Nonnull NodeList<Point> points) {
        // Copies the list into an array first, so later changes to the list do not affect the
        // returned segments.
        return segmentsOf(points.toArray(new Point[0]));
    }

    /**
     * @return the value of the first non-null cell stored for a node of the graph, or null.
     */
    @Deprecated
    @Nullable
    @ApiMarker
    public static PartitionGrid getLayout(Graph g) {
        Cache<Node, PartitionGrid.GridCell> cache = g.getProperties().get(PartitionGrid.CELL_KEY);
        // Returns null when no cell cache is registered on the graph.
        if (cache == null) {
            return null;
        }
        Iterable<PartitionGrid.GridCell> iterable = CollectionUtils.map(g.getNodes(), i -> cache.get(i));
        // Takes the first node, in graph node order, that has a cell and returns that cell's grid;
        // null when no node has one.
        PartitionGrid.GridCell cell = CollectionUtils.find(iterable, c -> c != null);
        return cell != null ? cell.getGrid() : null;
    }

    /**
     * Lazy iterable over an array of points; each call to iterator starts a new pass from the
     * beginning.
     */
    private static final class PointPairIterable implements ElementIterable<Segment> {

        private final Point[] points;

        public PointPairIterable(final Point[] points) {
            this.points = points;
        }

        @Override
        public final Iterator<Segment> iterator() {
            return new PointPairIterator(points);
        }
    }

    private static final class PointPairIterator implements Cursor<Segment>, Iterator<Segment> {

        private final Point[] points;
        /**
         * Position of the current segment's first point; -1 means before the first segment.
         */
        private int index;
        /**
         * peeked records that advance already ran for the upcoming element, and pending holds its
         * result, so repeated hasNext calls do not skip segments.
         */
        private boolean peeked;
        private boolean pending;

        public PointPairIterator(final Point[] points) {
            this.points = points;

            this.index = -1;
        }

        @Override
        public final void dispose() {
        }

        @Override
        public final boolean advance() {
            // Moves to the next pair and reports whether points[index + 1] exists. Example: with 3
            // points, successive calls give index 0 true, 1 true, then 2 false.
            index++;
            return index + 1 < points.length;
        }

        @Override
        public final void reset() {
            index = -1;
            peeked = false;
        }

        @Override
        public final Segment current() {
            // Builds a new Segment on each call from the pair at index; it is valid only after
            // advance returned true.
            return new Segment(points[index], points[index + 1]);
        }

        @Override
        public Segment next() {
            // If hasNext already advanced, its result is reused instead of advancing again.
            if (!peeked) {
                peeked = true;
                pending = advance();
            }

            if (pending) {
                // Clearing peeked makes the following hasNext or next advance once more. Once the
                // end is reached, peeked stays set, so further calls keep failing without moving
                // index.
                peeked = false;
                return current();
            }

            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            if (!peeked) {
                peeked = true;
                pending = advance();
            }

            return pending;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
