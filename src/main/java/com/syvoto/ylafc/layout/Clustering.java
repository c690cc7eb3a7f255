package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Collection of methods to compute various types of clustering coefficients.
 */
public final class Clustering {

    private Clustering() {}

    /**
     * Computes the local clustering coefficient of every node and returns their average over the whole graph.
     * Loops and parallel edges are not considered.
     * If the graph has no nodes, 0 is returned.
     *
     * @param graph to compute clustering on
     * @param localClustering receives the computed local clustering coefficients
     * @param directed whether the edges are treated as directed
     * @return the average local clustering coefficient
     */
    public static double averageClustering(
            final Graph graph,
            final Cache<Node, Double> localClustering,
            final boolean directed) {
        return averageClusteringFiltered(graph, localClustering, directed, null);
    }

    /**
     * Same as {@link #averageClustering(Graph, Cache, boolean)} but with an additional filter
     * for nodes that are removed from the graph before the computation.
     *
     * @param graph to compute clustering on
     * @param localClustering receives the computed local clustering coefficients
     * @param directed whether the edges are treated as directed
     * @param nodesFilter denotes if a node is kept in the graph or if it is removed before
     *                    computing the clustering coefficients. Ignored if <tt>null</tt>.
     * @return the average local clustering coefficient
     */
    public static double averageClusteringFiltered(
            final Graph graph,
            final Cache<Node, Double> localClustering,
            final boolean directed, final Cache<Node, Boolean> nodesFilter ) {

        // Collects the filtered-out nodes, loops and parallel edges. clear() is called on both
        // return paths, so any new exit must call it too.
        final GraphEditor removeEditor = new GraphEditor( graph );

        if( nodesFilter != null )
            for( final Node n : graph.nodes() )
                if( !nodesFilter.get2(n) )
                    removeEditor.removeNodeWithEdges(n);

        // Runs after the node filter, so loops and repeated endpoint pairs are also handed to the
        // editor before any coefficient is computed.
        pruneParallelEdges( graph, removeEditor, directed );

        // Also reached when the filter rejects every node. Returning here avoids dividing by a
        // zero node count.
        if (graph.nodes().size() == 0) {
            removeEditor.clear();
            return 0;
        }

        double avg = 0;
        for (final Node n : graph.nodes()) {
            final double coefficient = clusteringCoefficient(n, directed);
            localClustering.put2( n, coefficient );
            avg += coefficient;
        }
        // Plain mean over the nodes, e.g. coefficients 1, 0.5 and 0 give 1.5 / 3 = 0.5.
        avg /= (double)graph.nodes().size();

        removeEditor.clear();

        return avg;
    }


    /**
     * Only the first edge seen for each endpoint pair survives. Later ones and every loop go to
     * removeEditor.
     */
    static void pruneParallelEdges(Graph graph, final GraphEditor removeEditor, final boolean directed) {
        // keep only one edge per endpoint pair
        final Set<IntPair> neighbors = new HashSet<>();
        for (final Edge e : graph.edges()) {
            if (e.isLoop()) {
                removeEditor.addEdge(e); // directly add to removal list, don't consider loops for clustering
            } else {
                if (!neighbors.add(endpointPair(e, directed))) {
                    removeEditor.addEdge(e);
                }
            }
        }
    }

    /**
     * Undirected pairs are ordered by index so both directions match, e.g. 5->2 and 2->5 both give
     * (2, 5).
     */
    private static IntPair endpointPair(Edge e, boolean directed) {
        final int a = e.source().index();
        final int b = e.target().index();
        if (directed) {
            return new IntPair(a, b);
        }
        return new IntPair(Math.min(a, b), Math.max(a, b));
    }

    /**
     * A node reached through several edges appears once, in first-seen order.
     */
    private static NodeList<Node> distinctNeighbors(final Node n) {
        final NodeList<Node> neighbors = new NodeList<>();
        final Set<Node> visited = new HashSet<>();
        for (final Node neighbor : n.neighbors()) {
            if (visited.add(neighbor)) {
                neighbors.add(neighbor);
            }
        }
        return neighbors;
    }

    /**
     * Undirected example: 4 distinct neighbors allow 4*3*0.5 = 6 pairs, and 3 edges among them
     * give 0.5. Directed, the same neighbors allow 12 ordered pairs.
     */
    private static double clusteringCoefficient(final Node n, final boolean directed) {
        final NodeList<Node> neighbors = distinctNeighbors(n);
        final int neighborsCount = neighbors.size();

        // nodes with at most one neighbor count as fully clustered
        if (neighborsCount <= 1) {
            return 1;
        }
        final double coefficient = countNeighborEdges(neighbors) / (directed ? neighborsCount * (neighborsCount - 1) : neighborsCount * (neighborsCount - 1) * 0.5);
        return coefficient;
    }

    /**
     * Each edge between two neighbors is counted once, at its source. When directed, opposite
     * edges count separately.
     */
    private static double countNeighborEdges(final NodeList<Node> neighbors) {
        int count = 0;
        final Set<Node> neighborSet = CollectionUtils.toHashSet(neighbors);
        // count edges, both directions
        for (final Node n : neighbors) {
            for (final Edge e : n.outEdges()) {
                if (neighborSet.contains(e.target())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Value key for the pair set in pruneParallelEdges. equals and hashCode both use first and
     * second.
     */
    private static class IntPair {
        final int first;
        final int second;

        IntPair(final int first, final int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final IntPair intPair = (IntPair) o;

            if (first != intPair.first) return false;
            if (second != intPair.second) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }
    }
}
