package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;

/**
 * Collection of methods to compute various types of closeness metrics.
 */
final class Closeness {

    private Closeness() {}

    /**
     * Computes the closeness of every node as the reciprocal of the sum of its shortest path distances.
     * If that sum is 0, the closeness is positive infinity.
     *
     * @param graph to compute the closeness metric on
     * @param values receives the computed closeness metrics
     * @param directed whether the edges are treated as directed
     */
    static void closeness(final Graph graph,
                          final Cache<Node, Double> values,
                          final boolean directed) {
        // Read once, so a change to the shared flag during the computation is not seen here.
        boolean abortFlag = Intersections.abortFlag;
        // One array, sized by the node count, is reused for every source node.
        final double[] minDistances = new double[graph.nodes().size()];
        for (Node node : graph.nodes()) {
            double closeness = 0;
            ShortestPathFinder.fillShortestPaths(graph, node, directed, minDistances, (Edge[])null);
            for (int i = 0; i != graph.nodes().size(); i++) {
                closeness += minDistances[i];
                if (abortFlag) {
                    break;
                }
            }
            // E.g. distances 0, 1, 1, 2 sum to 4 and give 0.25. A sum of 0 gives positive infinity
            // instead of dividing by zero.
            values.put2(node, closeness == 0 ? Double.POSITIVE_INFINITY : 1.0 / closeness);
            if (abortFlag) {
                return;
            }
        }
    }

    /**
     * Computes the weighted closeness of every node as the reciprocal of the sum of its weighted distances.
     * If that sum is 0, the closeness is positive infinity.
     *
     * @param graph to compute the closeness metric on
     * @param values receives the computed closeness metrics
     * @param weights the edge weights
     * @param directed whether the edges are treated as directed
     */
    static void weightedCloseness(final Graph graph,
                                  final Cache<Node, Double> values,
                                  final Cache<Edge, Double> weights,
                                  final boolean directed) {
        boolean abortFlag = Intersections.abortFlag;
        final double[] minGeodesics = new double[graph.edges().size()];
        {
            int i = 0;
            for (Edge e : graph.edges()) {
                // Unboxing throws NullPointerException if an edge has no weight. On abort the
                // remaining entries stay 0.
                minGeodesics[i] = weights.get2(e);
                i++;
                if (abortFlag) {
                    break;
                }
            }
        }
        // Square matrix over all nodes. Each row is summed into one node's closeness below.
        final double[][] bellmanFordValues = new double[graph.nodes().size()][graph.nodes().size()];

        ShortestPathFinder.allPairsShortestPaths(graph, directed, minGeodesics, bellmanFordValues);

        Buffer buffer = graph.getBuffer();
        for (int k = 0; k != bellmanFordValues.length; k++) {
            double weightedCloseness = 0;

            for (int i = 0; i != bellmanFordValues.length; i++) {
                weightedCloseness += bellmanFordValues[k][i];
                if (abortFlag) {
                    break;
                }
            }

            values.put2((Node) buffer.current(), weightedCloseness == 0 ? Double.POSITIVE_INFINITY : 1.0 / weightedCloseness);
            buffer.next();

            if (abortFlag) {
                return;
            }
        }
    }

}
