/*
 * Provides shared settings and two helpers for turning an ordered list of path nodes into bend
 * points. computeBendPoints walks the nodes in order and emits a point for each node at its step
 * start and centre value. It adds a midpoint bend between consecutive nodes on the same step and,
 * when preserveBends is on, extra points at step ends where the centre value changes. It then
 * removes middle points whose positions match both neighbours. removeRedundantBends straightens
 * nearly collinear runs using the cosine cached from minBendAngle, and BendComputer's resample
 * uses both helpers.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.edgerouting2.BendGeometry.BendPoint;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Node2;

import java.util.List;

abstract class BendComputerBase implements PathResampler {
    /**
     * Only subclasses can change this flag. When it is true, step-end points are added only next
     * to path indices above 0.
     */
    protected boolean useBendAngles = true;

    public final boolean isPreserveBends() {
        return preserveBends;
    }

    public final void setPreserveBends(boolean preserveBends) {
        this.preserveBends = preserveBends;
    }

    /**
     * Off by default. When on, step end values shift bend positions and extra points mark each
     * change in centre value.
     */
    private boolean preserveBends;

    public final double getMaxBendLength() {
        return maxBendLength;
    }

    public final void setMaxBendLength(double maxBendLength) {
        this.maxBendLength = maxBendLength;
    }

    private double maxBendLength = 25d;

    /**
     * Gets or sets the minimum bend angle in degrees. Bends with a smaller angle are removed.
     */
    public final double getMinBendAngle() {
        return minBendAngle;
    }

    public final void setMinBendAngle(double minBendAngle) {
        // Accepts 0 to 90 inclusive. The cosine is recomputed alongside the angle so
        // removeRedundantBends stays consistent; for example, 5 degrees gives a cosine of about
        // 0.9962.
        if (minBendAngle < 0) {
            throw new IllegalArgumentException("Minimal Bend Angle must be positive");
        }
        if (minBendAngle > 90) {
            throw new IllegalArgumentException("Minimal Bend Angle must not be bigger the 90");
        }
        this.minBendAngle = minBendAngle;
        this.minBendCosine = Math.cos(this.minBendAngle * Math.PI / 180d);
    }

    private double minBendAngle = 5d;

    @Override
    public abstract NodeList<Point> resample(List<PathNode> pathNodes, RouteStep[] paths);

    /**
     * Every pathIndex must be a valid index into paths. When two consecutive nodes share a step,
     * the code also reads the neighbouring step.
     */
    protected final NodeList<BendPoint> computeBendPoints(List<PathNode> pathNodes, RouteStep[] paths) {
        NodeList<BendPoint> points = new NodeList<>();

        PathNode prev = null;
        for (PathNode pathNode : pathNodes) {
            int pathIndex = pathNode.pathIndex;
            RouteStep path = paths[pathIndex];
            double start = path.getStart();
            double value = pathNode.centerY();

            // With preserveBends off, end is 0, so start + end and start - end both reduce to
            // start.
            double end = this.isPreserveBends() ? path.getEnd() : 0d;
            if (prev != null) {
                if (this.isPreserveBends() && (!this.useBendAngles || prev.pathIndex > 0)) {
                    if (Math.abs(value - prev.centerY()) > 0.0001d) {
                        double offset = paths[prev.pathIndex].getStart();
                        double offset2 = paths[prev.pathIndex].getEnd();

                        // For example, if the previous step starts at 10 and ends at 4, moving to
                        // a higher index gives 14 and moving to a lower index gives 6.
                        if (prev.pathIndex > pathIndex) {
                            offset = offset - offset2;
                        } else {
                            offset = offset + offset2;
                        }
                        points.add(new BendPoint(offset, prev.centerY()));
                    }
                }

                if (prev.pathIndex == pathIndex) {
                    //take offset into account
                    if (pathIndex + 1 < paths.length) {
                        double offset = this.isPreserveBends() ? paths[pathIndex + 1].getEnd() : 0d;

                        // Places the midpoint bend halfway between this step and the next. For
                        // example, start 10, end 0 and next start 30 give position 20.
                        double position = (start + end + paths[pathIndex + 1].getStart() - offset) / 2d;

                        double prevValue = prev.centerY();

                        double center = BendPoint.midpoint(prevValue, value);
                        double v = BendPoint.delta(prevValue, value, center);

                        prevValue = prevValue + v / 2d;
                        double valueDiff = BendPoint.normalize(prevValue);

                        points.add(new BendPoint(position, valueDiff));
                    } else {
                        double offset = this.isPreserveBends() ? paths[pathIndex - 1].getEnd() : 0d;
                        // On the last step there is no next step, so the previous one is used.
                        // With end 0, start 30 and previous start 10, the position is 30 + (30 -
                        // 10) / 2 = 40.
                        double position = (start + end) + ((start - end) - (paths[pathIndex - 1].getStart() + offset)) / 2d;

                        double prevValue = prev.centerY();

                        double center = BendPoint.midpoint(prevValue, value);
                        double v = BendPoint.delta(prevValue, value, center);

                        prevValue = prevValue + v / 2d;
                        double valueDiff = BendPoint.normalize(prevValue);

                        points.add(new BendPoint(position, valueDiff));
                    }
                }

                if (this.isPreserveBends()) {
                    if (Math.abs(value - prev.centerY()) > 0.0001) {
                        if (prev.pathIndex == pathIndex) {
                            points.add(new BendPoint(start + end, value));
                        } else if (!this.useBendAngles || (prev.pathIndex > 0 && pathIndex > 0)) {
                            if (prev.pathIndex < pathIndex) {
                                points.add(new BendPoint(start - end, value));
                            } else {
                                points.add(new BendPoint(start + end, value));
                            }
                        }
                    }
                }
            }
            // Added for every node, after any extra points between it and its predecessor.
            points.add(new BendPoint(start, value));
            prev = pathNode;
        }

        // Pruning needs a first, middle and last point, so it requires at least three.
        if (points.size() > 2) {
            // drop middle points whose position matches both neighbours
            Node2<BendPoint> n1 = points.getFirstNode();
            double firstPos = n1.getValue().position;
            double firstValue = n1.getValue().value;

            Node2<BendPoint> n2 = n1.getNextLink();
            double currentPosition = n2.getValue().position;

            // A zero-valued first point does not anchor the run, so the second point can be
            // removed whenever the third point shares its position.
            if (firstValue == 0) {
                firstPos = currentPosition;
            }

            Node2<BendPoint> n3 = n2.getNextLink();
            while (n3 != null) {
                double f = n3.getValue().position;

                if (Math.abs(firstPos - currentPosition) < 0.0001 && Math.abs(currentPosition - f) < 0.0001) {
                    // firstPos is left unchanged after a removal, so a run of equal positions
                    // shrinks to its two ends. For example, positions 5, 5, 5, 5 keep only the
                    // first and last.
                    points.removeNode(n2);
                } else {
                    firstPos = currentPosition;
                }
                currentPosition = f;
                n2 = n3;
                n3 = n3.getNextLink();
            }
        }
        return points;
    }

    /**
     * Compares the incoming direction u with the outgoing direction v at each middle point. A
     * cosine above minBendCosine means the angle is below the minimum, so the point is dropped.
     * For example, (0,0), (10,0), (20,0.5) gives about 0.99875, which exceeds 0.9962, so (10,0) is
     * removed.
     */
    protected final void removeRedundantBends(NodeList<Point> bends) {
        if (bends.size() > 2) {
            Node2<Point> b1 = bends.getFirstNode();
            Point p = b1.getValue();
            Node2<Point> b2 = b1.getNextLink();
            Point p1 = b2.getValue();
            double ux = p.x - p1.x;
            double uy = p.y - p1.y;
            Node2<Point> b3 = b2.getNextLink();
            while (b3 != null) {
                Point p2 = b3.getValue();
                double vx = p1.x - p2.x;
                double vy = p1.y - p2.y;

                // Equal consecutive points give 0/0, which is NaN. NaN is never greater than the
                // cosine, so such a point is kept.
                double s = (ux * vx + uy * vy) / (Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy));

                if (s > minBendCosine) {
                    bends.removeNode(b2);
                    ux = p.x - p2.x;
                    // After a removal, u is recomputed from the kept anchor p, so small deviations
                    // cannot accumulate unnoticed.
                    uy = p.y - p2.y;
                } else {
                    p = p1;
                    ux = vx;
                    uy = vy;
                }
                b2 = b3;
                p1 = p2;
                b3 = b3.getNextLink();
            }
        }
    }

    /**
     * Cached cosine of minBendAngle, written by both the constructor and setMinBendAngle.
     */
    private double minBendCosine;

    public BendComputerBase() {
        minBendCosine = Math.cos(minBendAngle * Math.PI / 180d);
    }
}
