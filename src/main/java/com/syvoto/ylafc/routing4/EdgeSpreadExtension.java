/*
 * Hides collinear bends of the selected edges while the layout listener gets its start
 * notification, and puts points back afterwards. doLayout makes two passes that share one list of
 * SpreadGroups. The first pass walks the points of each selected edge and turns each run of
 * collinear points into a group that holds the edge, a link index and distances scaled to the
 * run's end points. After the listener is notified, the second pass finds the link at each group's
 * index and inserts interpolated points before it, taking the groups in the order they were
 * collected.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Removes collinear bends from edge paths before the layout listener is notified and re-inserts them
 * afterwards at their relative positions between the remaining bends.
 */
final class EdgeSpreadExtension extends AbstractLayouter{
    public EdgeSpreadExtension(LayoutContext context) {
        super(context);
    }

    @Override
    @SuppressWarnings("AssignmentToForLoopParameter")
    protected void doLayout(@Nonnull Graph graph) {
        List<SpreadGroup> groups = new ArrayList<>();
        // Collect spread groups for the edges
        final ValueMap2 flags = graph.getDataMap().getMap(PREFERRED_FLAG);
        for (Edge edge : graph.getEdges()) {
            // Without a flag map every edge is handled; with one, only the edges whose flag is
            // true.
            if (flags == null || (Boolean)flags.get2(edge)) {
                NodeList path = EdgePaths.allPoints(edge);
                // Starting at the head, getNextLink advances along the path. a is the first point
                // and b the second, so the path needs at least two points.
                Node2 h = path.getHead();
                Point a = (Point)h.getValue();
                h = h.getNextLink();
                Point b = (Point)h.getValue();
                // index follows the position of h; a group started after a turn gets index + 1,
                // the link index that the second pass walks to.
                int index = 1;
                final int l = path.size();
                SpreadGroup group = new SpreadGroup(edge, index);
                h = h.getNextLink();
                for (; h != null; h = h.getNextLink(), ++index) {
                    Point c = (Point)h.getValue();
                    // While c stays on the line through a and b, the distance from a to b is
                    // recorded and b moves on to c, so a stays the anchor of the whole run.
                    if (LineGeometry.isCollinear(a, c, b)) {
                        group.distances.add(a.distanceTo(b));
                        path.removeLink(h.getNextLink());
                        b = c;
                    } else {
                        // A turn ends the run: the group is scaled against a and the last
                        // collinear point b and is kept only if it holds distances, then a new run
                        // starts at b.
                        addGroup(a, b, group, groups);
                        group = new SpreadGroup(edge, index + 1);
                        a = b;
                        b = c;
                    }
                }
                if (!group.isEmpty()) {
                    addGroup(a, b, group, groups);
                }
                // Commit the modified path if modified
                if (path.size() < l) {
                    EdgePaths.setAllPoints(edge, path );
                }
            }
        }
        // The listener is notified while the paths lack the hidden bends; the groups are applied
        // only after this call returns.
        getListener().notifyStart(graph);
        // Distribute bends for each edge
        for (SpreadGroup group : groups) {
            NodeList path = EdgePaths.allPoints(group.edge);
            Point start = (Point)path.getFirstValue();
            Node2 h = path.getHead();
            // Walks group.index links from the head: start is read just before the last step, so h
            // ends one link after start and the new points go between them; a path that is too
            // short leaves h null and the group is skipped.
            for (int index = group.index; h != null && index > 0; --index) {
                if (index == 1) {
                    start = (Point) h.getValue();
                }
                h = h.getNextLink();
            }
            if (h != null) {
                Point end = (Point) h.getValue();
                // Each fraction d places a point on the line from start to end, so d = 0.5 with
                // start (0,0) and end (10,0) gives (5,0); inserting each point before h keeps the
                // recorded order.
                for (double d : group.distances) {
                    Point p = new Point(start.x + d * (end.x - start.x), start.y + d * (end.y - start.y));
                    path.insertBefore(p, h);
                }
                EdgePaths.setAllPoints(group.edge, path);
            }
        }
    }

    private void addGroup(
            @Nonnull final Point start,
            @Nonnull final Point end,
            SpreadGroup group,
            List<SpreadGroup> groups) {
        if (group.isEmpty()) {
            return;
        }
        group.normalize(start, end);
        groups.add(group);
    }

    private static final class SpreadGroup {
        final Edge edge;
        final int index; // of link
        List<Double> distances = new ArrayList<>();

        public SpreadGroup(Edge edge, int index) {
            this.edge = edge;
            this.index = index;
        }

        public final boolean isEmpty() {
            return distances.isEmpty();
        }

        public final void normalize(
                @Nonnull final Point start,
                @Nonnull final Point end)
        {
            // Divides each recorded distance by the length from start to end, so [5] over a run of
            // length 10 becomes [0.5]; a zero-length run keeps the raw distances.
            double d = start.distanceTo(end);
            if (d > 0) {
                List<Double> norm = new ArrayList<>();
                for (Double v : distances) {
                    norm.add(v / d);
                }
                distances = norm;
            }
        }
    }

    /**
     * Key of the data map that doLayout reads; when the map exists, it selects the edges whose
     * collinear bends are hidden.
     */
    public static final DefaultValueProperty<Boolean> PREFERRED_FLAG = LayoutDataKeys.hideCollinearBendsAffectedEdges;
}
