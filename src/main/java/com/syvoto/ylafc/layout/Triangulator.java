package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DebugLog;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.CollectionUtils2;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Triangulates the {@link Node}s of a {@link Graph} according to their positions and adds the corresponding
 * {@link Edge}s to the Graph.
 * <p>
 * Nodes at identical positions are reported and skipped.
 */
@Deprecated
@ApiMarker
public final class Triangulator {

    private Triangulator() {}

    /**
     * Clears the edges of the <code>graph</code>, creates one node for each of the given points and triangulates them.
     *
     * @param sorted the points to triangulate, sorted by position
     * @param graph to triangulate to
     * @param map receives the points of the created nodes
     * @param preMapsPassed maps each half-edge to its sibling. If {@code null} a temporary map is used.
     * @return an edge of the triangulation or {@code null} if no edge was created
     */
    @Nullable
    static Edge triangulateSorted(final @Nonnull NodeList<Object> sorted, final @Nonnull Graph graph, final @Nonnull Cache<Node, Point> map, final @Nullable Cache<Edge, Edge> preMapsPassed) {
        boolean abortFlag = Intersections.abortFlag;

        // Only edges are cleared. Every node later collected from graph, including ones present
        // before this call, needs a point in map.
        graph.clearEdges();

        // work on a reversed copy of the points
        final NodeList<Object> sorted_c = new NodeList<>(sorted.snapshot());
        // The copy is reversed, so the caller's list keeps its order.
        sorted_c.reverse();
        for (Object o : sorted_c) {
            map.put2(graph.createNode((Node)null, (Rectangle)null), (Point)o);
            if (abortFlag) {
                break;
            }
        }

        final NodeList<Node> nodes = CollectionUtils2.collect(Node.class,graph.nodes());
        return triangulateRange(graph, nodes, map, preMapsPassed);
    }


    /**
     * Helper-method for triangulating a sorted list of nodes.
     *
     * @param nodes to triangulate
     * @param graph to triangulate on
     * @param map the points of the nodes
     * @param preMapsPassed maps each half-edge to its sibling.
     *        If {@code preMapsPassed == null} a new map {@code sibles} is created and disposed afterwards.
     * @return an edge of the triangulation or {@code null} if there is none
     */
    @Nullable
    private static Edge triangulateRange(@Nonnull Graph graph, @Nonnull NodeList<Node> nodes, @Nonnull Cache<Node, Point> map, @Nullable Cache<Edge, Edge> preMapsPassed ) {
        boolean abortFlag = Intersections.abortFlag;
        if (graph.isEmpty()) {
            return null;
        }

        // sinRipped records that the sibling map was created here and must be disposed here. A map
        // passed by the caller is left alive.
        Cache<Edge, Edge> sibles;
        boolean sinRipped;
        if (preMapsPassed == null) {
            sibles = graph.createEdgeMap(Edge.class, null);
            sinRipped = true;
        } else {
            sibles = preMapsPassed;
            sinRipped = false;
        }

        // Consumes the given list: nodes are polled off its head.
        final Node firstNode = nodes.poll();
        Point p_prev = map.get2(firstNode);
        Point p_curr;
        // skip nodes at the position of the first node
        while (nodes.size != 0) {
            p_curr = map.get2(nodes.peek());
            if (!p_prev.equals(p_curr)) {
                break;
            }
            nodes.poll();

            if (abortFlag) {
                break;
            }
        }
        if (0 == nodes.size) {
            if (sinRipped) {
                graph.disposeMap(sibles);
            }
            if (graph.edges().size() == 0) {
                return null;
            }
            return graph.edges().first();
        }

        Node dCur = nodes.poll();
        p_prev = map.get2(dCur);
        // Every connection is a pair of opposite half-edges, each mapped to the other. nextOnHull
        // and previousOnHull rely on this.
        Edge half_i = graph.createEdge(firstNode,dCur,(Edge)null,Side.AFTER,(Edge)null,Side.AFTER);
        Edge half_j = graph.createEdge(dCur,firstNode,(Edge)null,Side.AFTER,(Edge)null,Side.AFTER);
        // assign siblings/complementing edge-halfs
        sibles.put2(half_i, half_j);
        sibles.put2(half_j, half_i);
        Node d;
        Iterator<Node> it = nodes.iterator();
        for ( ; it.hasNext(); ) {
            d = it.next();
            Edge c = dCur.lastEdge();
            dCur = d;
            p_curr = map.get2(dCur);
            // identical points are skipped
            if (p_curr.equals(p_prev)) {
                DebugLog.warn("PRECONDITION VIOLATED! Identical points given to Triangulator!");
                if (abortFlag) {
                    break;
                }
                continue;
            } else {
                p_prev = p_curr;
            }

            // walk back along the hull while the new point lies on the left of it
            do {
                c = previousOnHull(c,sibles);
            } while (isOnLeftOfEdge(p_curr, c, map));
            // connect the new point to the following hull nodes until it no longer lies on the left
            do {
                c = nextOnHull(c,sibles);
                half_i = graph.createEdge(c.source(),d,c,Side.AFTER,(Edge)null,Side.AFTER);
                half_j = graph.createEdge(d,c.source(),(Edge)null,Side.AFTER,(Edge)null,Side.AFTER);
                // assign siblings/complementing edge-halfs
                sibles.put2(half_i, half_j);
                sibles.put2(half_j, half_i);
                // When abortFlag is set this never breaks, but the loop condition ends the loop
                // after one edge pair.
                if (abortFlag ? false : !isOnLeftOfEdge(p_curr, c, map)) {
                    break;
                }
            } while (!abortFlag);
        }

        //dispose the allocated sibles if sibles wasn't preset but is now:
        if (sinRipped) {
            graph.disposeMap(sibles);
        }
        if (graph.edges().size() == 0) {
            return null;
        }
        return graph.edges().first();
    }


    /**
     * Triangulates the {@link Node}s of a {@link Graph} and flips edges that violate the Delaunay condition.
     *
     * @param graph the graph to be triangulated. Upon return, the graph will have been triangulated.
     * @param positions used as vertex positions
     * @param edgesToContract maps each half-edge to its sibling.
     *                        If <tt>null</tt>, a temporary map is used.
     * @return an edge of the newly triangulated graph or {@code null} if no edge was created.
     */
    @Deprecated
    @Nullable
    @ApiMarker
    public static Edge triangulate(@Nonnull Graph graph, @Nonnull Cache<Node, Point> positions, @Nullable Cache<Edge, Edge> edgesToContract ) {
        // Same ownership rule as in triangulateRange: only a map created here is disposed here.
        final boolean deleteEdgesToContractArray = null == edgesToContract;
        if (deleteEdgesToContractArray){
            edgesToContract = graph.createEdgeMap(Edge.class, null);
        }
        final Edge result = sortAndTriangulate( graph, positions, edgesToContract );
        if (result != null) {
            flipNonDelaunayEdges(graph, positions, edgesToContract, result);
        }
        if( deleteEdgesToContractArray ) {
            graph.disposeMap(edgesToContract);
        }
        return result;
    }

    /**
     * Triangulates the {@link Node}s of a {@link Graph} after sorting them by their positions.
     *
     * @param graph the graph to be triangulated
     * @param getNodePoints used as vertex positions
     * @param edgesToContract maps each half-edge to its sibling. Possibly null.
     * @return an edge of the newly triangulated graph or {@code null} if no edge was created.
     */
    @Nullable
    static Edge sortAndTriangulate(@Nonnull Graph graph, @Nonnull Cache<Node, Point> getNodePoints, @Nullable Cache<Edge, Edge> edgesToContract ) {
        boolean abortFlag = Intersections.abortFlag;
        for (Edge e : graph.edges()) {
            graph.clearFlag(e);
            if (abortFlag) {
                break;
            }
        }
        final Cache<Node, Point> map = getNodePoints;
        final NodeList<Node> nodes = CollectionUtils2.collect(Node.class, graph.nodes());
        // Sort the nodes by their positions
        nodes.sort( (Comparator<Node>) (first, second) -> map.get2(first).compareTo(map.get2(second)));
        // Triangulate the nodes
        return triangulateRange(graph, nodes, getNodePoints, edgesToContract);
    }

    /*
     * Flips the non-hull edges that violate the Delaunay condition.
     */
    private static void flipNonDelaunayEdges(final @Nonnull Graph graph, final @Nonnull Cache<Node, Point> positions, final @Nonnull Cache<Edge, Edge> edgesToContract, final @Nonnull Edge startEdge) {
        boolean abortFlag = Intersections.abortFlag;
        // With three or fewer nodes there is no inner edge to flip.
        if (graph.nodes().size() <= 3) {
            return;
        }

        // Indexed by Edge.index(), so edge indices must lie in 0..edge count-1.
        final boolean[] isHull = new boolean[graph.edges().size()];
        Edge hEdge = startEdge;

        // Marks the hull cycle, walking from startEdge until the walk comes back to it.
        do {
            isHull[hEdge.index()] = true;
            hEdge = nextOnHull(hEdge, edgesToContract);
            if (startEdge == hEdge) {
                break;
            }
        } while (!abortFlag);

        final NodeList<Edge> notVisitedEdges = CollectionUtils2.collect(Edge.class,graph.edges());

        while (notVisitedEdges.size != 0) {

            final Edge fwd = notVisitedEdges.poll();

            final Edge opp = edgesToContract.get2(fwd);

            if (isHull[fwd.index()] || isHull[opp.index()] && !abortFlag) {
                continue;
            }

            // Points a to d are taken from the edges that follow opp and fwd in nextOnHull order.
            final Edge impFwd = nextOnHull(opp, edgesToContract);
            final Edge impOpp = nextOnHull(fwd, edgesToContract);

            final Point aPoint = positions.get2(impFwd.source());
            final Point bPoint = positions.get2(impFwd.target());
            final Point cPoint = positions.get2(impOpp.source());
            final Point dPoint = positions.get2(impOpp.target());

            if (LineGeometry.isLeftTurn(dPoint, aPoint, bPoint) && LineGeometry.isLeftTurn(bPoint, cPoint, dPoint)) {
                if (LineGeometry.inCircle(aPoint, bPoint, cPoint, dPoint) > 0) {
                    final Edge hiFwd = nextOnHull(impFwd, edgesToContract);
                    final Edge hiOpp = nextOnHull(impOpp, edgesToContract);
                    // These four edges leave the pending list and are not tested again in this
                    // pass. opp stays in it.
                    notVisitedEdges.removeValue(impFwd);
                    notVisitedEdges.removeValue(hiFwd);
                    notVisitedEdges.removeValue(impOpp);
                    notVisitedEdges.removeValue(hiOpp);
                    // Both halves move together, so fwd and opp stay mapped to each other without
                    // touching edgesToContract.
                    graph.moveEdge(fwd, hiFwd.source(), impOpp.target(), hiFwd, Side.AFTER, impOpp, Side.AFTER);
                    graph.moveEdge(opp, hiOpp.source(), impFwd.target(), hiOpp, Side.AFTER, impFwd, Side.AFTER);
                }
            }
            if (abortFlag) {
                break;
            }
        }
    }

    private static boolean isOnLeftOfEdge(final @Nonnull Point point, final @Nonnull Edge edge, final @Nonnull Cache<Node, Point> positions) {
        // Strictly positive, so a collinear point does not count as on the left, which ends both
        // walks in triangulateRange.
        return LineGeometry.orientationSign(point, positions.get2(edge.source()), positions.get2(edge.target())) > 0;
    }


    /**
     * Steps to the sibling, then to the edge before it around its source, wrapping to the source's
     * last edge at the start of the list.
     */
    @Nonnull
    private static Edge nextOnHull(final @Nonnull Edge edge, final @Nonnull Cache<Edge,Edge> sibles) {
        final Edge aOpp = sibles.get2(edge);
        final Edge aNext = aOpp.prevEdge();
        return aNext==null ? aOpp.source().lastEdge() : aNext;
    }


    /**
     * Takes the edge after this one around its source, wrapping to the first edge, and returns
     * that edge's sibling.
     */
    @Nonnull
    private static Edge previousOnHull(final @Nonnull Edge edge, final @Nonnull Cache<Edge, Edge> sibles) {
        final Edge next = edge.nextOutEdge();
        return sibles.get2(next != null ? next : edge.source().firstOutEdge());
    }
}
