/*
 * Moves labels that sit beside a nearly vertical edge segment so they clear the node that
 * context.getCounterpart returns for the edge's node, then moves back any label whose move causes
 * a new overlap. routeEdges computes vertical limits for each node from its layout and insets. It
 * calls tryRouteSegment for the incoming and outgoing edges of each routable regular node, and
 * collects node bounds, edge segment bounds and label rectangles as obstacles. Intersections
 * reports overlapping obstacles to a ShiftCollector, which sorts the moved labels into direct
 * conflicts, mutual overlaps and dependencies. revertShift undoes those moves until no further
 * label has to go back; only labels passed to registerNode beforehand are candidates for moving.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

final class ChannelRouter2 {
    private final Graph graph;
    private final ConstraintProvider context;
    /**
     * Labels that may be moved; tryRouteSegment passes over any label not added here through
     * registerNode, so registration has to happen before routeEdges.
     */
    private final HashSet<ChildNode> registered;
    /**
     * Used only by ShiftCollector, to tell group nodes apart and to test group membership.
     */
    private final ConfigValue factory;

    ChannelRouter2(Graph graph, ConstraintProvider context, ConfigValue factory) {
        this.graph = graph;
        this.context = context;
        this.registered = com.syvoto.ylafc.util.AddAllHelper.createSet(graph.edges().size());
        this.factory = factory;
    }

    /**
     * Registering the same label twice has no further effect, since the set keeps one entry per
     * label.
     */
    final void registerNode(ChildNode bundle) {
        this.registered.add(bundle);
    }

    /**
     * Shifts labels, builds the obstacle list and reverts conflicting shifts. It returns early
     * when no label was shifted, and it disposes the minY and maxY maps on both return paths.
     */
    final void routeEdges(GraphItemContext itemContext) {
        // Per-edge label arrays; an edge without an entry yields null and has no labels to shift
        // or to block with.
        ValueMap2 bundles = this.graph.properties().lookup(EdgeStyleKeys.BUNDLES);
        ValueMap2 nodeMargins = this.graph.properties().lookup(LayoutDefaults.NODE_MARGIN_KEY);
        // Obstacles for the intersection pass: node bounds, edge segment bounds, moved labels with
        // their old places, and labels that stayed put.
        NodeList blockers = new NodeList<BoundsProvider>();
        // Labels whose shift was kept; they are left out of the fixed-label obstacles added per
        // edge, because tryRouteSegment already added their new and old rectangles.
        HashSet assigned = AddAllHelper.createSet(this.graph.edges().size());
        ValueMap2 minY = this.graph.createMap(Double.class, 0.0);
        ValueMap2 maxY = this.graph.createMap(Double.class, 0.0);
        int i = 0;
        // upper and lower limits of every node, including its insets
        while (true) {
            if (i < this.context.nodeInfos.length) {
                Node node = this.context.nodeInfos[i].node;
                BoundsRect info = node.getLayout();
                InsetsD insets = LabelPlacer.computeInsets(this.graph, node, nodeMargins, null);
                // Example: a node at y 10 with height 30, top inset 5 and bottom inset 2 gets minY
                // 4 and maxY 43; the extra 1.0 leaves a moved label one unit outside the inset
                // border.
                minY.put2(node, info.getY() - insets.top - 1.0);
                maxY.put2(node, info.getY() + info.getHeight() + insets.bottom + 1.0);
                ++i;
                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
                if (GraphItemContext.debugFlags == 0) {
                    continue;
                }
            }
            // i is reused below as the flag telling whether any label was shifted.
            i = 0;
            break;
        }
        Iterator iterator = this.graph.nodes().iterator();
        Object current = null;
        int pending;
        while (true) {
            if (iterator.hasNext()) {
                Node node2 = (Node) iterator.next();
                NodeInfo info = itemContext.getNodeContext(node2);
                current = info.getKind();
                if (GraphItemContext.debugFlags != 0) {
                    pending = 1;
                    break;
                }
                // Incoming edges are tried first, then outgoing ones; the non-short-circuit or
                // runs both calls even when the first one already shifted a label.
                if (current == NodeType2.REGULAR && this.context.isRoutable(node2, info)) {
                    i = i | (this.tryRouteSegment(node2, true, bundles, assigned, minY, maxY, blockers) ? 1 : 0)
                            | (this.tryRouteSegment(node2, false, bundles, assigned, minY, maxY, blockers) ? 1 : 0);
                }
                // Each visited node's bounds become an obstacle, whether or not its labels were
                // tried.
                blockers.add(new SegmentEntry(node2, node2.getLayout().getBounds()));
                if (GraphItemContext.debugFlags == 0) {
                    continue;
                }
            }
            // Nothing moved, so there is nothing to check or revert.
            if (i == 0) {
                this.graph.disposeMap(maxY);
                this.graph.disposeMap(minY);
                return;
            }
            iterator = this.graph.edges().iterator();
            pending = 0;
            break;
        }
        // Each round either adds the obstacles of the current edge (pending 1) or fetches the next
        // edge and sets pending; the loop ends once the iterator is empty.
        edgeLoop:
        while (true) {
            boolean contains;
            if (pending != 0) {
                Edge edge = (Edge) current;
                for (Segment inner : EdgePaths.segmentsOf(edge)) {
                    // Each segment's bounding box becomes an obstacle tagged with its edge, so a
                    // label moved along that same edge does not conflict with it.
                    blockers.add(new NodeEntry(edge, inner));
                    if (GraphItemContext.debugFlags != 0) {
                        pending = 0;
                        continue edgeLoop;
                    }
                    if (GraphItemContext.debugFlags != 0) {
                        break;
                    }
                }
                ChildNode[] labels = (ChildNode[]) bundles.get2(edge);
                labelCheck:
                {
                    if (labels != null) {
                        int k = 0;
                        do {
                            if (k >= labels.length) {
                                break;
                            }
                            ChildNode value = labels[k];
                            contains = assigned.contains(value);
                            if (GraphItemContext.debugFlags != 0) {
                                break labelCheck;
                            }
                            if (!contains) {
                                // Unmoved labels of this edge are fixed obstacles with a null
                                // shift, so ShiftCollector counts an overlap with them as a direct
                                // conflict.
                                blockers.add(new LayoutEntry(value, value.getRectangle(), null));
                            }
                            k++;
                        } while (GraphItemContext.debugFlags == 0);
                    }
                    if (GraphItemContext.debugFlags != 0) {
                        break;
                    }
                    pending = 0;
                    continue;
                }
            } else {
                contains = iterator.hasNext();
            }
            if (!contains) {
                break;
            }
            current = iterator.next();
            pending = 1;
        }
        ShiftCollector handler = new ShiftCollector(this.factory);
        // The collector sorts each reported pair into entries, overlaps or dependents.
        Intersections.intersect(blockers, handler);
        int index = 0;
        while (true) {
            if (index < handler.entries.size()) {
                // Shifts that hit a node, a segment of another edge or an unmoved label are
                // reverted outright.
                this.revertShift(handler.entries.get(index));
                index++;
                if (GraphItemContext.debugFlags != 0) {
                    break;
                }
                if (GraphItemContext.debugFlags == 0) {
                    continue;
                }
            }
            index = 0;
            break;
        }
        // shifted labels overlapping each other are reverted; afterwards labels depending on
        // reverted ones are reverted as well until nothing changes
        while (true) {
            int firstMoved = 0;
            int phase;
            if (index < handler.overlaps.size()) {
                ShiftPair pair = handler.overlaps.get(index);
                firstMoved = pair.first.moved ? 1 : 0;
                if (GraphItemContext.debugFlags == 0) {
                    // The first label of an overlapping pair goes back only if neither label was
                    // reverted yet, so one move back settles the pair.
                    if (firstMoved == 0 && !pair.second.moved) {
                        this.revertShift(pair.first);
                    }
                    index++;
                    if (GraphItemContext.debugFlags == 0) {
                        continue;
                    }
                    phase = 0;
                } else {
                    phase = 1;
                }
            } else {
                phase = 0;
            }
            // After the overlap pass, phase 1 scans the dependent pairs. During that scan index
            // serves as a changed flag, and a scan that reverted something is followed by another
            // full scan from the first pair.
            dependentLoop:
            while (true) {
                if (phase != 0) {
                    int k = firstMoved;
                    while (true) {
                        int secondMoved = 0;
                        int done;
                        if (k < handler.dependents.size()) {
                            ShiftPair pair = handler.dependents.get(k);
                            secondMoved = pair.second.moved ? 1 : 0;
                            if (GraphItemContext.debugFlags == 0) {
                                // The second label's old place overlaps the first label's new
                                // place, so once the second label is back there, the first must go
                                // back too.
                                if (secondMoved != 0 && !pair.first.moved) {
                                    this.revertShift(pair.first);
                                    // moved turns true only for a nonzero shift, so reverting a
                                    // zero shift never counts as a change and cannot keep the
                                    // scans going.
                                    if (pair.first.moved) {
                                        index = 1;
                                    }
                                }
                                k++;
                                if (GraphItemContext.debugFlags == 0) {
                                    continue;
                                }
                                done = 0;
                            } else {
                                done = 1;
                            }
                        } else {
                            done = 0;
                        }
                        while (true) {
                            if (done != 0) {
                                if (secondMoved == 0) {
                                    this.graph.disposeMap(maxY);
                                    this.graph.disposeMap(minY);
                                    if (GraphItemContext.debugFlags == 0) {
                                        return;
                                    }
                                    done = 0;
                                    continue;
                                }
                                phase = 0;
                                continue dependentLoop;
                            }
                            // Carry the changed flag out: zero ends the method, otherwise the
                            // dependents are scanned again.
                            secondMoved = index;
                            done = 1;
                        }
                    }
                }
                // Reset for a fresh dependent scan starting at the first pair.
                index = 0;
                firstMoved = 0;
                phase = 1;
            }
        }
    }

    /**
     * Moves the label back by the stored offset, zeroes the offset and marks the shift as
     * reverted. A shift whose offset is already zero is left unmarked, so calling this again on a
     * reverted shift changes nothing.
     */
    private void revertShift(EdgeShift shift) {
        boolean revert = shift.dx != 0.0 || shift.dy != 0.0;
        if (revert) {
            ChildNode edge = shift.edge;
            edge.setLocation(edge.getX() - shift.dx, edge.getY() - shift.dy);
            shift.dx = 0.0;
            shift.dy = 0.0;
            shift.moved = true;
        }
    }

    //
    // Shifts the labels placed at a nearly vertical segment of the node's incoming (or outgoing)
    // edges past the counterpart node; returns whether any label was shifted.
    //
    private boolean tryRouteSegment(Node node, boolean sides, ValueMap2<Edge, ChildNode[]> bundles, HashSet<ChildNode> assigned, ValueMap2<Node, Double> minY, ValueMap2<Node, Double> maxY, NodeList<BoundsProvider> blockers) {
        // sides true selects incoming edges and false selects outgoing ones; with no edges on that
        // side, nothing can move.
        if ((sides && node.inDegree() == 0) || (!sides && node.outDegree() == 0)) {
            return false;
        }
        boolean any = false;
        // Moved labels are placed against this node's bounds and its minY or maxY limit.
        Node source = this.context.getCounterpart(node);
        Iterator iterator = (sides ? node.incomingEdges() : node.outgoingEdges()).iterator();
        edgeLoop:
        while (true) {
            boolean hasNext = iterator.hasNext();
            pointLoop:
            while (hasNext) {
                Edge edge = (Edge) iterator.next();
                ChildNode[] local = bundles.get2(edge);
                if (local == null && GraphItemContext.debugFlags == 0) {
                    continue edgeLoop;
                }
                // Segment i of the path runs from points[i] to points[i + 1]; both indices found
                // below refer to this numbering.
                Point[] points = EdgePaths.toPointArray(edge);
                ArrayList<ChildNode> nodes = new ArrayList<ChildNode>(local.length);
                int start = -1;
                int d = 0;
                int matched;
                while (true) {
                    scan:
                    {
                        if (d < local.length) {
                            ChildNode bundle2 = local[d];
                            // Unregistered labels are passed over without ending the scan.
                            matched = this.registered.contains(bundle2) ? 1 : 0;
                            if (GraphItemContext.debugFlags != 0) {
                                break;
                            }
                            accepted:
                            {
                                if (matched != 0) {
                                    LabelParameters parameters = bundle2.getParameters();
                                    // Both directions test the same pair of flags: the label must
                                    // allow a place left or right of the edge.
                                    if ((sides && (parameters.isLeftOfEdgeAllowed() || parameters.isRightOfEdgeAllowed())) || (!sides && (parameters.isLeftOfEdgeAllowed() || parameters.isRightOfEdgeAllowed()))) {
                                        int local2 = this.findBlockingSegment(points, bundle2);
                                        // Every accepted label has to sit on the same nearly
                                        // vertical segment, whose index is kept in start.
                                        if (local2 >= 0 && (start == -1 || start == local2)) {
                                            start = local2;
                                            nodes.add(bundle2);
                                            if (GraphItemContext.debugFlags == 0) {
                                                break accepted;
                                            }
                                        }
                                        // A qualifying label that sits on no such segment, or on a
                                        // different one, drops all labels of this edge from the
                                        // move.
                                        nodes.clear();
                                        if (GraphItemContext.debugFlags == 0) {
                                            break scan;
                                        }
                                    }
                                }
                            }
                            ++d;
                            if (GraphItemContext.debugFlags == 0) {
                                continue;
                            }
                        }
                    }
                    // matched now holds how many labels will move together.
                    matched = nodes.size();
                    break;
                }
                if (matched == 0 && GraphItemContext.debugFlags == 0) {
                    continue edgeLoop;
                }
                Segment segment = null;
                int point = -1;
                // For a straight edge, its single segment is the target and no crossing with the
                // counterpart is needed.
                if (points.length == 2) {
                    point = 0;
                    segment = new Segment(points[0], points[1]);
                }
                else {
                    // Corners of the counterpart's bounds, which give its top and bottom sides.
                    BoundsRect bounds = source.getLayout();
                    Point topLeft = new Point(bounds.getX(), bounds.getY());
                    Point topRight = new Point(bounds.getX() + bounds.getWidth(), bounds.getY());
                    Point bottomLeft = new Point(bounds.getX(), bounds.getY() + bounds.getHeight());
                    Point bottomRight = new Point(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
                    for (int e = 0; e < points.length - 1; ++e) {
                        Point a = points[e];
                        Point b2 = points[e + 1];
                        // Only nearly vertical segments are tested, first against the
                        // counterpart's top side and then against its bottom side.
                        hasNext = isNearlyVertical(a, b2);
                        if (GraphItemContext.debugFlags != 0) {
                            continue pointLoop;
                        }
                        if (hasNext) {
                            Point i = intersectAxisAligned(topLeft, topRight, a, b2);
                            Point j = null;
                            if (i != null) {
                                j = i;
                            }
                            if (j == null) {
                                Point bottomHit = intersectAxisAligned(bottomLeft, bottomRight, a, b2);
                                if (bottomHit != null) {
                                    j = bottomHit;
                                }
                            }
                            if (j != null) {
                                point = e;
                                // For an incoming edge the target runs from the crossing to the
                                // segment's end point; for an outgoing edge it runs from the start
                                // point to the crossing. point records the segment's index.
                                if (sides) {
                                    segment = new Segment(j, b2);
                                    break;
                                }
                                segment = new Segment(a, j);
                                break;
                            }
                        }
                    }
                }
                // No segment crosses the counterpart, so this edge's labels stay where they are.
                if (segment == null && GraphItemContext.debugFlags == 0) {
                    continue edgeLoop;
                }
                // The sign of the target's y extent, together with sides, decides below whether
                // the labels go to the counterpart's upper or lower limit.
                boolean above = segment.getDeltaY() > 0.0;
                // Union of the labels' axis-aligned bounds, because they all move by one offset.
                Rectangle rectangle = this.computeBounds(nodes);
                int count = start;
                int f = point;
                while (true) {
                    // aligned means the labels already sit on the target segment, so they move
                    // only vertically.
                    boolean aligned = count == f;
                    // Labels on another segment move only if their joint height fits within the
                    // target's vertical length and their own segment runs in the same y direction
                    // as the target. For example, labels 40 high next to a target 30 long stay
                    // put.
                    if (!aligned && ((rectangle.height > Math.abs(segment.getDeltaY()) && GraphItemContext.debugFlags == 0)
                            || ((points[start + 1].y - points[start].y > 0.0) != above && GraphItemContext.debugFlags == 0))) {
                        continue edgeLoop;
                    }
                    // Horizontal offset from the labels' segment to the target: with the target
                    // starting at x 120 and points[start] at x 100, dx is 20.
                    double dx = aligned ? 0.0 : (segment.getStart().x - points[start].x);
                    double alt;
                    // Example: the counterpart's minY is 4 and the labels span y 20 to 30, so alt
                    // is 4 - 30 = -26 and their bottom lands on 4. In the other case their top
                    // lands on maxY.
                    if ((above && !sides) || (!above && sides)) {
                        alt = minY.get2(source) - (rectangle.y + rectangle.height);
                        if (GraphItemContext.debugFlags != 0) {
                            alt = maxY.get2(source) - rectangle.y;
                        }
                    }
                    else {
                        alt = maxY.get2(source) - rectangle.y;
                    }
                    int k = 0;
                    while (true) {
                        if (k < nodes.size()) {
                            ChildNode bundle3 = nodes.get(k);
                            // The shift records the offsets so revertShift can undo them; the
                            // entry holds a rectangle built from the label before it moves, which
                            // stands for its old place.
                            EdgeShift shift = new EdgeShift(edge, bundle3, node, dx, alt);
                            LayoutEntry item = new LayoutEntry(bundle3, new OrientedRectangle(bundle3.getRectangle()), shift);
                            bundle3.setLocation(bundle3.getX() + dx, bundle3.getY() + alt);
                            // Checks that the moved label is now found at the target segment.
                            count = this.findBlockingSegment(points, bundle3);
                            f = point;
                            if (GraphItemContext.debugFlags != 0) {
                                break;
                            }
                            // Kept: the label is recorded as shifted, and its new and old places
                            // become obstacles.
                            if (count == f) {
                                assigned.add(bundle3);
                                blockers.add(shift);
                                blockers.add(item);
                                any = true;
                                if (GraphItemContext.debugFlags != 0) {
                                    bundle3.setLocation(bundle3.getX() - dx, bundle3.getY() - alt);
                                }
                            }
                            else {
                                // Not at the target after the move, so the label goes back to
                                // where it was.
                                bundle3.setLocation(bundle3.getX() - dx, bundle3.getY() - alt);
                            }
                            ++k;
                            if (GraphItemContext.debugFlags == 0) {
                                continue;
                            }
                        }
                        if (GraphItemContext.debugFlags != 0) {
                            return any;
                        }
                        // Go on with the next edge once every label of this one was tried.
                        continue edgeLoop;
                    }
                }
            }
            return any;
        }
    }

    /**
     * Crossing of a horizontal segment given by the first two points with a nearly vertical one
     * given by the last two; the x comes from the third point and the y from the first. Example:
     * (0, 10) to (50, 10) against (20, 0) to (20.5, 30) gives (20, 10); an x outside 0 to 50 or a
     * y range missing 10 gives null.
     */
    @Nullable
    private static Point intersectAxisAligned(@Nonnull Point top, @Nonnull Point left, @Nonnull Point right, @Nonnull Point bottom) {
        if (right.x >= Math.min(top.x, left.x) && right.x <= Math.max(top.x, left.x) && top.y >= Math.min(right.y, bottom.y) && top.y <= Math.max(right.y, bottom.y)) {
            return new Point(right.x, top.y);
        }
        return null;
    }

    /**
     * Tolerance for comparing a label's distance to a segment with the wanted distance.
     */
    private static final double EPSILON = 0.01;
    /**
     * Segments whose ends differ by less than this in x count as nearly vertical: (5, 0) to (5.5,
     * 40) qualifies, (5, 0) to (6, 40) does not.
     */
    private static final double NEAR_VERTICAL_LIMIT = 0.99;
    private static boolean isNearlyVertical(@Nonnull Point a, @Nonnull Point b) {
        return Math.abs(a.x - b.x) < NEAR_VERTICAL_LIMIT;
    }

    //
    // Returns the index of the first nearly vertical segment the label is placed at, or -1 if there is none.
    //
    private int findBlockingSegment(final Point[] points, final ChildNode bundle) {
        // The oriented rectangle serves the distance tests, its axis-aligned bounds the vertical
        // overlap check.
        final OrientedRectangle oriented = bundle.getRectangle();
        final Rectangle rect = oriented.toRectangle();
        final LabelParameters params = bundle.getParameters();
        boolean b;
        for (int i = 0; i < points.length - 1; i++) {
            final Point a = points[i];
            final Point p = points[i + 1];

            b = isNearlyVertical(a, p);
            if (GraphItemContext.debugFlags != 0) {
                return b ? 1 : 0;
            }
            if (b) {

                // Zero when the label touches or crosses the segment.
                final double distance = minDistanceToEdge(oriented, a, p);
                if (distance == 0.0) {
                    // A mirrored label crossing the segment is accepted here only if the segment
                    // passes through its center; this test comes before the vertical overlap
                    // check.
                    if (params.isMirrored() && segmentHitsPoint(a , p, oriented.getCenter())) {
                        return i;
                    }
                }


                final double u = Math.min(a.y, p.y);
                final double v = Math.max(a.y, p.y);

                // Example: segment y range 50 to 90; a label at y 40 with height 15 reaches 55,
                // which is at least 50, so it overlaps, while a label at y 95 fails because 90 >
                // 95 is false.
                if (rect.y < u ? rect.y + rect.height >= u : v > rect.y) {
                    // the label overlaps the segment vertically

                    if (params.isMirrored() && distance < EPSILON) {
                        return i;
                    }
                    // A negative preferred distance accepts a label at zero distance; otherwise
                    // the distance must match the preferred value within EPSILON, so preferred 5
                    // accepts 5.005 but not 5.02.
                    final double desired = params.getPreferred();

                    if (desired < 0) {
                        if (Math.abs(distance) < EPSILON) {
                            return i;
                        }
                    }
                    if (Math.abs(distance - desired) < EPSILON) {
                        // the label keeps its preferred distance to the segment
                        return i;
                    }
                }
            }
            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        }
        // Reached when no segment matched; the expression evaluates to -1.
        b = true;
        return (b ? 1 : 0) != 0 ? -1 : 0;
    }

    /**
     * Tests the segment against a box spanning from the label center to 0.02 beyond it in x and y,
     * so the segment must pass through or right next to that point.
     */
    private static boolean segmentHitsPoint(@Nonnull Point a, @Nonnull Point b, @Nonnull Point centerPoint) {
        return Segment.intersectsRectangle(centerPoint.x, centerPoint.y, centerPoint.x + 0.02, centerPoint.y + 0.02, a.x, a.y, b.x, b.y);
    }

    /**
     * Zero if the oriented rectangle crosses the segment. Otherwise it is the smallest distance of
     * its four corners to the infinite line through a and b, not to the segment itself.
     */
    private double minDistanceToEdge(final OrientedRectangle rect, @Nonnull final Point a, @Nonnull final Point b) {
        if (OrientedRectangles.intersectsSegment(rect, a, b, 0.0)) {
            return 0.0;
        }
        final double width = rect.getWidth();
        final double height = rect.getHeight();
        final double upX = rect.getUpX();
        final double upY = rect.getUpY();
        final double x = rect.getX();
        final double y = rect.getY();
        // Corners: the anchor, the anchor moved by height along the up vector, that point moved by
        // width along the up vector turned a quarter, and the anchor moved by width alone.
        double distance = this.distanceToLine(a, b, x, y);
        distance = Math.min(distance, this.distanceToLine(a, b, x + upX * height, y + upY * height));
        distance = Math.min(distance, this.distanceToLine(a, b, x + upX * height - upY * width, y + upY * height + upX * width));
        distance = Math.min(distance, this.distanceToLine(a, b, x - upY * width, y + upX * width));
        return distance;
    }

    /**
     * Perpendicular distance from (x, y) to the line through a and b: squared length of a-to-p
     * minus the squared projection onto a-to-b. Example: a (0, 0), b (0, 10), p (3, 4) gives 25 -
     * 40 * 40 / 100 = 9, so 3.
     */
    private double distanceToLine(@Nonnull final Point a, @Nonnull final Point b, final double x, final double y) {
        final double atobX = b.x - a.x;
        final double atobY = b.y - a.y;
        final double atopX = x - a.x;
        final double atopY = y - a.y;
        final double len2 = atobX * atobX + atobY * atobY;
        final double dot = atopX * atobX + atopY * atobY;
        double sqrDist = atopX * atopX + atopY * atopY - dot * dot / len2;
        // Rounding can make the difference slightly negative for points on the line; clamping
        // keeps the square root from giving NaN.
        if (sqrDist < 0.0) {
            sqrDist = 0.0;
        }
        return Math.sqrt(sqrDist);
    }

    /**
     * Axis-aligned union of the labels' rectangles. tryRouteSegment calls it only after its scan
     * kept at least one label, since an empty list would leave the start values as the result.
     */
    @Nonnull
    private Rectangle computeBounds(final ArrayList<ChildNode> nodes) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -1.7976931348623157E308;
        double maxY = -1.7976931348623157E308;
        Rectangle rect;
        int i;
        for (i = 0; i < nodes.size(); ++i) {
            rect = nodes.get(i).getRectangle().toRectangle();
            if (GraphItemContext.debugFlags != 0) {
                return rect;
            }
            minY = Math.min(minY, rect.y);
            maxY = Math.max(maxY, rect.y + rect.height);
            minX = Math.min(minX, rect.x);
            maxX = Math.max(maxX, rect.x + rect.width);
            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        }
        rect = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        return rect;
    }

    /**
     * Obstacle for one segment of an edge's path; node holds that edge so ShiftCollector can
     * ignore a label moved along its own edge.
     */
    private static final class NodeEntry implements BoundsProvider
    {
        final Edge node;
        private final Rectangle bounds;

        NodeEntry(Edge node, Segment segment) {
            this.node = node;
            this.bounds = segment.getBounds();
        }

        @Override
        @Nonnull
        public final Rectangle getBounds()
        {
            return this.bounds;
        }
    }

    /**
     * Obstacle for a node's bounds; segment holds that node for the group checks in
     * ShiftCollector.
     */
    private static final class SegmentEntry implements BoundsProvider
    {
        final Node segment;
        private final Rectangle bounds;

        SegmentEntry(Node segment, @Nonnull Rectangle bounds) {
            this.segment = segment;
            this.bounds = bounds;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds()
        {
            return this.bounds;
        }
    }

    /**
     * A kept label move, which is also the obstacle for the label's current place: node is the
     * edge, edge is the label, segment is the node whose edges were processed, and dx and dy are
     * the offset.
     */
    private static final class EdgeShift implements BoundsProvider
    {
        final Edge node;
        final ChildNode edge;
        final Node segment;
        double dx;
        double dy;
        /**
         * Set by revertShift once the label has been moved back.
         */
        boolean moved;

        EdgeShift(Edge node, ChildNode edge, Node segment, double dx, double dy) {
            this.node = node;
            this.edge = edge;
            this.segment = segment;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds()
        {
            // Read from the label on each call, so it follows the label's current location.
            return this.edge.getRectangle().toRectangle();
        }
    }

    /**
     * A label rectangle as an obstacle: for a moved label it is the place before the move, with
     * its shift attached; for an unmoved label it is the current place, with a null shift.
     */
    private static final class LayoutEntry implements BoundsProvider
    {
        final ChildNode edge;
        final OrientedRectangle layout;
        final EdgeShift shift;

        LayoutEntry(ChildNode edge, OrientedRectangle layout, EdgeShift shift) {
            this.edge = edge;
            this.layout = layout;
            this.shift = shift;
        }

        @Override
        @Nonnull
        public final Rectangle getBounds()
        {
            return this.layout.toRectangle();
        }
    }

    /**
     * Two shifts; in the dependents list, first has to be reverted once second is.
     */
    private static final class ShiftPair
    {
        final EdgeShift first;
        final EdgeShift second;

        ShiftPair(EdgeShift first, EdgeShift second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Sorts pairs reported by Intersections: entries lists shifts to revert outright, overlaps
     * lists pairs of moved labels that overlap, and dependents lists shifts whose new place
     * overlaps another moved label's old place.
     */
    private static final class ShiftCollector implements Intersections.IntersectionHandler
    {
        private final ConfigValue factory;
        final ArrayList<EdgeShift> entries;
        final ArrayList<ShiftPair> dependents;
        final ArrayList<ShiftPair> overlaps;

        ShiftCollector(ConfigValue factory) {
            this.factory = factory;
            this.entries = new ArrayList<EdgeShift>(20);
            this.dependents = new ArrayList<ShiftPair>(20);
            this.overlaps = new ArrayList<ShiftPair>(20);
        }

        /**
         * Pairs without a shift are ignored; routeEdges handles the lists in the order entries,
         * overlaps, dependents.
         */
        @Override
        public final void accept(Object item1, Object item2) {
            boolean b = item1 instanceof EdgeShift;
            boolean b2 = item2 instanceof EdgeShift;
            if (b || b2) {
                if (b && b2) {
                    EdgeShift p = (EdgeShift)item1;
                    EdgeShift p2 = (EdgeShift)item2;
                    // Overlapping bounding boxes are not enough; the oriented rectangles must
                    // intersect.
                    if (!OrientedRectangles.intersects(p.edge.getRectangle(), p2.edge.getRectangle(), 0.0)) {
                        return;
                    }
                    this.overlaps.add(new ShiftPair(p, p2));
                    if (GraphItemContext.debugFlags == 0) {
                        return;
                    }
                }
                EdgeShift p3 = (EdgeShift) (b ? item1 : item2);
                Object info1 = b ? item2 : item1;
                if (info1 instanceof SegmentEntry) {
                    Node segment = ((SegmentEntry) info1).segment;
                    // A moved label over a group node conflicts only if the node whose edges it
                    // belongs to is not inside that group; over any other node it conflicts.
                    if (this.factory.isGroupNode(segment)) {
                        if (!this.factory.isInGroup(p3.segment, segment)) {
                            this.entries.add(p3);
                            if (GraphItemContext.debugFlags != 0) {
                                this.entries.add(p3);
                            }
                        }
                    } else {
                        this.entries.add(p3);
                    }
                    if (GraphItemContext.debugFlags == 0) {
                        return;
                    }
                }
                if (info1 instanceof NodeEntry) {
                    // A segment of the label's own edge is expected to lie close to it and is
                    // ignored.
                    if (((NodeEntry) info1).node == p3.node) {
                        return;
                    }
                    this.entries.add(p3);
                    if (GraphItemContext.debugFlags == 0) {
                        return;
                    }
                }
                if (info1 instanceof LayoutEntry) {
                    LayoutEntry entry = (LayoutEntry) info1;
                    // Skips the label's own old place; a hit on another moved label's old place
                    // makes a dependency, and a hit on an unmoved label makes a conflict.
                    if (entry.edge != p3.edge && OrientedRectangles.intersects(p3.edge.getRectangle(), entry.layout, 0.0)) {
                        if (entry.shift != null) {
                            this.dependents.add(new ShiftPair(p3, entry.shift));
                            if (GraphItemContext.debugFlags == 0) {
                                return;
                            }
                        }
                        this.entries.add(p3);
                    }
                }
            }
        }
    }
}
