/*
 * Builds a vertical run of bend points, all at one x position, between the first and last node of
 * a routed path. resample puts the node with the smaller step start first, reversing the caller's
 * list in place through reverse when needed. It then derives the x position from the step
 * boundaries and emits points from the caller's first node's y to its last node's y. When the two
 * end y values lie within EPSILON of each other, it returns an empty list.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.geometry.Point;

import java.util.List;

final class PathSpacer implements PathResampler {
    private static final double EPSILON = 1E-6;

    @Override
    public final NodeList<Point> resample(final List<PathNode> nodes, final RouteStep[] path) {
        final int flag = BendGeometry.FLAG;
        final NodeList<Point> x = new NodeList<>();
        // nodes needs at least two entries, since the second one is read unconditionally.
        PathNode head = nodes.get(0);
        PathNode v = nodes.get(1);
        PathNode tail = nodes.get(nodes.size() - 1);
        double p = path[head.pathIndex].getStart();
        final double q = path[tail.pathIndex].getStart();
        boolean flipped = false;
        // The reversal mutates the caller's list and is not undone; flipped keeps the emitted
        // points running from the caller's first node to its last.
        if (q < p) {
            reverse(nodes);
            head = nodes.get(0);
            v = nodes.get(1);
            tail = nodes.get(nodes.size() - 1);
            p = path[head.pathIndex].getStart();
            flipped = true;
        }
        final double y1 = head.centerY();
        final double y2 = tail.centerY();
        if (Math.abs(y1 - y2) > PathSpacer.EPSILON) {
            final int minPolyIndex = path[head.pathIndex].getIndex();
            final int nextPolyIndex = path[v.pathIndex].getIndex();
            double bound;
            // With flag zero the first matching case fixes bound. When the second node's step
            // index is more than one past the head's, bound is the start of the step after the
            // head's. When it is exactly one past, bound is the second node's own step start.
            findBound: {
                if (nextPolyIndex > minPolyIndex + 0x1) {
                    bound = path[head.pathIndex + 0x1].getStart();
                    if (flag == 0) {
                        break findBound;
                    }
                }
                if (nextPolyIndex == minPolyIndex + 0x1) {
                    bound = path[v.pathIndex].getStart();
                    if (flag == 0) {
                        break findBound;
                    }
                }
                // Otherwise bound is p plus maxWidth. For the last step this is the larger of the
                // widest RegularSegment half width and half the gap back to the previous step. For
                // other steps it is half the gap to the next step, e.g. p = 40 and next start 60
                // give bound 50.
                double maxWidth;
                if (path[head.pathIndex].getIndex() == path.length - 0x1) {
                    double halfWidth = 0.0;
                    Node2 cursor = path[head.pathIndex].getSegments();
                    while (cursor != null) {
                        final PathNode segment = (PathNode) cursor.getValue();
                        if (flag != 0) {
                            return x;
                        }
                        if (segment instanceof RegularSegment) {
                            halfWidth = Math.max(halfWidth, ((RegularSegment)segment).width * 0.5);
                        }
                        cursor = cursor.getNextLink();
                        if (flag != 0) {
                            break;
                        }
                    }
                    maxWidth = Math.max(halfWidth, (p - path[minPolyIndex - 0x1].getStart()) * 0.5);
                    if (flag != 0) {
                        maxWidth = (path[minPolyIndex + 0x1].getStart() - p) * 0.5;
                    }
                } else {
                    maxWidth = (path[minPolyIndex + 0x1].getStart() - p) * 0.5;
                }
                bound = p + maxWidth;
            }
            // Every point shares this x; with p = 40 and bound = 50 it is 45.
            final double m = p + (bound - p) * 0.5;
            x.add(BendGeometry.BendPoint.of(m, flipped ? y2 : y1));
            double lastY = flipped ? y2 : y1;
            final double w = Math.abs(y1 - y2);
            // intermediate points are spread evenly between both end positions
            final int steps = (int) Math.ceil(w * m / (m > 200.0 ? 30 : 10));
            // Example: w = 3 and m = 45 give ceil(135 / 10) = 14 steps, while m above 200 divides
            // by 30 instead. A steps value of 1 or less emits only the two end points.
            int n = 1;
            while (n < steps) {
                final int y = Double.compare(y1, y2);
                if (flag != 0) {
                    return x;
                }
                // With flag zero, lastY moves by w / steps toward the end y, going up when the
                // start lies below it and down otherwise. The start is y1 when unflipped and y2
                // when flipped.
                shift: {
                    if (y < 0) {
                        if (flipped) {
                            lastY -= w / steps;
                            if (flag == 0) {
                                break shift;
                            }
                        }
                        lastY += w / steps;
                        if (flag == 0) {
                            break shift;
                        }
                    }
                    if (flipped) {
                        lastY += w / steps;
                        if (flag != 0) {
                            lastY -= w / steps;
                        }
                    } else {
                        lastY -= w / steps;
                    }
                }
                x.add(BendGeometry.BendPoint.of(m, lastY));
                n++;
                if (flag != 0) {
                    break;
                }
            }
            // Placed at the exact end y rather than at lastY, so rounding in the repeated
            // additions can't leave the last point short.
            x.add(BendGeometry.BendPoint.of(m, flipped ? y1 : y2));
            return x;
        }
        return x;
    }

    /**
     * With flag zero a NodeList is relinked and the method returns. Other lists move their last
     * element to index 0, 1, ... in turn, so [a, b, c] becomes [c, a, b], then [c, b, a]. Null or
     * single-element lists are left alone.
     */
    static void reverse(final List<PathNode> data) {
        final int flag = BendGeometry.FLAG;
        if (data != null && data.size() >= 0x2) {
            final boolean b2 = data instanceof NodeList;
            final NodeList<PathNode> list = b2 ? ((NodeList<PathNode>)data) : null;
            if (b2) {
                list.reverseLinks();
                if (flag == 0) {
                    return;
                }
            }
            int i = 0;
            final int k = data.size() - 0x1;
            while (i < k) {
                data.add(i, data.remove(k));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
    }
}
