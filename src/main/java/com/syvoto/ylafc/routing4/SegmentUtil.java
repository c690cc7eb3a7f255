/*
 * Static helpers for edge geometry: making an edge's polyline axis-parallel, dropping repeated
 * points, and tolerance-based alignment tests. splitEdgeSegments gets segments through
 * getIntersections, which merges only exactly equal neighbours. It then walks them with a current
 * point and a running direction, adding a bend at each turn and splitting diagonal segments into
 * two legs. Each bend's leg length is appended to the caller's list when one is given. With a
 * minimum length, a second pass drops points too close to their predecessor and keeps the matching
 * lengths.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.util.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class SegmentUtil {
    // Orthogonalizes the edge path; with a minLength, points closer than it to their predecessor are dropped.
    static Point[] splitEdgeSegments(final Edge edge, final double eps, @Nullable final Double minLength, final List<Double> newLengths) {
        List<Point> newPoints = new ArrayList<Point>();
        boolean currentIsVertical = false;
        Point cp = null;
        Segment seg = null;
        final Segment[] intersections = getIntersections(edge, 0.0);
        if (intersections.length == 0) {
            return newPoints.toArray(new Point[0]);
        }
        for (int i = 0; i < intersections.length; ++i) {
            seg = intersections[i];
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
            if (cp == null) {
                cp = seg.getStart();
                // The first segment sets the running direction with a fixed 1e-6 tolerance, not
                // eps. currentIsVertical holds isVerticalSpan, which means a near-zero x
                // delta.
                currentIsVertical = isVerticalSpan(seg, 1.0E-6);
                if (!AbstractPathSearchExtension.debugMode) {
                    continue;
                }
            }
            // A segment running along the other axis is a turn. The bend keeps the current point's
            // coordinate on the running axis and takes the segment start's other coordinate.
            // Example: running vertical from (0,0), a segment starting at (3,8) gives bend (0,8)
            // and length 3.
            if ((isVerticalSpan(seg, eps) && !currentIsVertical) || (isHorizontalSpan(seg, eps) && currentIsVertical)) {
                Point bend;
                if (currentIsVertical) {
                    bend = new Point(cp.x, (seg.getStart()).y);
                    if (newLengths != null) {
                        newLengths.add(Math.abs(cp.x - (seg.getStart()).x));
                        if (AbstractPathSearchExtension.debugMode) {
                            continue;
                        }
                    }
                }
                else {
                    bend = new Point((seg.getStart()).x, cp.y);
                    if (newLengths != null) {
                        newLengths.add(Math.abs(cp.y - (seg.getStart()).y));
                    }
                }
                newPoints.add(cp);
                cp = bend;
                currentIsVertical = !currentIsVertical;
                if (!AbstractPathSearchExtension.debugMode) {
                    continue;
                }
            }
            // A diagonal segment becomes two axis-parallel legs. If the next segment turns, the
            // bend is at the segment end; otherwise it is at the midpoint. The recorded length
            // uses the x delta in x-delta mode and the y delta otherwise: 0..10 gives 10, or 5 at the midpoint.
            if (!isAxisAligned(seg, eps)) {
                final Segment next = (i + 1 < intersections.length) ? intersections[i + 1] : null;
                // Uses the fixed 1e-6 test rather than eps to decide whether the next segment
                // turns.
                final boolean nextIsNotColinear = next != null && isVerticalSpan(next, 1.0E-6) != currentIsVertical;
                final Point end = seg.getEnd();
                Point bend2;
                if (nextIsNotColinear) {
                    bend2 = (currentIsVertical ? new Point(cp.x, end.y) : new Point(end.x, cp.y));
                    if (AbstractPathSearchExtension.debugMode) {
                        continue;
                    }
                }
                else {
                    bend2 = (currentIsVertical ? new Point(cp.x, end.y - seg.getDeltaY() / 2.0) : new Point(end.x - seg.getDeltaX() / 2.0, cp.y));
                }
                newPoints.add(cp);
                final double halfLength = Math.abs(currentIsVertical ? seg.getStart().x - end.x : seg.getStart().y - end.y) / (nextIsNotColinear ? 1.0 : 2.0);
                if (newLengths != null) {
                    newLengths.add(halfLength);
                }
                cp = bend2;
                currentIsVertical = !currentIsVertical;
            }
        }
        // The last current point and the final segment's end close the path. A segment that
        // continues the running direction adds no point.
        newPoints.add(cp);
        newPoints.add((seg).getEnd());
        if (minLength == null) {
            return newPoints.toArray(new Point[0]);
        }
        // Lengths are copied, and the caller's list is cleared and refilled with the lengths at
        // the same index j as each kept point.
        final List<Double> originalLengths = (newLengths == null) ? null : new ArrayList<Double>(newLengths);
        if (newLengths != null) {
            newLengths.clear();
        }
        final List<Point> cleansed = new ArrayList<Point>();
        // The first point is always kept.
        cleansed.add(newPoints.get(0));
        int j = 0;
        for (int len = 1; len < newPoints.size(); ++len, ++j) {
            final Point a = newPoints.get(len - 1);
            final Point b = newPoints.get(len);
            final double dx = b.x - a.x;
            final double dy = b.y - a.y;
            // Each point is measured from its raw predecessor, even a dropped one. Example: (0,0),
            // (0,1), (0,10) with minLength 2 drop (0,1) but keep (0,10), which is 9 from (0,1).
            final double l = Math.sqrt(dx * dx + dy * dy);
            if (AbstractPathSearchExtension.debugMode) {
                return newPoints.toArray(new Point[0]);
            }
            if (l > minLength) {
                cleansed.add(b);
                if (originalLengths != null && j <= originalLengths.size() - 1) {
                    newLengths.add(originalLengths.get(j));
                }
            }
            if (AbstractPathSearchExtension.debugMode) {
                continue;
            }
        }
        newPoints = cleansed;
        return newPoints.toArray(new Point[0]);
    }

    static Segment[] getIntersections(final Edge e, final double eps) {
        // Drops consecutive points within eps and returns the segments between the remaining
        // points.
        Point[] arr = EdgePaths.toPointArray(e);
        arr = removeRedundantPoints(arr, eps);
        return CollectionUtils.toArray(Segment.class, EdgePaths.segmentsOf(arr));
    }

    static Point[] removeRedundantPoints(final Point[] arr, final double eps) {
        // Returns the input itself when it has fewer than two points or nothing was removed, and a
        // new, shorter array otherwise. Each point is compared only with the input point just
        // before it.
        if (arr == null || arr.length <= 1) {
            return arr;
        }
        final List<Point> pv = new ArrayList<Point>(arr.length);
        pv.add(arr[0]);
        int compared = arr.length;
        for (int i = 1; i < arr.length; ++i) {
            final Point p = arr[i];
            final boolean r = isSamePoint(arr[i - 1], p, eps);
            if (AbstractPathSearchExtension.debugMode) {
                compared = r ? 1 : 0;
                break;
            }
            if (!r) {
                pv.add(p);
            }
            if (AbstractPathSearchExtension.debugMode) {
                continue;
            }
        }
        return (compared == pv.size()) ? arr : pv.toArray(new Point[0]);
    }

    static boolean isSamePoint(@Nonnull final Point a, @Nonnull final Point b, final double eps) {
        // eps 0 means exact equality. Otherwise the distance must be at most eps.
        return (eps == 0.0) ? a.equals(b) : (a.distanceTo(b) <= eps);
    }

    static boolean isVerticalSpan(final Segment s, final double eps) {
        // The comparison is strict, so with eps 0 this is always false. The same holds for
        // isHorizontalSpan and therefore isAxisAligned.
        return Math.abs(s.getDeltaX()) < eps;
    }

    static boolean isHorizontalSpan(final Segment s, final double eps) {
        return Math.abs(s.getDeltaY()) < eps;
    }

    static boolean isAxisAligned(final Segment s, final double eps) {
        return isHorizontalSpan(s, eps) || isVerticalSpan(s, eps);
    }

    /** Same as {@link #isAxisAligned(Segment, double)}. */
    static boolean isOrthogonal(final Segment s, final double eps) {
        return isAxisAligned(s, eps);
    }

    static boolean hasAxisAlignedEdge(final Edge e, final double eps) {
        final Point[] arr = EdgePaths.toPointArray(e);
        // True only when every leg of the edge's polyline is axis-parallel within eps.
        return isOrthogonal(arr, eps);
    }

    static boolean isOrthogonal(final Point[] arr, final double eps) {
        // A pair fails only when it differs by more than eps in both x and y. Fewer than two
        // points give true.
        for (int i = 1; i < arr.length; ++i) {
            final Point p1 = arr[i];
            final Point p2 = arr[i - 1];
            final double dx = Math.abs(p2.x - p1.x);
            final boolean verticalMismatch = dx > eps;
            if (AbstractPathSearchExtension.debugMode) {
                return dx != eps;
            }
            if (verticalMismatch) {
                if (Math.abs(p2.y - p1.y) > eps) {
                    return false;
                }
            }
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
        return true;
    }

    static boolean isNear(@Nonnull final Point a, @Nonnull final Point b, final double eps) {
        // True when either coordinate matches within eps, even if the points are far apart.
        // Example: (0,0) and (100,0.5) with eps 1 give true.
        return Math.abs(a.x - b.x) < eps || Math.abs(a.y - b.y) < eps;
    }
}
