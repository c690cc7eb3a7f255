/*
 * Checks, for each required edge, whether its first and last segments leave their nodes on a side
 * and at a position that the port candidates allow. Candidates come from the graph's data
 * registry: edge-level element lists for each end, and node-level NodeLabelValue candidates.
 * computeEndpoint takes the side from the direction of the end segment and picks a compatible edge
 * port first, then a node candidate unless the edge port is fixed. resolveEdges marks the
 * offending end segment as changed for constrained edges and flags the edge otherwise.
 */
package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelOffsetMode;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

final class PortConstraintResolver {
    /**
     * Slack in side detection and in fixed-offset matching, and the half-width of the square that
     * containsPort tests.
     */
    private static final double TOLERANCE = 0.51;
    private final ValueMap2<Node, NodeLabelValue> pathProvider;
    private final ValueMap2<Edge, ElementList> startProvider;
    private final ValueMap2<Edge, ElementList> endProvider;

    PortConstraintResolver(Graph graph) {
        // Any of these lookups may be null; findProvider and computeEndpoint check for that before
        // use.
        this.pathProvider = graph.getDataRegistry().lookup(NodeLabelValue.KEY);
        this.startProvider = graph.getDataRegistry().lookup(ElementList.NODE_TYPE);
        this.endProvider = graph.getDataRegistry().lookup(ElementList.EDGE_TYPE);
    }

    final void resolveEdges(Graph graph, OrthogonalEdgeRouter2 router) {
        boolean debug = AbstractPathSearchExtension.debugMode;

        for (Edge edge : graph.getEdges()) {
            EdgeKeys info = router.getNodeInfo(edge);
            // Only required edges with a route of positive length are checked; with debugMode on,
            // zero-length routes are checked too.
            if (info.isRequired() && (info.route.getPath().getLength() > 0.0 || debug)) {
                Point[] points = EdgePaths.toPointArray(edge);
                boolean startUsable = this.isPortUsable(edge, points, true);
                boolean endUsable = this.isPortUsable(edge, points, false);
                if (!startUsable || !endUsable) {
                    // For a constrained edge, only the end segment whose port is unusable is
                    // marked: segments[0] for the source, the last one for the target.
                    if (info.isConstrained()) {
                        OrthogonalEdgeRouter2.RouteSegment[] segments = router.getSegments(edge);
                        if (!startUsable) {
                            segments[0].markChanged();
                        }

                        if (!endUsable) {
                            segments[segments.length - 1].markChanged();
                        }

                        if (debug) {
                            info.setFlagged(true);
                        }
                    } else {
                        // An edge that is not constrained is flagged as a whole.
                        info.setFlagged(true);
                    }
                }

                // With debugMode on, the pass ends after the first required edge.
                if (debug) {
                    return;
                }
            }
        }

    }

    /**
     * Same as resolveEdges, under the name the router calls.
     */
    final void apply(Graph graph, OrthogonalEdgeRouter2 router) {
        resolveEdges(graph, router);
    }

    /**
     * Same as isEndpointValid: the end segment may not be moved onto the grid, because its port
     * is fixed there or no candidate fits it.
     */
    final boolean isPortFixed(Edge edge, Graph graph, Point[] points, boolean isSource) {
        return isEndpointValid(edge, graph, points, isSource);
    }

    final boolean isEndpointValid(Edge edge, Graph graph, Point[] points, boolean isSource) {
        ResolveResult result = this.computeEndpoint(edge, points, isSource);
        // Returns true when the chosen port is fixed, and also when candidates existed but none
        // fit the end segment.
        return result.isSatisfied() || !result.isFound();
    }

    private ResolveResult computeEndpoint(Edge edge, Point[] points, boolean isSource) {
        Point point = isSource ? edge.getSourcePoint() : edge.getTargetPoint();
        Segment segment = isSource ? EdgePaths.segmentAt(points, 0) : EdgePaths.segmentAt(points, EdgePaths.segmentCount(points) - 1);
        // The target segment is reversed so the side is measured away from the node. For example,
        // a last segment from (10,0) to (10,5) gives computeSide((10,5),(10,0)) = TOP.
        PortSide side = isSource ? computeSide(segment.getStart(), segment.getEnd()) : computeSide(segment.getEnd(), segment.getStart());
        LabelSet port = null;
        ElementList edgePorts = this.findProvider(edge, isSource);
        // Edge-level ports take precedence; if some exist but none fits the side and position, the
        // end is reported as not found.
        if (edgePorts != null && !edgePorts.entries.isEmpty()) {
            port = findCompatiblePort(side, edgePorts.entries, point);
            if (port == null) {
                return new ResolveResult(false, null);
            }
        }

        NodeLabelValue nodePorts = this.pathProvider != null ? this.pathProvider.get2(isSource ? edge.getSourceNode() : edge.getTargetNode()) : null;
        // Node candidates are consulted when no edge port was chosen or the chosen one is not
        // fixed, and a matching candidate replaces it.
        if (nodePorts != null && nodePorts.size() > 0 && (port == null || !port.isFixed())) {
            LabelSet candidate = findCompatiblePort(side, nodePorts.getCandidates(), point);
            if (candidate == null) {
                return new ResolveResult(false, null);
            }

            port = candidate;
        }

        // Found, with port left null when no constraints exist; isSatisfied is then false.
        return new ResolveResult(true, port);
    }

    private boolean isPortUsable(Edge edge, Point[] points, boolean source) {
        ResolveResult result = this.computeEndpoint(edge, points, source);
        // A usable end needs a match and either a fixed port or a free port at the node center, as
        // hasFreePort checks.
        return result.found && (result.isSatisfied() || hasFreePort(edge, source));
    }

    private static boolean hasFreePort(Edge edge, boolean source) {
        Node node = source ? edge.getSourceNode() : edge.getTargetNode();
        // Tests the node's center against the edge's labels at that end.
        return isPortCompatible(node.getLayout().getCenter(), source ? edge.getSourceLabels() : edge.getTargetLabels());
    }

    static boolean containsPort(@Nonnull Rectangle rect, @Nonnull Point point) {
        // For example, point (5,5) becomes the square (4.49, 4.49, 1.02, 1.02), which must
        // intersect rect.
        return Geometry.intersects(rect, new Rectangle(point.x - TOLERANCE, point.y - TOLERANCE, 2.0D * TOLERANCE, 2.0D * TOLERANCE));
    }

    private ElementList findProvider(Edge edge, boolean source) {
        return source ? (this.startProvider != null ? this.startProvider.get2(edge) : null) : (this.endProvider != null ? this.endProvider.get2(edge) : null);
    }

    private static boolean isPortCompatible(@Nonnull Point point, LabelSet port) {
        // Ports that are not FIXED_OFFSET match any point. A fixed-offset port at (10.3, 9.8)
        // matches the point (10,10), but one at (10.6, 10) does not, since 0.6 ≥ 0.51.
        return port.getOffsetMode() != LabelOffsetMode.FIXED_OFFSET || Math.abs(point.x - port.getPosition().x) < TOLERANCE && Math.abs(point.y - port.getPosition().y) < TOLERANCE;
    }

    @Nonnull
    private static PortSide computeSide(@Nonnull Point start, @Nonnull Point end) {
        // The x difference is tested before the y difference, so a diagonal segment with dx beyond
        // the tolerance yields LEFT or RIGHT. A segment shorter than 0.51 on both axes yields ANY.
        if (start.x + TOLERANCE < end.x) {
            return PortSide.RIGHT;
        } else if (start.x > end.x + TOLERANCE) {
            return PortSide.LEFT;
        } else if (start.y + TOLERANCE < end.y) {
            return PortSide.BOTTOM;
        } else {
            return start.y > end.y + TOLERANCE ? PortSide.TOP : PortSide.ANY;
        }
    }

    private static LabelSet findCompatiblePort(@Nonnull PortSide side, Iterable<LabelSet> labels, @Nonnull Point point) {
        boolean debug = AbstractPathSearchExtension.debugMode;

        for (LabelSet label : labels) {
            // Accepts the first label whose descriptor flags share one of the four side bits with
            // side and whose position fits the point; the iteration order decides between several
            // matches.
            if ((label.getDescriptor().getFlags() & PortSide.TOP.or(PortSide.BOTTOM).or(PortSide.RIGHT).or(PortSide.LEFT).getFlags() & side.getFlags()) != 0 && isPortCompatible(point, label)) {
                return label;
            }

            if (debug) {
                break;
            }
        }

        return null;
    }

    /**
     * found is false only when candidates existed but none fit; isSatisfied means a fixed port was
     * chosen.
     */
    private static final class ResolveResult {
        final boolean found;
        private final LabelSet port;

        ResolveResult(boolean found, LabelSet port) {
            this.found = found;
            this.port = port;
        }

        public final boolean isFound() {
            return this.found;
        }

        public final boolean isSatisfied() {
            return this.port != null && this.port.isFixed();
        }
    }
}
