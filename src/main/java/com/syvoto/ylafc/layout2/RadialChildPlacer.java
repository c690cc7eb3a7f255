/*
 * Arranges the children of each node in a radial tree layout by rotating whole subtrees around
 * their parent until the angular gaps between neighbouring children match computed targets.
 * arrangeSubtree walks the hierarchy bottom-up. For each node, placeChildren asks accumulateSpan
 * for the angular intervals covered by each child, its descendants and, under some styles, leaf
 * labels, as seen from the parent, and sums the gaps between consecutive intervals. That sum is
 * split into target gaps, which distributeSpacing applies through rotateChildren and rotateNode.
 * Those move node centers, write the shared per-node angle map and, for ray-like styles, turn
 * labels too.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair2;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

final class RadialChildPlacer {
    private final LayoutMarker context;
    private final ChainIndex hierarchy;
    private final Graph graph;
    /**
     * Margin map from the graph registry; maxDistanceToNode checks it for null before using label
     * bounds.
     */
    private final ValueMap2<Node, InsetsD> labelMap;
    /**
     * Per-node angle shared with the LayoutMarker; placeChildren reads the parent's entry to place
     * the sentinels, rotateNode writes each moved node's entry.
     */
    private final ValueMap2<Node, Double> angles;
    /**
     * Position of each child among its siblings; orderedChildren and collectLeaves use it directly
     * as an array index, so siblings need distinct indices from 0 to count-1.
     */
    private final ValueMap2<Node, Integer> indices;
    private final ClusterMode style;

    RadialChildPlacer(LayoutMarker layoutMarker) {
        context = layoutMarker;
        graph = context.graph;
        hierarchy = context.hierarchy;
        style = context.getStyle();
        angles = context.angles;
        indices = context.childIndices;
        labelMap = graph.getMapRegistry().lookup(LayoutKeys.NODE_MARGIN_KEY);
    }

    /**
     * Returns the radius around the node center that encloses its labels, or 0 when it has none.
     * Without style it is the greatest distance from the center to the measured label points. With
     * style the labels are treated as a vertical stack centered on the node, each widened by 10
     * percent, and the farthest stack corner decides.
     */
    static double subtreeRadius(Node node, double gap, boolean considerStyle) {
        NodeLabel[] labels = CollectionUtils2.collectIterable(NodeLabel.class, node.getLabels()).toArray(new NodeLabel[0]);
        if (labels.length == 0) {
            return 0;
        }
        if (!considerStyle) {
            Point center = node.getLayout().getCenter();
            double maxDistSq = 0;
            for (NodeLabel ll : node.getLabels()) {
                maxDistSq = max(maxDistSq, cornerDistanceSq(center, ll.getLayoutBox()));
            }
            return sqrt(maxDistSq);
        }
        ArrayList<NodeLabel> labelList = CollectionUtils.toArrayList(Adapters.asIterable(labels));
        // Sort the labels ascending with respect to their width
        LayoutMarker.sort(NodeLabel.class, labelList,
                (label1, label2) -> Comparators.compareDoubles(label1.getLayoutBox().getWidth(), label2.getLayoutBox().getWidth()));

        // Compute total label stack height
        double totalHeight = -gap;
        // Stack height is the label heights plus one gap between each pair: two labels of height
        // 10 with gap 2 give 22.
        for (NodeLabel label : labels) {
            totalHeight += label.getLayoutBox().getHeight() + gap;
        }
        // The result is the largest distance from the center to a corner of a label in the stack
        double rho = 0;
        // The walk starts at minus half the stack height; in the example pos is -11, the first
        // label spans -11 to -1, and the second starts at 1.
        double pos = -0.5 * totalHeight;
        for (NodeLabel ll : labels) {
            double labelWidth = ll.getLayoutBox().getWidth();
            double labelTop = pos + ll.getLayoutBox().getHeight();

            // The edge farther from the center row counts, so a label straddling the center still
            // uses its far edge.
            double heightFromCenter = max(abs(pos), abs(labelTop));
            // compute the radius of a rectangle whose horizontal extent is labelWidth
            // and vertical position is what was computed above
            rho = max(rho, sqrt(pow(0.5 * 1.1 * labelWidth, 2) + pow(heightFromCenter, 2)));

            // The next label starts one gap past this label's top.
            pos = labelTop + gap;
        }
        return rho;
    }

    /**
     * Returns the largest squared distance from s to four points: the location of f, and that
     * location shifted by f's width to the right, by its height toward negative y, and by its
     * width to the left. Squared values spare a root per point; subtreeRadius takes one root at
     * the end.
     */
    private static double cornerDistanceSq(@Nonnull Point s, Bounds f) {
        Point ctr = OrientedRectangles.location(f);
        double d = (s.x - ctr.x) * (s.x - ctr.x) + (s.y - ctr.y) * (s.y - ctr.y);
        Point p1 = ctr.offset(f.getWidth(), 0);
        d = max(d, (s.x - p1.x) * (s.x - p1.x) + (s.y - p1.y) * (s.y - p1.y));
        Point p2 = ctr.offset(0, -f.getHeight());
        d = max(d, (s.x - p2.x) * (s.x - p2.x) + (s.y - p2.y) * (s.y - p2.y));
        Point p4 = ctr.offset(-f.getWidth(), 0);
        d = max(d, (s.x - p4.x) * (s.x - p4.x) + (s.y - p4.y) * (s.y - p4.y));
        return d;
    }

    /**
     * Half the larger side of the node's minimum group size, so 40 by 20 gives 20; 0 when no such
     * map is registered or the node has no entry.
     */
    static double nodeHalfSize(Graph graph, Node node) {
        ValueMap2 sizes = graph.getMapRegistry().lookup(LayoutKeys.MINIMUM_GROUP_NODE_SIZE_KEY);
        SizeD size = sizes != null ? (SizeD) sizes.get2(node) : null;
        if (size != null) {
            return max(size.width, size.height) / 2;
        }
        return 0;
    }

    /**
     * Post-order: every child subtree is arranged before its parent spreads the children, so each
     * child's measured arc already reflects its own layout. Nodes outside the hierarchy or without
     * children are left as they are; only non-root nodes cap inner gaps.
     */
    final void arrangeSubtree(Node root) {
        if (hierarchy.contains(root) && hierarchy.hasChildren(root)) {
            for (Node kid : hierarchy.getChildren(root)) {
                arrangeSubtree(kid);
            }
            placeChildren(root, hierarchy.getParent(root) != null);
        }
    }

    /**
     * Rotates the children so the free angle around the node is split into target gaps. Example
     * with three children and a non-negative sum of 80 degrees: four gaps of 20 each. For a
     * non-root node the inner gaps drop to 5 degrees, and each end gets 20 + 2*15/2 = 35, so the
     * total stays 80.
     */
    private void placeChildren(Node node, boolean considerParent) {
        if (!hierarchy.contains(node) || !hierarchy.hasChildren(node)) {
            return;
        }
        // The skip option is consulted only when node options are present.
        if (context.hasNodeOptions() && context.skipChildPlacement.get2(node)) {
            return;
        }
        Node[] children = orderedChildren(node);
        // One slot per gap: before the first child, between neighbours, and after the last.
        double[] assignedDeltas = new double[children.length + 1];
        // Slot 0 and the last slot hold the start and end sentinels; children occupy slots 1 to n.
        Pair2[] ranges = new Pair2[children.length + 2];

        double gapAngle = gapAngle(node);
        // The start sentinel sits half the gap angle before the node's stored angle;
        // accumulateSpan puts the end sentinel half the gap after it.
        double start = angles.get2(node) - gapAngle / 2;
        double remainingRadians = accumulateSpan(node, children, ranges, gapAngle, start);
        boolean negativeAccum = remainingRadians < 0;

        double intervalAngle;
        // A negative sum means the intervals overlap; the shortfall is shared by the n-1 inner
        // gaps only, and the end gaps get 0. A single child has no inner gap, so its interval is
        // 0.
        if (negativeAccum) {
            if (assignedDeltas.length > 2) {
                intervalAngle = remainingRadians / (assignedDeltas.length - 2);
            } else {
                intervalAngle = 0;
            }
        } else {
            // Otherwise the free angle is split equally among all n+1 gaps.
            intervalAngle = remainingRadians / assignedDeltas.length;
        }

        double[] targetAngles = new double[assignedDeltas.length];

        double start2End = negativeAccum ? 0 : intervalAngle;
        double end2Start = start2End;
        // Limit the regular gap between the children and spread the excess to both ends
        if (considerParent) {
            double maxEdgeAngle = LineGeometry.toRadians(5.0);
            // A negative interval never exceeds the cap, so overlap is never pushed to the ends.
            if (intervalAngle > maxEdgeAngle) {
                start2End = intervalAngle + (targetAngles.length - 2) * (intervalAngle - maxEdgeAngle) / 2;
                end2Start = start2End;
                intervalAngle = maxEdgeAngle;
            }
        }

        targetAngles[0] = start2End;
        for (int i = 1; i < targetAngles.length - 1; i++) {
            targetAngles[i] = intervalAngle;
        }
        targetAngles[targetAngles.length - 1] = end2Start;

        // distributeSpacing reads targets 0 to n-1, one per child: the start gap for the first
        // child and an inner gap for each later one.
        distributeSpacing(children, ranges, targetAngles);
    }

    /**
     * Fills ranges with each child's inner and outer intervals in absolute angles plus both
     * sentinels. Returns the sum of gapTo values between the accumulated upper bound and each next
     * interval, ending with the end sentinel.
     */
    private double accumulateSpan(Node node, Node[] children, Pair2[] ranges, double gapAngle, double start) {
        // The accumulated bound begins at the start angle with an unlimited radial band; its
        // derived copy becomes the slot-0 sentinel.
        Interval rangeOfRanges = new Interval(0, Double.MAX_VALUE, start);
        final Interval start2End = rangeOfRanges.derive(false, false);
        ranges[0] = new Pair2(start2End, start2End);
        double remainingRadians = 0;
        // Seeded with the lowest double, so the first child's angle is never shifted by a turn.
        double prevPolar = -Double.MAX_VALUE;
        Point ctr = node.getLayout().getCenter();
        // Reference point 50 units left of the node; only its direction matters for the angle.
        Point leftPole = new Point(ctr.x - 50, ctr.y);
        for (int i = 0; i < children.length; i++) {
            Node child = children[i];
            Point other = child.getLayout().getCenter();
            // angleAt adds PI, which is subtracted here, so polar is the plain angleBetween value.
            double polar = angleAt(ctr, leftPole, other) - PI;
            // Keeps polar non-decreasing along the child order by adding one full turn when it
            // drops below the previous child; only a single turn is ever added.
            polar += polar < prevPolar ? 2 * PI : 0;

            // Intervals come back relative to polar and are rotated by it into the parent's
            // absolute frame.
            Pair2 pair = computeArcRange(child, node, polar);
            Interval nodeInterval = (Interval) pair.first;
            Interval nodeInterval2 = (Interval) pair.second;
            nodeInterval.rotate(polar);
            nodeInterval2.rotate(polar);

            ranges[i + 1] = new Pair2(nodeInterval, nodeInterval2);
            double availableAngle = rangeOfRanges.gapTo(nodeInterval);
            remainingRadians += availableAngle;
            // Each next child is measured against the merged bound of all earlier children, not
            // just its direct neighbour.
            rangeOfRanges.mergeUpper(nodeInterval2);
            prevPolar = polar;
        }

        // End sentinel half the gap angle past the node's angle; the gap to it closes the sum.
        Interval end2Start = new Interval(0, Double.MAX_VALUE, angles.get2(node) + gapAngle / 2);
        ranges[ranges.length - 1] = new Pair2(end2Start, end2Start);
        double availableAngle = rangeOfRanges.gapTo(end2Start);
        remainingRadians += availableAngle;
        return remainingRadians;
    }

    /**
     * Merges the interval-form ranges of node and every descendant, each measured from parent by
     * arcRangeWithEdges, into one inner and one outer interval. Without a parent it returns the
     * configured root arc centered on the constant angle s, shifted by arcDeviation.
     */
    private Pair2 computeArcRange(Node node, Node parent, double arcDeviation) {
        Interval innerClosedInterval = new Interval(0, Double.MAX_VALUE, Double.MAX_VALUE);
        Interval outerClosedInterval = new Interval(0, Double.MAX_VALUE, -Double.MAX_VALUE);

        if (parent == null) {
            double s = 4.71238898038469;
            // The root arc is configured in degrees.
            double semiRays = LineGeometry.toRadians(context.getRootArc());

            innerClosedInterval.extend(0, Double.MAX_VALUE,
                    s - semiRays / 2 - arcDeviation);
            outerClosedInterval.extend(0, Double.MAX_VALUE,
                    s + semiRays / 2 - arcDeviation);
            return new Pair2(innerClosedInterval, outerClosedInterval);
        }
        NodeList<Node> affectedNodes = new NodeList<>(node);
        if (hierarchy.contains(node) && hierarchy.hasChildren(node)) {
            // Descendants are measured from the same parent, not their own, since rotateChildren
            // turns the whole subtree around that parent.
            affectedNodes.appendAll(hierarchy.getDescendants(node));
        }
        for (Node child : affectedNodes) {
            Pair2 pair = arcRangeWithEdges(parent, child, arcDeviation, true);
            Interval interval = (Interval) pair.first;
            Interval outerClosedInterval1 = (Interval) pair.second;
            innerClosedInterval.mergeLower(interval);
            outerClosedInterval.mergeUpper(outerClosedInterval1);
        }
        return new Pair2(innerClosedInterval, outerClosedInterval);
    }

    /**
     * Computes the arc interval of the given node and its children, relative to the given parent.
     */
    final Pair2 arcRangeOf(Node node, Node parent, double arcDeviation) {
        if (parent == null) {
            double s = 4.71238898038469;
            double semiRays = LineGeometry.toRadians(context.getRootArc());
            return new Pair2(s - semiRays / 2 - arcDeviation, s + semiRays / 2 - arcDeviation);
        }
        // Non-interval form returns the bare minimum and maximum angles as Doubles.
        Pair2 arcRange = arcRangeWithEdges(parent, node, arcDeviation, false);
        double minEdgeArc = (Double) arcRange.first;
        double maxEdgeArc = (Double) arcRange.second;
        if (hierarchy.contains(node) && hierarchy.hasChildren(node)) {
            for (Node child : hierarchy.getChildren(node)) {
                // The recursion keeps the original parent, so every descendant's range is measured
                // from it.
                Pair2 a = arcRangeOf(child, parent, arcDeviation);
                double minChildArc = (Double) a.first;
                double maxChildArc = (Double) a.second;
                minEdgeArc = min(minEdgeArc, minChildArc);
                maxEdgeArc = max(maxEdgeArc, maxChildArc);
            }
        }
        return new Pair2(minEdgeArc, maxEdgeArc);
    }

    /**
     * Computes the arc interval of the given node relative to the given parent.
     * For leaves, the node labels may be taken into account.
     *
     * This method is NOT recursive.
     */
    final Pair2 arcRangeWithEdges(Node parent, Node node,
                                  double arcDeviation, boolean makeIntervals) {
        Interval innerClosedInterval = new Interval(0, Double.MAX_VALUE, Double.MAX_VALUE);
        Interval outerClosedInterval = new Interval(0, Double.MAX_VALUE, -Double.MAX_VALUE);

        // Only leaves let labels widen the arc below.
        boolean leaf = !(hierarchy.contains(node) && hierarchy.hasChildren(node));

        Point nodePos = node.getLayout().getCenter();
        Point parentPos = parent.getLayout().getCenter();

        double minAngle, maxAngle;
        // pts[0] corresponds to minAngle, pts[1] to maxAngle
        Point[] pts = circleIntersections(parentPos, nodePos, maxDistanceToNode(node, nodePos));
        boolean doLabels;
        // The parent lies inside the node's enclosing circle, so the node covers every direction:
        // take the full turn and skip labels.
        if (pts == null) {
            doLabels = false;
            minAngle = 0;
            maxAngle = 2 * PI;
        } else {
            // Reference point one unit from the parent, opposite the arcDeviation direction, so
            // both angles are measured relative to that deviation.
            Point refPt = new Point(parentPos.x - cos(arcDeviation), parentPos.y - sin(arcDeviation));
            minAngle = angleAt(parentPos, refPt, pts[0]);
            maxAngle = angleAt(parentPos, refPt, pts[1]);
            doLabels = true;
        }

        if (makeIntervals) {
            // The radial band uses half the smaller side: a node 100 away and sized 30 by 20 gives
            // the band 90 to 110.
            double nodeRadius = min(node.getLayout().getWidth(), node.getLayout().getHeight()) / 2;
            double parent2PosDistance = Point.distance(parentPos, nodePos);
            // This is the least distance from the parent's position to the area around the node
            double parent2PosDistanceMin = max(0, parent2PosDistance - nodeRadius);
            // This is the greatest distance from the parent's position to the area around the node
            double parent2PosDistanceMax = parent2PosDistance + nodeRadius;

            innerClosedInterval.mergeLower(new Interval(parent2PosDistanceMin, parent2PosDistanceMax, minAngle));
            outerClosedInterval.mergeUpper(new Interval(parent2PosDistanceMin, parent2PosDistanceMax, maxAngle));
        }

        // isConsiderStyle includes HORIZONTAL through isRayStyle, so this check limits label
        // handling to leaves under CONSIDER, RAY_LIKE and RAY_LIKE_LEAVES.
        if (doLabels && leaf && isConsiderStyle() && style != ClusterMode.HORIZONTAL) {
            double minAngleLabels = minAngle;
            double maxAngleLabels = maxAngle;
            for (NodeLabel label : node.getLabels()) {
                Pair2 range = edgeArcRange(label.getLayoutBox(), parentPos, pts[0], pts[1], minAngle, maxAngle, makeIntervals);
                // In interval form only the intervals merge, and minAngle and maxAngle keep their
                // edge values.
                if (!makeIntervals) {
                    minAngleLabels = min(minAngleLabels, (Double) range.first);
                    maxAngleLabels = max(maxAngleLabels, (Double) range.second);
                } else {
                    innerClosedInterval.mergeLower((Interval) range.first);
                    outerClosedInterval.mergeUpper((Interval) range.second);
                }
            }
            minAngle = minAngleLabels;
            maxAngle = maxAngleLabels;
        }

        if (makeIntervals) {
            return new Pair2(innerClosedInterval, outerClosedInterval);
        } else {
            return new Pair2(minAngle, maxAngle);
        }
    }

    /**
     * Radius of the circle the tangents are built on. It is half the node's larger side, or, when
     * a margin map exists and the node's insets equal EMPTY, the distance to the farthest corner
     * of its label bounds, replacing the half size. Example: bounds at (-30,-10), 60 by 20, around
     * center (0,0) give about 31.6.
     */
    private double maxDistanceToNode(Node node, @Nonnull Point nodePos) {
        double d = max(node.getLayout().getWidth(), node.getLayout().getHeight()) / 2;
        if (labelMap != null && InsetsD.matches(LabelInsetsCalculator.getInsets(graph, node), InsetsD.EMPTY)) {
            Rectangle m = LabelInsetsCalculator.getLabelBounds(graph, node);
            double mw = m.width, mh = m.height;
            Point pm1 = new Point(m.x, m.y);
            Point pm2 = new Point(m.x + mw, m.y);
            Point pm3 = new Point(m.x + mw, m.y + mh);
            Point pm4 = new Point(m.x, m.y + mh);
            // Compute the maximal distance from the nodePos to the corners of the label bounds
            d = max(max(Point.distance(nodePos, pm1), Point.distance(nodePos, pm2)),
                    max(Point.distance(nodePos, pm3), Point.distance(nodePos, pm4)));
        }
        return d;
    }

    /**
     * Widens the edge angles until each corner of label box f is covered, and records how far
     * those corners lie from the parent. A positive angle from endPt to a corner pushes the
     * maximum out by that amount. A zero or negative one goes to the minimum side, measured from
     * startPt.
     */
    private Pair2 edgeArcRange(Bounds f, @Nonnull Point parentPos,
                               @Nonnull Point startPt, @Nonnull Point endPt,
                               double minAngle, double maxAngle, boolean intervals) {
        Point[] pts = Geometry.corners(f);
        double minDist = Double.MAX_VALUE;
        double maxDist = -Double.MAX_VALUE;

        double minAngleLabels = minAngle;
        double maxAngleLabels = maxAngle;
        for (Point pt : pts) {
            // Distance from the parent to the corner
            double distToParentOfPt = Point.distance(parentPos, pt);
            minDist = min(minDist, distToParentOfPt);
            maxDist = max(maxDist, distToParentOfPt);

            // Angle between the end point and the corner, seen from the parent
            double endPtAngle = LayoutMarker.angleBetween(parentPos, endPt, pt);
            int sign = endPtAngle > 0 ? 1 : endPtAngle == 0 ? 0 : -1;

            if (sign > 0) {
                // The corner lies beyond the end point: extend the maximum angle
                maxAngleLabels = max(maxAngleLabels, maxAngle + endPtAngle);
            } else {
                // Otherwise extend the minimum angle towards the corner
                minAngleLabels = min(minAngleLabels, minAngle + LayoutMarker.angleBetween(parentPos, startPt, pt));
            }
        }

        if (!intervals) {
            return new Pair2(minAngleLabels, maxAngleLabels);
        } else {
            // Both intervals share the corner distance band, giving the label's radial extent at
            // its extreme angles.
            Interval innerClosedInterval = new Interval(0, Double.MAX_VALUE, Double.MAX_VALUE);
            Interval outerClosedInterval = new Interval(0, Double.MAX_VALUE, -Double.MAX_VALUE);
            innerClosedInterval.extend(minDist, maxDist, minAngleLabels);
            outerClosedInterval.extend(minDist, maxDist, maxAngleLabels);
            return new Pair2(innerClosedInterval, outerClosedInterval);
        }
    }

    /**
     * Computes the two points where the tangents from the first point touch the circle
     * with the given radius around the second point.
     * <p>
     * Returns null if the first point lies inside the circle.
     */
    private static Point[] circleIntersections(Point a, Point c, double r) {
        double eps = 0.0001;
        double d = Point.distance(a, c);
        double phi;
        double alpha, beta;
        if (d < r) {
            return null;
        }
        // Within eps of the circle the tangents meet at a itself, returned twice.
        if (d - r < eps) {
            return new Point[]{a, a};
        }
        // Angle at c between the direction to a and each tangent point; d of 2 and r of 1 give 60
        // degrees on either side.
        phi = Math.acos(r / d);
        // Direction from c toward a; the tangent points lie at this direction plus and minus phi.
        alpha = Math.atan2(a.y - c.y, a.x - c.x);
        beta = alpha + phi;
        Point pt1 = new Point(c.x + r * Math.cos(beta), c.y + r * Math.sin(beta));
        beta = alpha - phi;
        Point pt2 = new Point(c.x + r * Math.cos(beta), c.y + r * Math.sin(beta));
        return new Point[]{pt1, pt2};
    }

    /**
     * Rotates the given node and its descendants around the node's parent by a given angle.
     * A node without parent keeps its place and only its descendants are rotated around it.
     */
    final void rotateChildren(Node node, double angle, boolean rotateLabels) {
        Node anchorNode = hierarchy.getParent(node);
        NodeList<Node> affectedNodes = new NodeList<>(node);
        if (anchorNode == null) {
            anchorNode = node;
            affectedNodes.remove(node);
        }

        if (hierarchy.contains(node) && hierarchy.hasChildren(node)) {
            // The subtree turns rigidly around one anchor, so the angles among descendants are
            // kept.
            affectedNodes.appendAll(hierarchy.getDescendants(node));
        }
        for (Node affected : affectedNodes) {
            rotateNode(anchorNode, affected, angle, rotateLabels);
        }
    }

    /**
     * Rotates a single node around an anchor by a given angle.
     */
    final void rotateNode(Node anchorNode, Node node, double angle,
                          boolean rotateLabels) {
        // Angles past a full turn are reduced into 0 to 2π, so 7π becomes π; angles within ±2π,
        // negative ones included, pass unchanged.
        if (angle > 2 * PI || angle < -2 * PI) {
            angle = (angle % (2 * PI) + 2 * PI) % (2 * PI);
        }
        // Keeps the stored angle in step with the moved position.
        angles.put2(node, Vector2D.normalizeAngle(angles.get2(node), angle));

        Point o = anchorNode.getLayout().getCenter();
        Point newCenter = rotatePoint(o, node.getLayout().getCenter(), angle);

        boolean isLeaf = !(hierarchy.contains(node) && hierarchy.hasChildren(node));
        // Labels are rotated along only for the ray-like styles
        boolean singleLeaf = (isLeaf && style == ClusterMode.RAY_LIKE_LEAVES)
                || style == ClusterMode.RAY_LIKE;
        // Without label rotation, or outside the ray-like styles, only the center moves.
        if (!rotateLabels || !singleLeaf) {
            node.getLayout().setCenter(newCenter.x, newCenter.y);
            return;
        }
        NodeLabel[] nodeLabels = CollectionUtils2.collectIterable(NodeLabel.class, node.getLabels()).toArray(new NodeLabel[0]);
        if (nodeLabels.length <= 0) {
            node.getLayout().setCenter(newCenter.x, newCenter.y);
        } else {
            Point[] nodeLabelCenters = ArrayUtil.fill(new Point[nodeLabels.length], new Point());
            Bounds[] oldBoxes = new Bounds[nodeLabels.length];
            // Boxes and rotated label points are taken before setCenter, so both come from the
            // layout before this rotation.
            for (int i = 0; i < nodeLabels.length; i++) {
                oldBoxes[i] = nodeLabels[i].getLayoutBox();
                Point c = OrientedRectangles.location(oldBoxes[i]);
                nodeLabelCenters[i] = rotatePoint(o, c, angle);
            }
            node.getLayout().setCenter(newCenter.x, newCenter.y);
            for (int j = 0; j < nodeLabels.length; j++) {
                Bounds f = oldBoxes[j];
                Point nodeLabelLocation = OrientedRectangles.location(f);
                Vector2D upVector = new Vector2D(f.getUpX(), f.getUpY());
                // The label location plus its up vector gives a second point; the direction
                // between them is the label's current orientation.
                Point nodeLabelAnchor = nodeLabelLocation.offset(upVector.getX(), upVector.getY());

                // That orientation is measured from a +x reference and turned by angle.
                double deviation = Vector2D.normalizeAngle(
                        LayoutMarker.angleBetween(nodeLabelLocation, new Point(nodeLabelLocation.x + 50, nodeLabelLocation.y), nodeLabelAnchor),
                        angle);
                Vector2D nodeLabelDir = new Vector2D(cos(deviation), sin(deviation));

                // The label is rebuilt at the rotated point with the same size and the new
                // direction.
                OrientedRectangle nodeLabel = Geometry.createOriented(nodeLabelCenters[j], OrientedRectangles.size(f), nodeLabelDir);
                nodeLabels[j].setLayout(nodeLabel);
            }
        }
    }

    /**
     * Rotates anchor about anchorCenter by angle while keeping its distance. Its direction is
     * measured against a leftward reference and turned by angle. The negated unit vector, scaled
     * to the old length, is then added to anchorCenter; the negation matches the leftward
     * reference.
     */
    @Nonnull
    private Point rotatePoint(@Nonnull Point anchorCenter, @Nonnull Point anchor, double angle) {
        double ca = Vector2D.normalizeAngle(LayoutMarker.angleBetween(anchorCenter, new Point(anchorCenter.x - 50, anchorCenter.y), anchor), angle);
        Vector2D returnV = new Vector2D(anchor, anchorCenter);
        Vector2D v = new Vector2D(-cos(ca), -sin(ca));
        v.scale(returnV.length());
        anchor = anchorCenter.offset(v.getX(), v.getY());
        return anchor;
    }

    /**
     * With the leaf-order option the result holds every leaf of the subtree in depth-first index
     * order instead of the direct children, so placeChildren spaces leaves. Otherwise each child
     * lands in the slot given by indices.
     */
    private Node[] orderedChildren(Node node) {
        Node[] orderedChildren;
        NodeList<Node> leaves = new NodeList<>();
        if (context.hasNodeOptions() && context.useLeafOrder.get2(node)) {
            collectLeaves(node, leaves);
            orderedChildren = new Node[leaves.size()];
            int i = 0;
            for (Node leaf : leaves) {
                orderedChildren[i] = leaf;
                i++;
            }
            return orderedChildren;
        }
        NodeList<Node> rChildren = CollectionUtils2.toList(Node.class, hierarchy.getChildren(node));
        orderedChildren = new Node[rChildren.size()];
        for (Node child : rChildren) {
            orderedChildren[indices.get2(child)] = child;
        }
        return orderedChildren;
    }

    /**
     * Depth-first, visiting siblings in index order; a node outside the hierarchy or without
     * children counts as a leaf itself.
     */
    final void collectLeaves(Node node, NodeList<Node> leaves) {
        if (!hierarchy.contains(node) || !hierarchy.hasChildren(node)) {
            leaves.add(node);
            return;
        }
        NodeList<Node> childCollection = hierarchy.getChildren(node);
        Node[] children = new Node[childCollection.size()];
        for (Node child : childCollection) {
            children[indices.get2(child)] = child;
        }
        for (Node child : children) {
            collectLeaves(child, leaves);
        }
    }

    /**
     * Returns the angular gap kept free around the given node; the root uses the configured gap.
     */
    private double gapAngle(Node node) {
        boolean spanningTree = hierarchy.getParent(node) == null;
        // Non-root nodes use PI, so their sentinels lie a quarter turn on either side of the
        // node's angle.
        return spanningTree ? context.rootGapAngle : PI;
    }

    /**
     * Works through the children in order, rotating each so that its smallest gap to any earlier
     * range equals its target. Earlier ranges are the start sentinel and children already moved.
     * Example: a target of 0.2 and a smallest gap of 0.5 rotate the subtree by -0.3.
     */
    private void distributeSpacing(Node[] children, Pair2[] ranges, double[] deltaAnglesTo) {
        for (int i = 0; i < children.length; i++) {
            Node current = children[i];
            Interval start = (Interval) ranges[i + 1].first;
            Interval end = (Interval) ranges[i + 1].second;
            double smallestDistance = Double.MAX_VALUE;
            for (int comparator = 0; comparator < i + 1; comparator++) {
                smallestDistance = min(smallestDistance, ((Interval) ranges[comparator].second).gapTo(start));
            }
            double subConst = deltaAnglesTo[i] - smallestDistance;
            rotateChildren(current, subConst, context.isRotateLabels());
            // The child's own intervals turn too, so later children measure against its new
            // position.
            start.rotate(subConst);
            end.rotate(subConst);
        }
    }

    /**
     * Shifts node and all descendants by v; deltaX and deltaY are the new center coordinates, not
     * offsets.
     */
    final void translateSubtree(Node node, Vector2D v) {
        Point pos = node.getLayout().getCenter();
        double deltaX = pos.x + v.getX();
        double deltaY = pos.y + v.getY();
        node.getLayout().setCenter(deltaX, deltaY);
        if (hierarchy.contains(node) && hierarchy.hasChildren(node)) {
            for (Node kid : hierarchy.getChildren(node)) {
                translateSubtree(kid, v);
            }
        }
    }

    /**
     * angleBetween shifted by PI; accumulateSpan removes the shift again.
     */
    private static double angleAt(@Nonnull Point b, @Nonnull Point a0, @Nonnull Point c) {
        return LayoutMarker.angleBetween(b, a0, c) + PI;
    }

    private boolean isConsiderStyle() {
        return style == ClusterMode.CONSIDER || isRayStyle();
    }

    /**
     * True for HORIZONTAL, RAY_LIKE and RAY_LIKE_LEAVES; isConsiderStyle adds CONSIDER.
     */
    private boolean isRayStyle() {
        return Objects.equals(style, ClusterMode.HORIZONTAL) ||
                Objects.equals(style, ClusterMode.RAY_LIKE) ||
                Objects.equals(style, ClusterMode.RAY_LIKE_LEAVES);
    }
}
