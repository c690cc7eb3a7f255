/*
 * Computes shortest paths on a Graph whose nodes and edges carry dense index() values, so costs,
 * distances and predecessor edges are kept in plain arrays addressed by those indices. The public
 * map-based entry points turn ValueMap2 inputs into arrays with edgeValues or nodeValues, run an
 * array-based core, and copy the arrays back into the caller's maps through assignNodeValues and
 * assignNodeEdges. The cores are breadth-first search, Dijkstra in searchDistance, a bidirectional
 * Dijkstra, relaxation in topological order, and a queue-based Bellman-Ford; singleSource picks
 * one of the last three. A path is stored as one predecessor edge per node, null meaning none, and
 * pathEdges or pathNodes walk it back from the target through opposite(). allPairsShortestPaths
 * and alternatingPaths change the graph for a while by adding nodes, edges, reversals or hidden
 * edges, and undo those changes before they return.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphCopier;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CircularBuffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.NodePriorityQueue;
import com.syvoto.ylafc.util.NumberUtils;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shortest path computations on graphs.
 * Depending on the method, breadth-first search, Dijkstra's algorithm (optionally guided by node potentials),
 * a bidirectional Dijkstra search, a single pass in topological order for acyclic graphs and a queue based
 * Bellman-Ford algorithm for negative edge costs are used.
 */
@Deprecated
@ApiMarker
public final class ShortestPathFinder {
    private ShortestPathFinder() {
        // prevent instantiation
    }

    /**
     * Fills the shortest paths from a source node to all other nodes.
     * @param graph the graph
     * @param source the source node
     * @param directed <code>true</code> to use edge direction, <code>false</code> to traverse the edges in any direction
     * @param distances the distances
     * @param predecessors the predecessor edges
     */
    @ApiMarker
    @Deprecated
    public static void fillShortestPaths(@Nonnull final Graph graph, @Nonnull final Node source, final boolean directed,
                                         @Nonnull final double[] distances, @Nullable Edge[] predecessors) {
        // A local array is needed even when the caller wants no predecessors, because the
        // predecessor array is also the visited set of the search.
        if (predecessors == null) {
            predecessors = new Edge[graph.nodes().size()];
        }

        // A node is queued only while its predecessor is still null, and it gets one in the same
        // step, so it enters the queue at most once; numberOfNodes slots are enough, and one spare
        // slot is added.
        final int numberOfNodes = graph.nodes().size();
        final CircularBuffer<Node> nodeQueue = new CircularBuffer<>(Node.class, numberOfNodes + 1);
        // Both arrays are indexed by node index and must hold at least numberOfNodes entries;
        // entries past that are left alone.
        for (int i = 0; i < numberOfNodes; i++) {
            predecessors[i] = null;
            distances[i] = Double.POSITIVE_INFINITY;
        }
        distances[source.index()] = 0;
        //we set the predecessor edge to a truly existing edge
        //to define the source node as _the_ node with a predecessor
        //these predecessor edges are only used for paths
        //and while tracing paths the source node is explicitly excluded
        //from predecessor processing via the distance
        predecessors[source.index()] = graph.edges().first();

        // Every edge counts as one step, so the queue hands out nodes in order of hop count.
        // Example: the source has distance 0, its neighbours 1, and their unseen neighbours 2.
        nodeQueue.add(source);
        while (!nodeQueue.isEmpty()) {
            Node node = nodeQueue.pull();

            // Each neighbour found from this node is one hop further than the node, whatever edge
            // leads there.
            double d = distances[node.index()] + 1;
            Edge outEdge = node.firstOutEdge();
            while (outEdge != null) {
                Node nbr = outEdge.target();
                int index = nbr.index();
                // In breadth-first order the first time a node is reached is already a shortest
                // route, so later edges to it are ignored and its distance is never lowered.
                if (predecessors[index] == null) {
                    predecessors[index] = outEdge;
                    distances[index] = d;
                    nodeQueue.add(outEdge.target());
                }
                outEdge = outEdge.nextOutEdge();
            }

            // Undirected searches also walk the in-edges backwards and reach their source nodes,
            // so edge direction no longer limits the search.
            if (!directed) {
                Edge inEdge = node.firstInEdge();
                while (inEdge != null) {
                    Node nbr = inEdge.source();
                    int index = nbr.index();
                    if (predecessors[index] == null) {
                        predecessors[index] = inEdge;
                        distances[index] = d;
                        nodeQueue.add(inEdge.source());
                    }
                    inEdge = inEdge.nextInEdge();
                }
            }
        }
        //must remove predecessor edge as 'marking' it as - ehmm - source node
        //otherwise it possibly introduces errors in tracing paths or finding node/edge neighborhoods
        predecessors[source.index()] = null;
    }

    /**
     * Map-based form of the breadth-first search, so distances are hop counts. A null map receives
     * nothing. Otherwise the i-th node in iteration order gets array entry i.
     */
    @Deprecated
    @ApiMarker
    public static void computeShortestPaths(@Nonnull final Graph graph, @Nonnull final Node source,
                                            final boolean directed,
                                            @Nullable final ValueMap2<Node, Double> distances,
                                            @Nullable final ValueMap2<Node, Edge> predecessors) {
        final double[] distanceArray = newNodeArray(graph);
        final Edge[] predecessorArray = newEdgeArray(graph);
        fillShortestPaths(graph, source, directed, distanceArray, predecessorArray);
        assignNodeValues(graph, distanceArray, distances);
        assignNodeEdges(graph, predecessorArray, predecessors);
    }

    // single source shortest paths in an acyclic graph, relaxing the out-edges in topological order
    static boolean relaxWithPotentials(@Nonnull final Graph graph, @Nonnull final Node source,
                                       @Nonnull final double[] costs,
                                       @Nonnull final double[] distances, @Nullable Edge[] predecessors) {
        // Even without caller output a local predecessor array is needed, because a null entry
        // means the node has not been reached yet.
        if (predecessors == null) {
            predecessors = new Edge[graph.nodes().size()];
        }

        final int numNodes = graph.nodes().size();
        // computeTopologicalOrder writes the topological position of each node into indices at
        // that node's index; a false result means no order exists, and then neither output array
        // is touched.
        final int[] indices = new int[numNodes];
        if (!LayoutUtils.computeTopologicalOrder(graph, indices)) {
            return false; //no topological order available
        }

        // Inverts the positions into a node-by-position table so that the loop below can visit
        // nodes from first to last in topological order.
        final Node[] sorted = new Node[numNodes];
        for (final Node v : graph.nodes()) {
            sorted[indices[v.index()]] = v;
        }

        //initialization
        for (int i = 0; i < numNodes; i++) {
            distances[i] = Double.POSITIVE_INFINITY;
            predecessors[i] = null;
        }
        distances[source.index()] = 0.0; //initialize distance source node
        // Any existing edge marks the source as reached. In a graph with no edges the mark stays
        // null and the source is skipped, which makes no difference because there are no edges to
        // relax.
        predecessors[source.index()] = graph.edges().size() == 0 ? null : graph.edges().first(); //the mark
        for (int i = 0; i < numNodes; i++) { //iterate vertices in topo order
            final Node v = sorted[i];
            int vIndex = v.index();
            // A node can only be reached through out-edges of nodes before it in the order, so
            // every node placed before the source, and every node not reachable from it, is
            // skipped.
            if (predecessors[vIndex] == null) { //is v reachable from s?
                continue; //otherwise no out-edges of v are considered.
            }

            double d = distances[vIndex];

            Edge outEdge = v.firstOutEdge();
            while (outEdge != null) { //relax out-edges
                int edgeIndex = outEdge.index();
                int tIndex = outEdge.target().index();
                // Every predecessor of a node comes earlier in the order, so its distance is final
                // before its out-edges are relaxed, and negative costs need no special handling.
                // Example: s→a costs 2, s→b costs 5, a→b costs -1; b first gets 5, then 1 when a
                // is handled.
                if (predecessors[tIndex] == null
                        || d + costs[edgeIndex] < distances[tIndex]) {
                    predecessors[tIndex] = outEdge;
                    distances[tIndex] = d + costs[edgeIndex];
                }
                outEdge = outEdge.nextOutEdge();
            }
        }
        // Removes the source mark so that path walks stop at the source.
        predecessors[source.index()] = null;
        return true;
    }

    /**
     * Wraps relaxWithPotentials; null costs become 0.0 per edge, and the computed distances are
     * written into the potentials map. On a cyclic graph relaxWithPotentials returns before
     * filling anything, so the maps receive 0.0 distances and null edges, and false is returned.
     */
    static boolean computeWithPotentials(@Nonnull final Graph graph, @Nonnull final Node source,
                                         @Nullable final ValueMap2<Edge, Double> costs,
                                         @Nullable final ValueMap2<Node, Double> potentials,
                                         @Nullable final ValueMap2<Node, Edge> predecessors) {
        final double[] costArray = edgeValues(graph, costs, 0.0);
        final double[] distanceArray = newNodeArray(graph);
        final Edge[] predecessorArray = newEdgeArray(graph);
        final boolean acyclic = relaxWithPotentials(graph, source, costArray, distanceArray, predecessorArray);
        assignNodeValues(graph, distanceArray, potentials);
        assignNodeEdges(graph, predecessorArray, predecessors);
        return acyclic;
    }

    /**
     * Dijkstra towards the target, returning the path edges from the target back to the source.
     * With a null target searchDistance never stops early and returns positive infinity, so the
     * result is then an empty list.
     */
    @Nonnull
    static NodeList<Edge> shortestPathEdges(@Nonnull final Graph graph,
                                            @Nonnull Node source,
                                            @Nullable Node target,
                                            boolean directed,
                                            @Nonnull final double[] costs,
                                            @Nullable final double[] potentials) {
        // searchDistance needs a distance array as scratch space, which is thrown away afterwards;
        // only the predecessor edges are used to build the path.
        final Edge[] predecessors = new Edge[graph.nodes().size()];
        if (searchDistance(graph, source, target, directed, costs, potentials, new double[graph.nodes().size()],
                predecessors) != Double.POSITIVE_INFINITY) {
            return pathEdges(source, target, predecessors);
        }
        return new NodeList<>();
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> shortestPathEdgesWeighted(@Nonnull final Graph graph,
                                                           @Nonnull Node source,
                                                           @Nullable Node target,
                                                           boolean directed,
                                                           @Nullable final ValueMap2<Edge, Double> costs,
                                                           @Nullable final ValueMap2<Node, Double> potentials) {
        // Missing costs default to 1.0 per edge, so the search then counts hops; potentials are
        // converted only when given, and missing entries of a given map would be read through
        // get2.
        return shortestPathEdges(graph, source, target, directed, edgeValues(graph, costs, 1.0),
                potentials != null ? nodeValues(graph, potentials, 0.0) : null);
    }

    /**
     * Same search as shortestPathEdges, but it returns the distance and leaves the predecessor
     * edges in the caller's array.
     */
    static double pathDistance(@Nonnull final Graph graph, @Nonnull final Node source, @Nullable final Node target,
                               boolean directed, @Nonnull final double[] weights, @Nullable final double[] potentials,
                               @Nonnull Edge[] predecessors) {
        return searchDistance(graph, source, target, directed, weights, potentials, new double[graph.nodes().size()],
                predecessors);
    }

    @Deprecated
    @ApiMarker
    public static double pathDistanceWeighted(@Nonnull final Graph graph, @Nonnull Node source,
                                              @Nullable Node target, final boolean directed,
                                              @Nullable final ValueMap2<Edge, Double> costs,
                                              @Nullable final ValueMap2<Node, Double> potentials,
                                              @Nullable final ValueMap2<Node, Edge> predecessors) {
        // Missing costs count as 1.0 per edge and missing potentials mean plain Dijkstra; the
        // predecessors map receives one edge per node, null for nodes not reached.
        final double[] costArray = edgeValues(graph, costs, 1.0);
        final double[] potentialArray = potentials != null ? nodeValues(graph, potentials, 0.0) : null;
        final Edge[] predecessorArray = newEdgeArray(graph);
        final double distance = pathDistance(graph, source, target, directed, costArray, potentialArray,
                predecessorArray);
        assignNodeEdges(graph, predecessorArray, predecessors);
        return distance;
    }

    // Dijkstra's algorithm; the optional potentials are added to the queue priorities only.
    // Stops as soon as the target is reached, if one is given.
    private static double searchDistance(Graph graph, Node source, Node target,
                                         boolean directed, double[] weights, @Nullable double[] potentials,
                                         double[] distances, Edge[] predecessors) {
        // distances holds pure path lengths, while the queue priority is distance plus the node's
        // potential, so potentials only change the order in which nodes are expanded.
        final NodePriorityQueue queue = new NodePriorityQueue(graph);
        final int numNodes = graph.nodes().size();
        // An empty graph has no path, and returning here avoids using the index of a source that
        // cannot exist.
        if (numNodes == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // Both arrays must hold at least numNodes entries; each entry is reset, so leftovers from
        // an earlier call do not matter.
        for (int i = 0; i < numNodes; i++) {
            predecessors[i] = null;
            distances[i] = Double.POSITIVE_INFINITY;
        }
        distances[source.index()] = 0.0;
        queue.add(source, 0.0);
        while (!queue.isEmpty()) {
            final Node node = queue.removeMin();
            // The target is checked when it leaves the queue, not when it is first reached, so
            // with non-negative costs its distance can no longer fall when it is returned.
            if (target != null && target == node) {
                return distances[node.index()];
            }
            final double d = distances[node.index()];
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node nbr = edge.target();
                final int index = nbr.index();
                final double newDistance = d + weights[edge.index()];
                // A null predecessor means the node has not been reached yet. The source also
                // keeps a null predecessor, so the extra test stops the source from being queued a
                // second time as if new. Example with potentials: distance 5 and potential 3 give
                // priority 8.
                if (predecessors[index] == null && nbr != source) {
                    distances[index] = newDistance;
                    queue.add(nbr, newDistance + (potentials != null ? potentials[index] : 0.0));
                    predecessors[index] = edge;
                } else if (newDistance < distances[index]) {
                    distances[index] = newDistance;
                    final double potential = potentials != null ? potentials[index] : 0.0;
                    if (queue.contains(nbr)) {
                        queue.decreasePriority(nbr, newDistance + potential);
                    } else {
                        queue.add(nbr, newDistance + potential);
                    }
                    predecessors[index] = edge;
                }
            }
            // Undirected searches relax in-edges the same way, stepping to the edge's source at
            // the same cost.
            if (!directed) {
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    final Node nbr = edge.source();
                    final int index = nbr.index();
                    final double newDistance = d + weights[edge.index()];
                    if (predecessors[index] == null && nbr != source) {
                        distances[index] = newDistance;
                        queue.add(nbr, newDistance + (potentials != null ? potentials[index] : 0.0));
                        predecessors[index] = edge;
                    } else if (newDistance < distances[index]) {
                        distances[index] = newDistance;
                        final double potential = potentials != null ? potentials[index] : 0.0;
                        if (queue.contains(nbr)) {
                            queue.decreasePriority(nbr, newDistance + potential);
                        } else {
                            queue.add(nbr, newDistance + potential);
                        }
                        predecessors[index] = edge;
                    }
                }
            }
        }
        // The queue ran empty: either no target was given, or the target cannot be reached from
        // the source.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * The array passed as potentials receives the distances from the source, and the search itself
     * runs with no potentials and no target, so every reachable node gets its distance.
     */
    static void fillDistancesWithPotentials(@Nonnull final Graph graph, @Nonnull Node source, boolean directed,
                                            @Nonnull double[] costs, @Nonnull double[] potentials,
                                            @Nullable Edge[] predecessors) {
        if (predecessors == null) {
            predecessors = new Edge[graph.nodes().size()];
        }
        searchDistance(graph, source, null, directed, costs, null, potentials, predecessors);
    }

    /**
     * Runs a full Dijkstra search from the source. Missing costs count as 1.0 per edge, and the
     * resulting distances are written into the map named potentials.
     */
    @Deprecated
    @ApiMarker
    public static void fillDistancesAndPaths(@Nonnull final Graph graph, @Nonnull Node source, boolean directed,
                                             @Nullable final ValueMap2<Edge, Double> costs,
                                             @Nullable final ValueMap2<Node, Double> potentials,
                                             @Nullable final ValueMap2<Node, Edge> predecessors) {
        final double[] costArray = edgeValues(graph, costs, 1.0);
        final double[] distanceArray = newNodeArray(graph);
        final Edge[] predecessorArray = newEdgeArray(graph);
        fillDistancesWithPotentials(graph, source, directed, costArray, distanceArray, predecessorArray);
        assignNodeValues(graph, distanceArray, potentials);
        assignNodeEdges(graph, predecessorArray, predecessors);
    }

    /**
     * Returns the shortest path distance between two nodes of a graph, searching from both nodes at the same time.
     *
     * @param graph  the underlying graph
     * @param source a node of the graph
     * @param target a node of the graph
     * @param directed {@code true}, if the method should consider edge directions
     * @param costs the edge costs
     * @param predecessors receives the predecessor edges of the nodes on the found path
     * @return the shortest path distance between {@code source} and {@code target}, or
     *  {@link Double#POSITIVE_INFINITY} if there is no path
     */
    @Deprecated
    @ApiMarker
    public static double pathDistanceArrays(@Nonnull final Graph graph, @Nonnull final Node source,
                                            @Nonnull final Node target, final boolean directed,
                                            @Nonnull final double[] costs, @Nonnull final Edge[] predecessors) {
        // All work is done by bidirectionalDistance, which also fills predecessors along the found
        // path.
        return bidirectionalDistance(graph, source, target, directed, costs, predecessors);
    }

    /**
     * Finds the edges of a shortest path between two nodes.
     * @param graph a graph
     * @param source the start node
     * @param target the end node
     * @param directed iff {@code true}, edge directions are taken into account
     * @param costs the edge costs
     * @return the edges of the path, starting at the target, or an empty list if there is no path
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> shortestPathEdgesSimple(@Nonnull final Graph graph, @Nonnull final Node source,
                                                         @Nonnull final Node target, boolean directed,
                                                         @Nonnull final double[] costs) {
        // A finite distance means the predecessors now lead from the target back to the source, so
        // pathEdges can walk them.
        final Edge[] predecessors = new Edge[graph.nodes().size()];
        if (!NumberUtils.isInfinite(pathDistanceArrays(graph, source, target, directed, costs, predecessors))) {
            return pathEdges(source, target, predecessors);
        }
        return new NodeList<>();
    }

    /**
     * Finds the edges of a shortest path between two nodes for edge costs given as a map.
     * @param graph a graph
     * @param source the start node
     * @param target the end node
     * @param directed {@code true} if edge directions are to be utilized, {@code false} otherwise
     * @param costs the edge costs, or {@code null} for zero costs
     * @return the edges of the path, starting at the target, or an empty list if there is no path
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> shortestPathEdgesFromCosts(@Nonnull final Graph graph, @Nonnull final Node source,
                                                            @Nonnull final Node target, final boolean directed,
                                                            @Nullable final ValueMap2<Edge, Double> costs) {
        // Here missing costs default to 0.0, unlike the weighted entry points, which use 1.0.
        return shortestPathEdgesSimple(graph, source, target, directed, edgeValues(graph, costs, 0.0));
    }

    // Dijkstra searches from both ends that alternate; side 0 starts at the source, side 1 at the target
    private static double bidirectionalDistance(Graph graph, Node source, Node target, boolean directed,
                                                double[] costs, Edge[] predecessors) {
        // Index 0 of each pair of arrays belongs to the search from the source, index 1 to the
        // search from the target.
        final Node[] ends = new Node[2];
        ends[0] = source;
        ends[1] = target;
        // Distance entries start at 0.0 rather than infinity, so an entry means something only
        // once its side has reached that node, shown by a non-null search predecessor or by the
        // node being that side's end.
        final double[][] distances = new double[2][graph.nodes().size()];
        final Edge[][] searchPredecessors = new Edge[2][graph.nodes().size()];
        final NodePriorityQueue[] queues = new NodePriorityQueue[2];
        queues[0] = new NodePriorityQueue(graph);
        queues[1] = new NodePriorityQueue(graph);
        queues[0].add(ends[0], 0.0);
        queues[1].add(ends[1], 0.0);
        // true as long as no node has been reached by both searches
        boolean noMeeting = source != target;
        // best is the length of the shortest route seen so far through a node that both searches
        // have reached; it counts only after noMeeting has turned false.
        double best = 0.0;
        // Each round takes at most one node from each side, so the two searches grow in turns.
        while (!queues[0].isEmpty() || !queues[1].isEmpty()) {
            for (int side = 0; side < 2; side++) {
                if (queues[side].isEmpty()) {
                    continue;
                }
                final int other = 1 - side;
                final Node node = queues[side].removeMin();
                final int nodeIndex = node.index();
                // The search stops when the node just taken has been reached by the other side, is
                // no longer queued there, and its two distances add up to the best meeting length
                // found.
                if ((node == ends[other] || searchPredecessors[other][nodeIndex] != null)
                        && !queues[other].contains(node)
                        && distances[0][nodeIndex] + distances[1][nodeIndex] == best) {
                    // join the path back to the source with the path on to the target
                    Node current = node;
                    int currentIndex = current.index();
                    // Copies the source-side predecessor edges from the meeting node back to the
                    // source into the output array.
                    while (current != source) {
                        predecessors[currentIndex] = searchPredecessors[0][currentIndex];
                        current = predecessors[currentIndex].opposite(current);
                        currentIndex = current.index();
                    }
                    // Walks from the meeting node towards the target along the target-side edges.
                    // Each edge is stored as the predecessor of the node beyond it, so the output
                    // leads back to the source along the whole path. Example: with meeting node m
                    // and target side edge m–t, predecessors[t] gets that edge.
                    current = node;
                    currentIndex = current.index();
                    final ValueHolder2<Edge> holder = new ValueHolder2<>();
                    // The walk ends at the target, whose target-side predecessor is null.
                    while (tryGetEdge(searchPredecessors[1][currentIndex], holder)) {
                        current = holder.value.opposite(current);
                        currentIndex = current.index();
                        predecessors[currentIndex] = holder.value;
                    }
                    return best;
                }

                // the forward search uses out-edges, the backward search in-edges, undirected searches both
                boolean inEdges;
                Edge edge;
                // Undirected searches start with the out-edges and switch to the in-edges once the
                // out-edges run out. Directed searches use out-edges forward from the source and
                // in-edges backward from the target.
                if (!directed) {
                    edge = node.firstOutEdge();
                    inEdges = false;
                    if (edge == null) {
                        edge = node.firstInEdge();
                        inEdges = true;
                    }
                } else if (side == 0) {
                    edge = node.firstOutEdge();
                    inEdges = false;
                } else {
                    edge = node.firstInEdge();
                    inEdges = true;
                }
                while (edge != null) {
                    // opposite gives the far end whether the edge is walked along or against its
                    // direction.
                    final Node nbr = edge.opposite(node);
                    final int nbrIndex = nbr.index();
                    final double newDistance = distances[side][nodeIndex] + costs[edge.index()];
                    boolean updated = false;
                    // The node is new to this side, or the edge gives this side a shorter route to
                    // a node it has already reached.
                    if (searchPredecessors[side][nbrIndex] == null && nbr != ends[side]) {
                        distances[side][nbrIndex] = newDistance;
                        queues[side].add(nbr, newDistance);
                        updated = true;
                    } else if (newDistance < distances[side][nbrIndex]) {
                        queues[side].decreasePriority(nbr, newDistance);
                        distances[side][nbrIndex] = newDistance;
                        updated = true;
                    }
                    if (updated) {
                        searchPredecessors[side][nbrIndex] = edge;
                        // After an update, a node already reached by the other side gives a
                        // complete route of length d0 + d1. Example: d0 = 3 and d1 = 4 give 7,
                        // which replaces best if it is the first meeting or smaller than best.
                        if ((nbr == ends[other] || searchPredecessors[other][nbrIndex] != null)
                                && (noMeeting || distances[0][nbrIndex] + distances[1][nbrIndex] < best)) {
                            noMeeting = false;
                            best = distances[0][nbrIndex] + distances[1][nbrIndex];
                        }
                    }
                    edge = inEdges ? edge.nextInEdge() : edge.nextOutEdge();
                    // Once the out-edges are used up in an undirected search, the walk goes on
                    // through the in-edges of the same node.
                    if (edge == null && !directed && !inEdges) {
                        edge = node.firstInEdge();
                        inEdges = true;
                    }
                }
            }
        }
        // Both queues are empty and no meeting node passed the stop test, so there is no path.
        predecessors[target.index()] = null;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * instanceof is false for null, so this reports whether an edge exists and stores it, or null,
     * in holder.value.
     */
    private static boolean tryGetEdge(Edge edge, ValueHolder2<Edge> holder) {
        final boolean present = edge instanceof Edge;
        holder.value = present ? edge : null;
        return present;
    }

    // queue based Bellman-Ford; returns false if a negative cycle is reachable from the source
    static boolean bellmanFord(@Nonnull final Graph graph, @Nonnull final Node source, final boolean directed,
                               @Nonnull final double[] costs, @Nonnull final double[] distances,
                               @Nullable final Edge[] predecessors) {
        // Without caller output a local predecessor array is still needed, because null entries
        // mark nodes that have not been reached.
        final Edge[] pred = predecessors != null ? predecessors : new Edge[graph.nodes().size()];
        final int numNodes = graph.nodes().size();
        if (numNodes == 0) {
            return true;
        }
        int pass = 0;
        // The queued flags keep each node in the queue at most once, so numNodes slots hold the
        // nodes and one more holds the null separator between passes.
        final CircularBuffer<Node> queue = new CircularBuffer<>(Node.class, numNodes + 1);
        final boolean[] queued = new boolean[numNodes];
        for (int i = 0; i < numNodes; i++) {
            pred[i] = null;
            distances[i] = Double.POSITIVE_INFINITY;
        }
        distances[source.index()] = 0.0;
        queue.add(source);
        queued[source.index()] = true;
        // null separates the passes in the queue
        queue.add(null);
        // Without a negative cycle the distances stop changing within numNodes - 1 passes and the
        // queue empties, so reaching numNodes passes means some distance was still falling.
        while (pass < numNodes) {
            final Node node = queue.pull();
            // A separator at the head ends a pass; if no node was queued during that pass nothing
            // changed, so all distances are final.
            if (node == null) {
                pass++;
                if (queue.isEmpty()) {
                    return true;
                }
                queue.add(null);
                continue;
            }
            final int nodeIndex = node.index();
            // The flag is cleared before relaxing, so the node can be queued again if a later
            // relaxation lowers its distance.
            queued[nodeIndex] = false;
            final double d = distances[nodeIndex];
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node nbr = edge.target();
                final int index = nbr.index();
                final double newDistance = d + costs[edge.index()];
                // && binds tighter than ||, so the node is updated when it is reached for the
                // first time, or when the new route is shorter. The source can be updated only by
                // the second test, which needs a negative cycle through it.
                if (pred[index] == null && nbr != source || newDistance < distances[index]) {
                    distances[index] = newDistance;
                    pred[index] = edge;
                    if (!queued[index]) {
                        queue.add(nbr);
                        queued[index] = true;
                    }
                }
            }
            // Directed searches relax only out-edges; undirected ones also walk in-edges backwards
            // below.
            if (directed) {
                continue;
            }
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                final Node nbr = edge.source();
                final int index = nbr.index();
                final double newDistance = d + costs[edge.index()];
                if (pred[index] == null && nbr != source || newDistance < distances[index]) {
                    distances[index] = newDistance;
                    pred[index] = edge;
                    if (!queued[index]) {
                        queue.add(nbr);
                        queued[index] = true;
                    }
                }
            }
        }
        // A predecessor on the source means a negative cycle runs through the source itself, and
        // false is returned before any marking.
        if (pred[source.index()] != null) {
            return false;
        }

        // mark the edges that are not predecessor edges
        final ValueMap2<Edge, Boolean> nonTreeEdges =
                ValueMaps.fromEdgeArray(ArrayUtil.fill(new Boolean[graph.edges().size()], Boolean.FALSE));
        // An edge is flagged when it is not the predecessor edge of its target and, when
        // undirected, not that of its source either.
        for (final Edge edge : graph.edges()) {
            if (edge != pred[edge.target().index()]) {
                nonTreeEdges.put2(edge, Boolean.TRUE);
            }
        }
        if (!directed) {
            for (final Edge edge : graph.edges()) {
                if (edge == pred[edge.source().index()]) {
                    nonTreeEdges.put2(edge, Boolean.FALSE);
                }
            }
        }
        // NodeMarker.mark is given the source, the direction setting and the flags of the edges
        // outside the predecessor tree, and returns one mark per node.
        final ValueMap2<Node, Boolean> nodeMarks = NodeMarker.mark(graph, source, directed, nonTreeEdges);
        // Nodes still queued when the passes ran out were still having their distances lowered; a
        // depth-first walk from each of them sets the predecessor edges of the marked nodes it
        // reaches.
        final boolean[] visited = new boolean[graph.nodes().size()];
        for (final Node node : graph.nodes()) {
            final int index = node.index();
            if (queued[index] && !visited[index]) {
                markReachable(node, directed, nodeMarks, visited, pred);
            }
        }
        // false reports a negative cycle; the distances and predecessors are still returned as
        // they stand.
        return false;
    }

    @Deprecated
    @ApiMarker
    public static boolean computeBellmanFord(@Nonnull final Graph graph, @Nonnull final Node source,
                                             final boolean directed,
                                             @Nullable final ValueMap2<Edge, Double> costs,
                                             @Nullable final ValueMap2<Node, Double> distances,
                                             @Nullable final ValueMap2<Node, Edge> predecessors) {
        // Missing costs count as 1.0 per edge, and both output maps are filled even when a
        // negative cycle makes the result false.
        final double[] costArray = edgeValues(graph, costs, 1.0);
        final double[] distanceArray = newNodeArray(graph);
        final Edge[] predecessorArray = newEdgeArray(graph);
        final boolean result = bellmanFord(graph, source, directed, costArray, distanceArray, predecessorArray);
        assignNodeValues(graph, distanceArray, distances);
        assignNodeEdges(graph, predecessorArray, predecessors);
        return result;
    }

    // depth-first traversal that sets the predecessor edge of every newly reached marked node
    private static void markReachable(Node node, boolean directed, ValueMap2<Node, Boolean> marks,
                                      boolean[] visited, Edge[] predecessors) {
        // Marking the node before descending stops the walk from coming back through a cycle; the
        // recursion can go as deep as the number of nodes reached.
        visited[node.index()] = true;
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            final Node nbr = edge.target();
            final int index = nbr.index();
            if (!visited[index]) {
                // get2 is unboxed, so marks must hold a value for every node the walk reaches.
                if (marks.get2(nbr).booleanValue()) {
                    predecessors[index] = edge;
                }
                markReachable(nbr, directed, marks, visited, predecessors);
            }
        }
        if (!directed) {
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                final Node nbr = edge.source();
                final int index = nbr.index();
                if (!visited[index]) {
                    if (marks.get2(nbr).booleanValue()) {
                        predecessors[index] = edge;
                    }
                    markReachable(nbr, directed, marks, visited, predecessors);
                }
            }
        }
    }

    // picks the algorithm: topological order for acyclic directed graphs, Dijkstra for non-negative costs,
    // Bellman-Ford otherwise
    private static boolean singleSource(@Nonnull final Graph graph, @Nonnull final Node source,
                                        final boolean directed, @Nonnull final double[] costs,
                                        @Nonnull final double[] distances, @Nullable Edge[] predecessors) {
        // A real array is needed because each algorithm below uses null predecessors to tell which
        // nodes have been reached.
        if (predecessors == null) {
            predecessors = new Edge[graph.nodes().size()];
        }
        // Topological relaxation works on any costs, negative ones included, but only for directed
        // acyclic graphs; on a cyclic graph it returns false before writing anything, and the next
        // choice is tried.
        if (directed && relaxWithPotentials(graph, source, costs, distances, predecessors)) {
            return true;
        }
        // A single negative cost rules out Dijkstra, because Dijkstra treats a node as final when
        // it leaves the queue.
        boolean nonNegative = true;
        for (final Edge edge : graph.edges()) {
            if (costs[edge.index()] < 0.0) {
                nonNegative = false;
                break;
            }
        }
        if (nonNegative) {
            fillDistancesWithPotentials(graph, source, directed, costs, distances, predecessors);
            return true;
        }
        // Bellman-Ford handles negative costs and returns false when a negative cycle can be
        // reached from the source.
        return bellmanFord(graph, source, directed, costs, distances, predecessors);
    }

    @Deprecated
    @ApiMarker
    public static boolean singleSourceShortestPaths(@Nonnull final Graph graph, @Nonnull final Node source,
                                                    final boolean directed,
                                                    @Nullable final ValueMap2<Edge, Double> costs,
                                                    @Nullable final ValueMap2<Node, Double> distances,
                                                    @Nullable final ValueMap2<Node, Edge> predecessors) {
        // Missing costs count as 1.0 per edge. The result is false only when Bellman-Ford finds a
        // negative cycle.
        final double[] costArray = edgeValues(graph, costs, 1.0);
        final double[] distanceArray = newNodeArray(graph);
        final Edge[] predecessorArray = newEdgeArray(graph);
        final boolean result = singleSource(graph, source, directed, costArray, distanceArray, predecessorArray);
        assignNodeValues(graph, distanceArray, distances);
        assignNodeEdges(graph, predecessorArray, predecessors);
        return result;
    }

    // all pairs shortest paths: potentials from a temporary extra node connected to all nodes make the costs
    // non-negative, then one search per node is run
    @Deprecated
    @ApiMarker
    public static boolean allPairsShortestPaths(@Nonnull final Graph graph, final boolean directed,
                                                @Nonnull final double[] costs, @Nonnull final double[][] distances) {
        // Taken before anything is added, so it is the number of original edges and the number of
        // cost entries to copy.
        final int edgeCount = graph.edges().size();
        final Node extra = graph.createNode((Node) null, (Rectangle) null);
        final NodeList<Edge> added = new NodeList<>();
        for (final Node node : graph.nodes()) {
            if (node == extra) {
                continue;
            }
            // Each original node gets an edge from the extra node, so Bellman-Ford from there
            // reaches every node and gives every node a finite potential unless a negative cycle
            // exists.
            added.append(graph.createEdge(extra, node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER));
        }
        // arraycopy fills only the first edgeCount entries, so the remaining entries stay 0.0.
        final double[] reducedCosts = new double[graph.edges().size()];
        final double[] potentials = new double[graph.nodes().size()];
        final Edge[] predecessors = new Edge[graph.nodes().size()];
        System.arraycopy(costs, 0, reducedCosts, 0, edgeCount);
        // The distances from the extra node become the node potentials.
        final boolean failed = !bellmanFord(graph, extra, directed, reducedCosts, potentials, predecessors);
        // The added edges and the extra node are removed before the failure test, so the graph is
        // given back without them whichever way the test goes.
        while (added.count != 0) {
            graph.removeEdge(added.pop());
        }
        graph.removeNode(extra);
        if (failed) {
            return false;
        }
        for (final Edge edge : graph.edges()) {
            final int index = edge.index();
            // p(u) + c - p(v) is never negative, because the potentials are shortest distances and
            // so p(v) ≤ p(u) + c. Example: p(u) = -2, c = 1, p(v) = -1 gives 0.
            reducedCosts[index] = potentials[edge.source().index()] + costs[index] - potentials[edge.target().index()];
        }
        for (final Node node : graph.nodes()) {
            // One Dijkstra run per node fills that node's row with reduced distances; the shared
            // predecessor array is overwritten on each run and not returned.
            fillDistancesWithPotentials(graph, node, directed, reducedCosts, distances[node.index()], predecessors);
        }
        // Turns reduced distances back into real ones: d(i,k) = reduced + p(k) - p(i). Example:
        // reduced 0, p(i) = -2, p(k) = -1 gives 1. Unreachable entries stay infinite.
        final int rows = Math.min(graph.nodes().size(), distances.length);
        for (int i = 0; i < rows; i++) {
            final double offset = potentials[i];
            final int columns = Math.min(graph.nodes().size(), potentials.length);
            for (int k = 0; k < columns; k++) {
                distances[i][k] += potentials[k] - offset;
            }
        }
        return true;
    }

    // marks the edges that lie on some shortest path (in number of edges) from source to target
    static ValueMap2<Edge, Boolean> markShortestPathEdges(@Nonnull final Graph graph, @Nonnull final Node source,
                                                          @Nonnull final Node target, final boolean directed) {
        // Edges that are never marked read as false through the map's default.
        final ValueMap2<Edge, Boolean> onPath = ValueMaps.forEdges(Boolean.class, false);
        if (graph.isEmpty()) {
            return onPath;
        }
        final ValueMap2<Node, Integer> layerOf =
                ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.nodes().size()], 0));
        final ValueMap2<Node, Boolean> marked =
                ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.nodes().size()], false));
        // computeLayers puts the nodes into breadth-first layers from the source and records each
        // node's layer in layerOf.
        final NodeList<Node>[] layers = BfsLayers.computeLayers(graph, new NodeList<>(source), layerOf,
                directed ? EdgeDirection.SUCCESSOR : EdgeDirection.UNDIRECTED, 0);
        final int targetLayer = layerOf.get2(target);
        // An edge into the target from the layer just before it lies on some shortest path, and
        // its source is marked so that its own incoming edges are checked later.
        for (Edge edge = target.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            if (layerOf.get2(edge.source()) + 1 == layerOf.get2(edge.target())) {
                onPath.put2(edge, true);
                marked.put2(edge.source(), true);
            }
        }
        // In undirected mode, out-edges of the target that lead back one layer count as well, and
        // their targets are marked.
        if (!directed) {
            for (Edge edge = target.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                if (layerOf.get2(edge.target()) + 1 == layerOf.get2(edge.source())) {
                    onPath.put2(edge, true);
                    marked.put2(edge.target(), true);
                }
            }
        }
        // Works down from the layer before the target to layer 1, following only marked nodes, so
        // only edges on a shortest path that reaches the target are marked. Example: target in
        // layer 3: marked nodes in layer 2, then layer 1, add the edges coming from the layer
        // below them.
        for (int layer = targetLayer - 1; layer > 0; layer--) {
            for (final Node node : layers[layer]) {
                if (marked.get2(node)) {
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        if (layerOf.get2(edge.source()) + 1 == layerOf.get2(edge.target())) {
                            onPath.put2(edge, true);
                            marked.put2(edge.source(), true);
                        }
                    }
                    if (!directed) {
                        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                            if (layerOf.get2(edge.target()) + 1 == layerOf.get2(edge.source())) {
                                onPath.put2(edge, true);
                                marked.put2(edge.target(), true);
                            }
                        }
                    }
                }
            }
        }
        return onPath;
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static Iterable<NodeList<Edge>> kShortestPaths(@Nonnull final Graph graph,
                                                      @Nonnull final ValueMap2<Edge, Double> costs,
                                                      @Nonnull final Node source, @Nonnull final Node target,
                                                      final int k, final boolean simple) {
        // On graphs that isAcyclic accepts, KShortestPaths is used whatever simple says; simple
        // only picks the search on cyclic graphs.
        if (LayoutUtils.isAcyclic(graph)) {
            return new KShortestPaths().paths(graph, costs, source, target, k);
        }
        return simple ? new SimpleKShortestPaths().find(graph, costs, source, target, k)
                : new KShortestPaths().paths(graph, costs, source, target, k);
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static double[] unitCosts(@Nonnull final Graph graph) {
        // One entry per edge, all set to 1.0, so weighted searches count hops.
        final double[] costs = new double[graph.edges().size()];
        Arrays.fill(costs, 1.0);
        return costs;
    }

    @Nonnull
    static NodeList<Node> pathNodes(@Nonnull final Node source, @Nonnull final Node target,
                                         @Nonnull final Edge[] predecessors) {
        // Presents the array as a ValueMap2 that looks up each node's predecessor by index, so the
        // map-based walk can be reused.
        return pathNodesWith(source, target, ValueMap2.fromFunction((final Node node) -> {
            return predecessors[node.index()];
        }, (KeyValueSink) null));
    }

    @Nonnull
    static NodeList<Node> pathNodesWith(@Nonnull final Node source, @Nonnull final Node target,
                                             @Nonnull final ValueMap2<Node, Edge> predecessors) {
        // Lists nodes from the target back to the first node with no predecessor. A target without
        // a predecessor, the source included, gives an empty list. Example: s→a→t gives [t, a, s].
        final NodeList<Node> result = new NodeList<>();
        Edge pred = predecessors.get2(target);
        Node node = target;
        if (pred != null) {
            for (result.append(target); pred != null; pred = predecessors.get2(node)) {
                node = pred.opposite(node);
                result.append(node);
            }
        }
        return result;
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static NodeList<Edge> pathEdges(@Nonnull final Node source, @Nonnull final Node target,
                                           @Nonnull final Edge[] predecessors) {
        // Presents the array as a ValueMap2 that looks up each node's predecessor by index for
        // pathEdgesWith.
        return pathEdgesWith(source, target, ValueMap2.fromFunction((final Node node) -> {
            return predecessors[node.index()];
        }, (KeyValueSink) null));
    }

    @Nonnull
    static NodeList<Edge> pathEdgesWith(@Nonnull final Node source, @Nonnull final Node target,
                                        @Nonnull final ValueMap2<Node, Edge> predecessors) {
        // Lists edges from the target back to the first node with no predecessor. Example: s→a→t
        // gives [a→t, s→a]; a target with no predecessor gives an empty list.
        final NodeList<Edge> result = new NodeList<>();
        Node node = target;
        for (Edge pred = predecessors.get2(target); pred != null; pred = predecessors.get2(node)) {
            result.append(pred);
            node = pred.opposite(node);
        }
        return result;
    }

    @Deprecated
    @Nonnull
    @ApiMarker
    public static double[] edgeValues(@Nonnull final Graph graph, @Nullable final ValueMap2<Edge, Double> edgeMap,
                                      final double defaultValue) {
        // A null map gives defaultValue for every edge. Otherwise each edge's value is read
        // through get2, so the map must hold a value for every edge.
        return valuesOf(graph.edges(), edgeMap, defaultValue);
    }

    @Nonnull
    static double[] nodeValues(@Nonnull final Graph graph, @Nullable final ValueMap2<Node, Double> nodeMap,
                               final double defaultValue) {
        return valuesOf(graph.nodes(), nodeMap, defaultValue);
    }

    @Nonnull
    private static <T extends GraphElement> double[] valuesOf(@Nonnull final Indexable<T> collection,
                                                              @Nullable final ValueMap2<T, Double> map,
                                                              final double defaultValue) {
        // Values are placed by iteration position, so position i belongs to the i-th element the
        // collection yields.
        final double[] result = new double[collection.size()];
        if (map != null) {
            int index = 0;
            for (final T element : collection) {
                result[index++] = map.get2(element);
            }
            return result;
        }
        // A new double array already holds 0.0, so filling is needed only for a non-zero default.
        if (defaultValue != 0) {
            Arrays.fill(result, defaultValue);
        }
        return result;
    }

    // ============================================================================
    //  SUPPORT METHODS
    // ============================================================================

    private static double[] newNodeArray(Graph graph) {
        return new double[graph.nodes().size()];
    }

    private static Edge[] newEdgeArray(Graph graph) {
        // Sized by the node count, because it holds one predecessor edge per node.
        return new Edge[graph.nodes().size()];
    }

    private static void assignNodeValues(Graph graph, double[] values, ValueMap2<Node, Double> map) {
        // Boxes the distances so that the generic assignEach can write them into a Double-valued
        // map.
        assignEach(graph.nodes(), ArrayUtil.boxDoubles(values), map);
    }

    private static void assignNodeEdges(Graph graph, Edge[] values, ValueMap2<Node, Edge> map) {
        assignEach(graph.nodes(), values, map);
    }

    private static <TItem, TValue> void assignEach(Iterable<TItem> iterable, TValue[] values,
                                                   ValueMap2<TItem, TValue> map) {
        // A null map means the caller wants no output, and nothing is written.
        if (map == null) {
            return;
        }
        // The i-th item in iteration order gets values[i], and the values array must have at least
        // as many entries as there are items.
        int i = 0;
        for (TItem item : iterable) {
            map.put2(item, values[i++]);
        }
    }

    /**
     * Collects the nodes, and the edges between consecutive breadth-first layers, up to radius
     * hops from the source; when target marks are given, it keeps only the parts that lie on
     * shortest paths to marked nodes.
     */
    public static void collectNeighborhood(@Nonnull final Graph graph, @Nonnull final Node source,
                                           @Nonnull final ValueMap2<Node, Boolean> isTarget, boolean directed,
                                           int radius, @Nullable final NodeList<Edge> unionEdges,
                                           @Nullable final NodeList<Node> visitedNodes) {
        //invalid radius or nothing to collect. Return nothing
        if (source == null || radius < 1 || unionEdges == null && visitedNodes == null) {
            return;
        }
        if (visitedNodes != null) {
            visitedNodes.clear();
        }
        if (unionEdges != null) {
            unionEdges.clear();
        }

        // When visitedNodes is given it doubles as the list of discovered nodes; otherwise a local
        // list is used.
        final NodeList<Node> predecessorNodes = visitedNodes != null ? visitedNodes : new NodeList<Node>();
        // 0 means not seen yet; any other value is the hop count plus one, so the source holds 1.
        final ValueMap2<Node, Integer> radiusMap =
                ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.nodes().size()], 0));
        // One slot per node plus one for the layer separator.
        final CircularBuffer<Object> bfsQueue = new CircularBuffer<>(Object.class, graph.nodes().size() + 1);
        // separates the BFS layers in the queue
        final Object dummy = new Object();

        bfsQueue.offer(source);
        bfsQueue.offer(dummy);
        radiusMap.put2(source, 1);
        predecessorNodes.add(source);
        int nextRadius = 2;
        // When only the separator is left, no nodes remain to expand.
        while (bfsQueue.size() > 1) {
            // The separator at the head closes a layer: it moves to the back and the search stops
            // once the layer just closed lies radius hops out. Example with radius 2: the source's
            // neighbours get 2 and their unseen neighbours 3, then the next separator stops the
            // search, so nodes two hops out are included.
            if (bfsQueue.peek() == dummy) {
                bfsQueue.offer(bfsQueue.take());
                if (nextRadius > radius) {
                    break;
                }
                ++nextRadius;
            }
            final Node node = (Node) bfsQueue.take();
            for (Edge nextEdge = node.firstOutEdge(); nextEdge != null; nextEdge = nextEdge.nextOutEdge()) {
                final Node nbr = nextEdge.target();
                final int nbrRadius = radiusMap.get2(nbr);
                // An unseen neighbour joins the next layer; its edge is recorded and the node is
                // listed as discovered.
                if (nbrRadius == 0) {
                    bfsQueue.offer(nbr);
                    radiusMap.put2(nbr, nextRadius);
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                    predecessorNodes.add(nbr);
                } else if (nbrRadius == nextRadius && unionEdges != null) {
                    unionEdges.add(nextEdge);
                }
            }
            if (directed) {
                continue;
            }
            for (Edge nextEdge = node.firstInEdge(); nextEdge != null; nextEdge = nextEdge.nextInEdge()) {
                final Node nbr = nextEdge.source();
                final int nbrRadius = radiusMap.get2(nbr);
                if (nbrRadius == 0) {
                    bfsQueue.offer(nbr);
                    radiusMap.put2(nbr, nextRadius);
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                    predecessorNodes.add(nbr);
                } else if (nbrRadius == nextRadius && unionEdges != null) {
                    unionEdges.add(nextEdge);
                }
            }
        }

        // without targets, the discovered neighborhood is the result
        if (isTarget == null) {
            return;
        }

        // second search from the targets back to the source keeps only the nodes and edges on
        // shortest paths to the targets; a negated radius marks a node as collected
        bfsQueue.clear();
        // Targets among the discovered nodes start the backward search; negating their value marks
        // them as collected, so none is queued twice.
        for (final Node tgt : predecessorNodes) {
            if (isTarget.get2(tgt).booleanValue()) {
                radiusMap.put2(tgt, -radiusMap.get2(tgt));
                bfsQueue.offer(tgt);
            }
        }
        // Clearing must come after the loop above, because predecessorNodes may be this same list.
        if (visitedNodes != null) {
            visitedNodes.clear();
        }
        if (unionEdges != null) {
            unionEdges.clear();
        }
        while (!bfsQueue.isEmpty()) {
            final Node node = (Node) bfsQueue.take();
            // A queued node always holds a negated value, so negating it again gives its positive
            // layer value.
            final int curRadius = -radiusMap.get2(node);
            if (visitedNodes != null) {
                visitedNodes.add(node);
            }
            for (Edge nextEdge = node.firstInEdge(); nextEdge != null; nextEdge = nextEdge.nextInEdge()) {
                final Node nbr = nextEdge.source();
                final int nbrRadius = radiusMap.get2(nbr);
                // A neighbour one layer closer to the source that has already been collected only
                // adds the edge; one not yet collected also gets collected and queued.
                if (nbrRadius < 0 && -nbrRadius + 1 == curRadius) {
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                } else if (nbrRadius > 0 && nbrRadius + 1 == curRadius) {
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                    bfsQueue.offer(nbr);
                    radiusMap.put2(nbr, -nbrRadius);
                }
            }
            // In directed mode only in-edges lead back towards the source; undirected mode also
            // follows out-edges backwards.
            if (directed) {
                continue;
            }
            for (Edge nextEdge = node.firstOutEdge(); nextEdge != null; nextEdge = nextEdge.nextOutEdge()) {
                final Node nbr = nextEdge.target();
                final int nbrRadius = radiusMap.get2(nbr);
                if (nbrRadius < 0 && -nbrRadius + 1 == curRadius) {
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                } else if (nbrRadius > 0 && nbrRadius + 1 == curRadius) {
                    if (unionEdges != null) {
                        unionEdges.add(nextEdge);
                    }
                    bfsQueue.offer(nbr);
                    radiusMap.put2(nbr, -nbrRadius);
                }
            }
        }
    }

    static ArrayList<Edge>[] splitPaths(
            @Nonnull final Graph graph,
            @Nonnull final Node source,
            @Nonnull final Node target,
            boolean directed,
            @Nonnull final ValueMap2<Edge, Double> map) {
        // All work happens on a copy, so the temporary edges, reversals and hidden edges of
        // alternatingPaths never touch the caller's graph.
        final GraphCopier copier = new GraphCopier(graph);
        final Graph mirror = copier.getCopy();
        final ValueMap2<Edge, Double> mirrorMap = ValueMaps.forEdges(Double.class, 0.0);
        copier.transferNodeValues(mirror.edges(), map, mirrorMap);
        final NodeList<Edge>[] edges =
                alternatingPaths(mirror, copier.copyOf(source), copier.copyOf(target), directed, mirrorMap);
        // A null result from alternatingPaths means no pair of paths was found and is passed on as
        // null; otherwise each path is converted back through the copier.
        return edges != null ? new ArrayList[]{
                CollectionUtils.toList(copier.copyEdges(edges[0])),
                CollectionUtils.toList(copier.copyEdges(edges[1]))
        } : null;
    }

    // two edge-disjoint paths from source to target: a shortest path is reversed and a second search on
    // reduced costs runs; edges used by both searches are split between the two resulting paths
    static NodeList<Edge>[] alternatingPaths(final Graph graph, final Node source, final Node target,
                                             boolean directed, ValueMap2<Edge, Double> map) {
        // Every mirror edge created below is listed here so it can be removed on every return
        // path.
        final NodeList<Edge> added = new NodeList<>();
        ValueMap2<Edge, Double> mirrorMap = ValueMaps.forEdges(Double.class, 0.0);
        ValueMap2<Edge, Edge> mirrorOf = null;
        // In undirected mode mirrorOf maps each reversed copy to its original edge, so the
        // returned paths name original edges.
        if (!directed) {
            mirrorOf = ValueMaps.forEdges(Edge.class, (Edge) null);
            // add a reversed copy of every edge so that directed searches cover both directions
            final Buffer<Edge> cursor = graph.getEdgeBuffer();
            // The count is taken once, before any copy is added, so only original edges are
            // mirrored, and each exactly once.
            for (int i = graph.edges().size(); i > 0; --i) {
                final Edge current = cursor.current();
                mirrorMap.put2(current, map.get2(current));
                final Edge mirror = graph.createEdge(current.target(), current.source(), (Edge) null, Side.AFTER,
                        (Edge) null, Side.AFTER);
                mirrorOf.put2(mirror, current);
                added.add(mirror);
                mirrorMap.put2(mirror, map.get2(current));
                cursor.next();
            }
            // From here on map covers both originals and mirrors, and a fresh map is made for the
            // reduced costs.
            map = mirrorMap;
            mirrorMap = ValueMaps.forEdges(Double.class, 0.0);
        }

        final ValueMap2<Node, Double> potentials = ValueMaps.forNodes(Double.class, 0.0);
        final ValueMap2<Node, Edge> primary = ValueMaps.forNodes(Edge.class, (Edge) null);
        // The first directed search; its distances from the source serve as potentials for the
        // reduced costs.
        singleSourceShortestPaths(graph, source, true, map, potentials, primary);
        // The target cannot be reached, so the mirrors are removed and null is returned.
        if (primary.get2(target) == null) {
            for (final Edge edge : added) {
                graph.removeEdge(edge);
            }
            return null;
        }

        final GraphEditor hider = new GraphEditor(graph);
        for (final Edge edge : graph.edges()) {
            final double sourcePotential = potentials.get2(edge.source());
            final double targetPotential = potentials.get2(edge.target());
            // Reduced cost c + d(u) - d(v) is zero on shortest-path edges. Example: d(u) = 2, c =
            // 3, d(v) = 5 gives 0.
            mirrorMap.put2(edge, map.get2(edge) - targetPotential + sourcePotential);
            if (edge.target() == source) {
                // Edges into the source are hidden so the second search cannot come back to the
                // source.
                hider.hide(edge);
            }
        }
        // 1: edge of the first path (reversed), 2: edge used by both searches
        final ValueMap2<Edge, Integer> roles = ValueMaps.forEdges(Integer.class, 0);
        for (final Edge edge : pathEdgesWith(source, target, primary)) {
            // The first path is reversed so the second search can run back along it, which cancels
            // the shared part.
            graph.reverseEdge(edge);
            roles.put2(edge, 1);
        }
        final ValueMap2<Node, Edge> secondary = ValueMaps.forNodes(Edge.class, (Edge) null);
        singleSourceShortestPaths(graph, source, true, mirrorMap, ValueMaps.forNodes(Double.class, 0.0), secondary);
        NodeList<Edge>[] paths = null;
        if (secondary.get2(target) != null) {
            for (final Edge edge : pathEdgesWith(source, target, secondary)) {
                // A second-path edge with role 1 is a reversed first-path edge, which both
                // searches used; role 2 marks it as a place where the two paths swap.
                if (roles.get2(edge) == 1) {
                    roles.put2(edge, 2);
                }
            }
            final NodeList<Edge>[] result = new NodeList[2];
            // Each result walks one predecessor map and switches to the other at role-2 edges; the
            // two calls start from opposite maps, so together they give the two paths.
            result[0] = collectAlternating(source, target, secondary, primary, roles, mirrorOf);
            result[1] = collectAlternating(source, target, primary, secondary, roles, mirrorOf);
            paths = result;
        }

        // Undoes the changes: edges are unhidden, every edge with role 1 or 2 was reversed above
        // and is turned back, and the mirrors are removed.
        hider.unhideAll();
        for (final Edge edge : graph.edges()) {
            if (roles.get2(edge) != 0) {
                graph.reverseEdge(edge);
            }
        }
        for (final Edge edge : added) {
            graph.removeEdge(edge);
        }
        return paths;
    }

    private static NodeList<Edge> collectAlternating(Node source, Node target,
                                                     ValueMap2<Node, Edge> primary,
                                                     ValueMap2<Node, Edge> secondary,
                                                     ValueMap2<Edge, Integer> roles,
                                                     ValueMap2<Edge, Edge> mirrorOf) {
        final NodeList<Edge> s = new NodeList<Edge>();
        // The walk runs from the target to the source, so the edges come out target first.
        Edge curr = primary.get2(target);

        s.append(resolveEdge(curr, mirrorOf));
        Node node = curr.opposite(target);
        while (node != source) {
            curr = primary.get2(node);
            // A shared edge makes the walk swap maps and take this node's edge from the other
            // search; the swap holds for the rest of the walk.
            if (roles.get2(curr) == 2) {
                ValueMap2<Node, Edge> tmpDist = primary;
                primary = secondary;
                secondary = tmpDist;
                curr = primary.get2(node);
            }
            s.append(resolveEdge(curr, mirrorOf));
            node = curr.opposite(node);
        }
        return s;
    }

    private static Edge resolveEdge(Edge e, ValueMap2<Edge, Edge> mirrorOf) {
        Edge mir;
        // A mirror edge resolves to its original edge; an original edge, or any edge when mirrorOf
        // is null in directed mode, stays as it is.
        return ((mir = mirrorOf != null ? mirrorOf.get2(e) : null) != null ? mir : e);
    }

    /** The edges of a spanning forest of least total weight (edges taken as undirected). */
    public static ArrayList<Edge> minimumSpanningTree(@Nonnull final Graph graph, @Nullable final Cache<Edge, Double> weights) {
        return GraphUtil.minimumSpanningTree(graph, weights);
    }
    /**
     * A shortest path from source to target whose cost is the sum of its edge costs and the costs of
     * its nodes. Each edge is charged its own cost and half the costs of its two end nodes; this
     * differs from the path cost only by the fixed half costs of source and target, so the same
     * path is shortest in both directed and undirected searches.
     */
    @Nonnull
    public static NodeList<Edge> shortestPathWithNodeCosts(@Nonnull final Graph graph, @Nonnull final Node source,
                                                           @Nonnull final Node target, final boolean directed,
                                                           @Nonnull final ValueMap2<Edge, Double> edgeCosts,
                                                           @Nonnull final ValueMap2<Node, Double> nodeCosts) {
        // Missing costs count as 0.0. Example: edge cost 2 with end node costs 4 and 6 gives 2 + 5
        // = 7. Path s–a–t costs c1 + c2 + a + (s + t) / 2, so only the source and target halves
        // are added on top of the true path cost.
        final ValueMap2<Edge, Double> costs = ValueMaps.forEdges(Double.class, 0.0);
        for (final Edge edge : graph.edges()) {
            final Double cost = edgeCosts.get2(edge);
            final Double sourceCost = nodeCosts.get2(edge.source());
            final Double targetCost = nodeCosts.get2(edge.target());
            costs.put2(edge, (cost != null ? cost : 0.0)
                    + 0.5 * ((sourceCost != null ? sourceCost : 0.0) + (targetCost != null ? targetCost : 0.0)));
        }
        // No potentials are given, so this is a plain Dijkstra on the combined costs, and an empty
        // list means no path.
        return shortestPathEdgesWeighted(graph, source, target, directed, costs, null);
    }

    /**
     * All simple paths (no node twice) from source to target, each as its list of edges from the
     * source on, found by depth-first search. A path is kept only if the filter accepts it; a null
     * filter keeps all.
     */
    @Nonnull
    public static List<List<Edge>> allSimplePaths(@Nonnull final Graph graph, @Nonnull final Node source,
                                                  @Nonnull final Node target, final boolean directed,
                                                  @Nullable final java.util.function.Predicate<List<Edge>> filter) {
        final List<List<Edge>> result = new ArrayList<>();
        // onPath keeps any node from appearing twice on the current path, which keeps every path
        // simple.
        final boolean[] onPath = new boolean[graph.nodes().size()];
        final ArrayList<Edge> path = new ArrayList<>();
        // One iterator of candidate edges per node on the current path.
        final ArrayList<java.util.Iterator<Edge>> stack = new ArrayList<>();
        final ArrayList<Node> nodes = new ArrayList<>();
        onPath[source.index()] = true;
        nodes.add(source);
        // Directed searches go out along out-edges only; undirected ones use every edge of the
        // node.
        stack.add((directed ? source.outEdges() : source.edges()).iterator());
        while (!stack.isEmpty()) {
            final java.util.Iterator<Edge> it = stack.get(stack.size() - 1);
            final Node current = nodes.get(nodes.size() - 1);
            // Reaching the target ends the branch, so paths are never extended beyond the target;
            // an iterator that has run out also forces a step back.
            if (current == target || !it.hasNext()) {
                // The path is copied because the working list keeps changing; an empty path would
                // mean source equals target, and no path is recorded for it.
                if (current == target && !path.isEmpty()) {
                    final List<Edge> found = new ArrayList<>(path);
                    if (filter == null || filter.test(found)) {
                        result.add(found);
                    }
                }
                // step back
                stack.remove(stack.size() - 1);
                nodes.remove(nodes.size() - 1);
                onPath[current.index()] = false;
                // The path is empty only when the source itself is popped.
                if (!path.isEmpty()) {
                    path.remove(path.size() - 1);
                }
                continue;
            }
            final Edge edge = it.next();
            final Node next = edge.opposite(current);
            // The iterator has already moved past this edge, so skipping a node on the path just
            // tries the next edge.
            if (onPath[next.index()]) {
                continue;
            }
            onPath[next.index()] = true;
            path.add(edge);
            nodes.add(next);
            stack.add((directed ? next.outEdges() : next.edges()).iterator());
        }
        return result;
    }

    /**
     * Marks the edges that lie on some directed path from source to target: an edge is marked when
     * its source is reachable from source and target is reachable from its target.
     */
    public static void markPathEdges(@Nonnull final Graph graph, @Nonnull final Node source,
                                     @Nonnull final Node target, @Nonnull final ValueMap2<Edge, Boolean> result) {
        // Both passes include their start node, so the edges leaving the source and the edges
        // entering the target are covered too.
        final boolean[] fromSource = reach(graph, source, true);
        final boolean[] toTarget = reach(graph, target, false);
        for (final Edge edge : graph.edges()) {
            // Example: an edge u→v is marked when u can be reached from source and target can be
            // reached from v.
            result.put2(edge, fromSource[edge.source().index()] && toTarget[edge.target().index()]);
        }
    }

    /** The nodes reachable from start along (forward) or against the edges. */
    private static boolean[] reach(final Graph graph, final Node start, final boolean forward) {
        final boolean[] seen = new boolean[graph.nodes().size()];
        // The list works as a breadth-first queue read by index with no removals, and each node is
        // added once because seen is set when it is added.
        final ArrayList<Node> queue = new ArrayList<>();
        seen[start.index()] = true;
        queue.add(start);
        for (int i = 0; i < queue.size(); i++) {
            final Node node = queue.get(i);
            // Forward passes follow out-edges; backward passes follow in-edges, which finds the
            // nodes that can reach start.
            for (final Edge edge : forward ? node.outEdges() : node.inEdges()) {
                final Node next = edge.opposite(node);
                if (!seen[next.index()]) {
                    seen[next.index()] = true;
                    queue.add(next);
                }
            }
        }
        return seen;
    }
}
