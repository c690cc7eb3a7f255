package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;

final class Closeness2 {
  private Closeness2() {
  }

  /**
   * Stores for each node the reciprocal of its largest shortest-path distance, using the given edge weights.
   * @param g the graph in question
   * @param result the map to put the results in
   * @param weight the transition costs accessor
   */
  static void weightedCloseness(Graph g, Cache<Node, Double> result, Cache<Edge, Double> weight,
          boolean isDirected) {
    // abort is read once on entry, so a later change of Intersections.abortFlag is not seen by
    // this call.
    boolean abort = Intersections.abortFlag;
    {
      // w[i] holds the weight of the i-th edge in g.edges() iteration order.
      final double[] w = new double[g.edges().size()];
      int i = 0;
      for (Edge edge : g.edges()) {
        w[i++] = weight.get2(edge);
        if (abort) {
          break;
        }
      }

      final int n = g.nodes().size();

      double[][] dist = new double[n][n];

      ShortestPathFinder.allPairsShortestPaths(g, isDirected, w, dist);

      Buffer<Node> number = g.nodeBuffer();

      for (int i1 = 0; i1 != n; ++i1) {
        // Starting at 0, a row with no positive distance leaves maxT at 0 and stores 1.0 / 0,
        // which is Infinity.
        double maxT = 0;
        for (int j = 0; j != n; ++j) {
          double v = dist[i1][j];
          if (abort) {
            break;
          }
          if (v > maxT) {
            maxT = dist[i1][j];
          }
        }
        result.put2(number.current(), (1.0 / maxT));
        number.next();
        if (abort) {
          break;
        }
      }
    }
  }

  /**
   * Stores for each node the reciprocal of its largest shortest-path distance.
   */
  static void closeness(Graph g, Cache<Node, Double> result, boolean isDirected) {
    boolean abort = Intersections.abortFlag;
    {
      final double[] d = new double[g.nodes().size()];
      for (Node node : g.nodes()) {
        // As in the weighted version, a node with no positive entry in d gets 1.0 / 0, which is
        // Infinity.
        double maxT = 0;
        ShortestPathFinder.fillShortestPaths(g, node, isDirected, d, null);
        for (int i = 0; i != g.nodes().size(); ++i) {
          double v = d[i];
          if (abort) {
            break;
          }
          if (v > maxT) {
            maxT = d[i];
          }
        }
        result.put2(node, (1.0 / maxT));
        if (abort) {
          break;
        }
      }
    }
  }
}
