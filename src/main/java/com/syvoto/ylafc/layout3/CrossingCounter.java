package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;

/**
 * Grid-based implementation of a segment-crossing count.
 */
final class CrossingCounter {

    /**
     * The dirty lists hold offsets into the coordinate arrays (index * 4), not indices. A mark
     * added twice is processed twice.
     */
    private final ArrayList<Integer> dirtySegments = new ArrayList<>();
    private final ArrayList<Integer> dirtyOthers = new ArrayList<>();
    /**
     * A used flag is true while its entry is in a dirty list; countCrossings resets it.
     */
    private final boolean[] usedSegment;
    private final boolean[] usedOther;
    private final boolean allowTouch;

    private final double minX, minY;
    private final double scaleX, scaleY;

    // source x, source y, target x, target y in grid coordinates for each segment
    private final int[] segments;
    private final int[] otherSegments;

    // weight for a crossing of two segments; weight for touching segments and for crossings with other segments
    private final int crossCost, touchCost;

    /**
     *
     * @param gridH height of map
     * @param gridW width of map
     * @param segmentCapacity number of segments
     * @param treeCapacity number of other segments
     * @param minX x coordinate of upper left corner
     * @param maxX x coordinate of lower right corner
     * @param minY y coordinate of upper left corner
     * @param maxY y coordinate of lower right corner
     * @param crossCost weight for a crossing of two segments
     * @param touchCost weight for touching segments and for crossings with other segments
     * @param allowTouch whether touching segments are allowed
     */
    public CrossingCounter(int gridH, int gridW, int segmentCapacity, int treeCapacity,
                           double minX, double maxX, double minY, double maxY,
                           int crossCost, int touchCost, boolean allowTouch) {
        this.minX = minX;
        this.minY = minY;
        this.crossCost = crossCost;
        this.touchCost = touchCost;
        this.allowTouch = allowTouch;

        // Grid cells per world unit. Example: minX 0, maxX 200 and gridW 100 give 0.5, so x = 50
        // maps to floor(25) + 2 = 27.
        this.scaleX = gridW / (maxX - minX);
        this.scaleY = gridH / (maxY - minY);

        this.segments = new int[segmentCapacity * 4];
        this.usedSegment = new boolean[segmentCapacity];

        this.otherSegments = new int[treeCapacity * 4];
        this.usedOther = new boolean[treeCapacity];
    }

    /**
     * Store a segment and mark it dirty. A dirty segment is a segment that has
     * moved.
     *
     * @param node index of the segment
     * @param point1 first point
     * @param point2 second point
     */
    public final void setSegment(int node, @Nonnull Point point1, @Nonnull Point point2) {
        // Four ints per segment, so segment i occupies offsets 4i to 4i+3; node must be below
        // segmentCapacity.
        final int base = node * 4;
        this.segments[base + 0] = toGridX(point1.x);
        this.segments[base + 1] = toGridY(point1.y);
        this.segments[base + 2] = toGridX(point2.x);
        this.segments[base + 3] = toGridY(point2.y);
        markSegmentDirty(node);
    }

    /**
     * Store an arc and mark it dirty.
     *
     * @param edge index of the arc
     * @param sx X of first point
     * @param sy Y of first point
     * @param tx X of second point
     * @param ty Y of second point
     */
    public final void setOtherSegment(int edge, double sx, double sy, double tx, double ty) {
        final int b = edge * 4;
        this.otherSegments[b + 0] = toGridX(sx); // s
        this.otherSegments[b + 1] = toGridY(sy);
        this.otherSegments[b + 2] = toGridX(tx); // t
        this.otherSegments[b + 3] = toGridY(ty);
        markOtherDirty(edge);
    }

    /** Declare a segment as dirty. */
    public final void markSegmentDirty(int s) {
        // The offset is stored so segmentCrossings can index segments directly; countCrossings
        // divides it by 4 to clear the flag.
        this.dirtySegments.add(s * 4);
        this.usedSegment[s] = true;
    }

    /** Declare an edge as dirty. */
    public final void markOtherDirty(int edge) {
        this.dirtyOthers.add(edge * 4);
        this.usedOther[edge] = true;
    }

    /**
     * Count all crossings of dirty segments and clear the dirty marks.
     * 
     * @return weighted number of crossings 
     */
    public final int countCrossings() {
        int result = 0;
        // All counting must finish before any flag is cleared, because the checks use the flags to
        // tell dirty entries from clean ones.
        for (int fx : this.dirtySegments) result += segmentCrossings(fx);
        // Dirty arcs are counted here against every segment, so segmentCrossings skips them.
        for (int edge : this.dirtyOthers) result += otherCrossings(edge);
        for (int fx : this.dirtySegments) this.usedSegment[fx / 4] = false;
        this.dirtySegments.clear();
        for (int edge : this.dirtyOthers) this.usedOther[edge / 4] = false;
        this.dirtyOthers.clear();
        return result;
    }

    private int segmentCrossings(int segIndex) {
        int weight = 0;
        final int fromX = segments[segIndex + 0], fromY = segments[segIndex + 1];
        final int toXx = segments[segIndex + 2], toY = segments[segIndex + 3];
        // check all arcs that are not dirty
        if (this.dirtyOthers.size() != usedOther.length) {
            for (int k = 0; k < otherSegments.length; k += 4) {
                if (this.usedOther[k / 4])
                    continue;
                // load arc
                final int sx = otherSegments[k + 0], sy = otherSegments[k + 1];
                final int tx = otherSegments[k + 2], ty = otherSegments[k + 3];
                if (!boxesOverlap(fromX, fromY, toXx, toY, sx, sy, tx, ty))
                    continue;
                // An arc whose box, taking s as the lower and t as the upper corner, contains an
                // endpoint of the segment is not charged.
                if (pointInBox(sx, sy, tx, ty, fromX, fromY) || pointInBox(sx, sy, tx, ty, toXx, toY))
                    continue;
                // check for crossing
                int orientationSegFromToS = crossingWeight(fromX, fromY, toXx, toY, sx, sy, tx, ty);
                // The second test swaps sy and ty, which uses the other diagonal of the arc's box.
                // A crossing or touch on either diagonal costs touchCost once.
                int orientationSegFromToT = crossingWeight(fromX, fromY, toXx, toY, sx, ty, tx, sy);
                if (orientationSegFromToS > 0 || orientationSegFromToT > 0)
                    weight += this.touchCost;
            }
        }
        // check all earlier segments and all later segments that are not dirty,
        // so that a pair of dirty segments is counted once
        for (int segOtherIndex = 0; segOtherIndex < segments.length; segOtherIndex += 4) {
            // Example: with dirty segments 1 and 3, the pair is skipped while processing 1 and
            // counted while processing 3.
            if ((segOtherIndex == segIndex || this.usedSegment[segOtherIndex / 4]) && segOtherIndex >= segIndex)
                continue;
            // load segment
            final int sx = segments[segOtherIndex + 0], sy = segments[segOtherIndex + 1];
            final int tx = segments[segOtherIndex + 2], ty = segments[segOtherIndex + 3];
            // segments that have a common endpoint do not cross and never cost
            if (sharesEndpoint(fromX, fromY, toXx, toY, sx, sy, tx, ty))
                continue;
            // check for crossing
            if (!boxesOverlap(fromX, fromY, toXx, toY, sx, sy, tx, ty))
                continue;
            // Gives crossCost for a proper crossing and, unless touching is allowed, touchCost when
            // an endpoint lies on the other segment. Shared endpoints were excluded above.
            weight += crossingWeight(fromX, fromY, toXx, toY, sx, sy, tx, ty);
        }
        return weight;
    }

    private int otherCrossings(int edgeOffset) {
        int result = 0;
        // load arc
        final int sx = otherSegments[edgeOffset + 0], sy = otherSegments[edgeOffset + 1];
        final int tx = otherSegments[edgeOffset + 2], ty = otherSegments[edgeOffset + 3];
        // check all segments
        for (int segmentOffset = 0; segmentOffset < segments.length; segmentOffset += 4) {
            final int fromX = segments[segmentOffset + 0];
            final int fromY = segments[segmentOffset + 1];
            final int toXx = segments[segmentOffset + 2];
            final int toY = segments[segmentOffset + 3];
            if (!boxesOverlap(fromX, fromY, toXx, toY, sx, sy, tx, ty))
                continue;
            // check for crossing
            if (pointInBox(sx, sy, tx, ty, fromX, fromY) || pointInBox(sx, sy, tx, ty, toXx, toY))
                continue;
            int orientationSegFromToS = crossingWeight(fromX, fromY, toXx, toY, sx, sy, tx, ty);
            int orientationSegFromToT = crossingWeight(fromX, fromY, toXx, toY, sx, ty, tx, sy);
            // Charged touchCost, not crossCost, even for a proper crossing.
            if (orientationSegFromToS > 0 || orientationSegFromToT > 0)
                result += this.touchCost;
        }
        return result;
    }

    /**
     * Orientation of the ordered point triple (p1, p2, q1).
     *
     * @param p1x X of p1
     * @param p1y Y of p1
     * @param p2x X of p2
     * @param p2y Y of p2
     * @param q1x X of q1
     * @param q1y Y of q1
     * @return 0 when the points are collinear, 1 or 2 for the two turning directions.
     */
    private static int orientation(int p1x, int p1y, int p2x, int p2y, int q1x, int q1y) {
        // Sign of a cross product. Example: p1 (0,0), p2 (1,0), q1 (1,1) give val = 0*0 - 1*1 =
        // -1, so the result is 2.
        int val = (p2y - p1y) * (q1x - p2x) - (p2x - p1x) * (q1y - p2y);
        return val == 0 ? 0 : (val > 0) ? 1 : 2;
    }

    /**
     * Check if the point q2 is in the bounding box of segment p1p2.
     *
     * @param p1x X of p1
     * @param p1y Y of p1
     * @param q2x X of q2
     * @param q2y Y of q2
     * @param p2x X of p2
     * @param p2y Y of p2
     * @return <code>true</code> if point (<em>q2x</em>, <em>q2y</em>)
     * lies inside bounding box of segment (<em>p1,p2</em>)
     */
    private static boolean withinBounds(int p1x, int p1y, int q2x, int q2y, int p2x, int p2y) {
        // Bounds are inclusive, so a point on the box border counts as within.
        return q2x <= Math.max(p1x, p2x)
                && q2x >= Math.min(p1x, p2x)
                && q2y <= Math.max(p1y, p2y)
                && q2y >= Math.min(p1y, p2y);
    }

    /**
     * Check if the point (<em>x</em>, <em>y</em>) is contained in the box spanned from
     * (<em>sx</em>, <em>sy</em>) to (<em>tx</em>, <em>ty</em>).
     *
     * @param sx X of source
     * @param sy Y of source
     * @param tx X of target
     * @param ty Y of target
     * @param x X of contained point
     * @param y Y of contained point
     * @return <code>true</code> if sx &lt;= x &lt;= tx and sy &lt;= y &lt;= ty
     */
    private static boolean pointInBox(int sx, int sy, int tx, int ty, int x, int y) {
        // Unlike withinBounds, this does not reorder coordinates, so it only holds when s is the
        // lower and t the upper corner.
        return sx <= x && x <= tx && sy <= y && y <= ty;
    }

    /**
     * Checks if two segments share a common endpoint, i.e., p1 == q1 || p2 == q1 || p1 == q2 || p2
     * == q2.
     *
     * @param p1x X of p1
     * @param p1y Y of p1
     * @param p2x X of p2
     * @param p2y Y of p2
     * @param q1x X of q1
     * @param q1y Y of q1
     * @param q2x X of q2
     * @param q2y Y of q2
     * @return <code>true</code> when the segments <code>p1p2</code> and <code>q1q2</code>
     * share an endpoint.
     */
    private static boolean sharesEndpoint(int p1x, int p1y, int p2x, int p2y,
                                          int q1x, int q1y, int q2x, int q2y) {
        return (p1x == q1x && p1y == q1y)
                || (p2x == q1x && p2y == q1y)
                || (p1x == q2x && p1y == q2y)
                || (p2x == q2x && p2y == q2y);
    }

    /**
     * Checks if the bounding boxes of segments <code>p</code>, <code>q</code> overlap.
     *
     * @param p1x X of p1
     * @param p1y Y of p1
     * @param p2x X of p2
     * @param p2y Y of p2
     * @param q1x X of q1
     * @param q1y Y of q1
     * @param q2x X of q2
     * @param q2y Y of q2
     * @return <code>true</code> when the bounding boxes of <code>p1p2</code> and <code>q1q2</code>
     * overlap.
     */
    private static boolean boxesOverlap(int p1x, int p1y, int p2x, int p2y,
                                        int q1x, int q1y, int q2x, int q2y) {
        // segments are defined by p1-p2 and q1-q2
        final int minPX = Math.min(p1x, p2x), minPY = Math.min(p1y, p2y);
        final int maxPX = Math.max(p1x, p2x), maxPY = Math.max(p1y, p2y);
        final int minQX = Math.min(q1x, q2x), minQY = Math.min(q1y, q2y);
        final int maxQX = Math.max(q1x, q2x), maxQY = Math.max(q1y, q2y);
        // The comparisons are inclusive, so boxes that only touch at a border or corner count as
        // overlapping.
        return maxPX >= minQX && maxQX >= minPX && maxPY >= minQY && maxQY >= minPY;
    }

    /**
     * Weighs the intersection of two segments, <code>p</code> and <code>q</code>.
     *
     * @param p1x X of p1
     * @param p1y Y of p1
     * @param p2x X of p2
     * @param p2y Y of p2
     * @param q1x X of q1
     * @param q1y Y of q1
     * @param q2x X of q2
     * @param q2y Y of q2
     * @return <em>crossCost</em> when the segments cross, <em>touchCost</em> when an endpoint
     * of one segment lies on the other and touching is not allowed, else 0.
     */
    private int crossingWeight(int p1x, int p1y, int p2x, int p2y,
                               int q1x, int q1y, int q2x, int q2y) {
        // Find the four orientations needed for general and special cases
        int o1 = orientation(p1x, p1y, p2x, p2y, q1x, q1y);
        int o2 = orientation(p1x, p1y, p2x, p2y, q2x, q2y);
        int o3 = orientation(q1x, q1y, q2x, q2y, p1x, p1y);
        int o4 = orientation(q1x, q1y, q2x, q2y, p2x, p2y);
        // if points p1 and p2 are on opposite side of q1 and q2 then it's a crossing for sure
        // An orientation of 0 here means an endpoint lies on the other segment: a touch.
        if (o1 != o2 && o3 != o4 && !(this.allowTouch && (o1 == 0 || o2 == 0 || o3 == 0 || o4 == 0)))
            return this.crossCost;
        // touching segments cost nothing when touching is allowed
        if (this.allowTouch) return 0;

        // Special Cases

        // p1, p2 and q1 are collinear and q1 lies on segment p1p2
        if (o1 == 0 && withinBounds(p1x, p1y, q1x, q1y, p2x, p2y)) return this.touchCost;
        // p1, p2 and q2 are collinear and q2 lies on segment p1p2
        if (o2 == 0 && withinBounds(p1x, p1y, q2x, q2y, p2x, p2y)) return this.touchCost;
        // q1, q2 and p1 are collinear and p1 lies on segment q1q2
        if (o3 == 0 && withinBounds(q1x, q1y, p1x, p1y, q2x, q2y)) return this.touchCost;
        // q1, q2 and p2 are collinear and p2 lies on segment q1q2
        if (o4 == 0 && withinBounds(q1x, q1y, p2x, p2y, q2x, q2y)) return this.touchCost;

        return 0;
    }

    /**
     * Map a coordinate to its grid value.
     * 
     * @param y the coordinate value
     * @return the grid value of y, padded by 2
     */
    private int toGridY(double y) {
        // floor rounds values below minY downward rather than toward zero, e.g. -0.5 becomes -1
        // before the +2 shift.
        return (int) Math.floor((y - this.minY) * this.scaleY) + 2;
    }
    /**
     * Map a coordinate to its grid value.
     * 
     * @param x the coordinate value
     * @return the grid value of x, padded by 2
     */
    private int toGridX(double x) {
        return (int) Math.floor((x - minX) * this.scaleX) + 2;
    }
}
