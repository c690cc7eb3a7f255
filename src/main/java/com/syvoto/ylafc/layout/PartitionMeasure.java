/*
 * Scores how well a split of graph nodes into numbered clusters fits a set of edges, reading each
 * node's cluster index from a map. The factory methods return scorers for different criteria: the
 * count of edges crossing clusters, the count or share of edges inside clusters, a modularity sum,
 * a pairwise agreement fraction, and a weighted sum of the last three. Two static helpers give
 * per-cluster node counts and per-cluster edge tallies, which some scorers build on. Every loop
 * can stop early when Intersections.abortFlag was set at the start of the call.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Objects;

/**
 * Defines the measurement of a partition.
 */
abstract class PartitionMeasure {
  /**
   * Cluster indices are used as array positions in the helpers, so each one must lie in
   * 0..clusters-1.
   */
  abstract double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIds, int clusters);

  static PartitionMeasure standard() {
    // The weights 0.2, 0.4 and 0.4 add up to 1, so the result is a weighted mean of the average,
    // pairwise and modularity scores.
    return new WeightedMeasure(0.2, 0.4, 0.4);
  }

  static PartitionMeasure weighted(double weightAverage, double weightPairwise, double weightModularity) {
    return new WeightedMeasure(weightAverage, weightPairwise, weightModularity);
  }

  static PartitionMeasure average() {
    return new AverageMeasure();
  }

  static PartitionMeasure modularity() {
    return new ModularityMeasure();
  }

  static PartitionMeasure crossCluster() {
    return new CrossClusterMeasure();
  }

  static PartitionMeasure sameCluster() {
    return new SameClusterMeasure();
  }

  static PartitionMeasure pairwise() {
    return new PairwiseMeasure();
  }

  /**
   * Counts every node of the graph, not only the edge endpoints, so each node needs an index in
   * range.
   */
  static int[] clusterSizes(Graph graph, ValueMap2<Node, Integer> clusterIndices, int clusters) {
    final boolean abort = Intersections.abortFlag;
    int[] sizes = new int[clusters];
    for (Node node : graph.nodes()) {
      if (abort) break;
      ++sizes[clusterIndices.get2(node)];
    }
    return sizes;
  }

  static double[][] pairCounts(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
    final boolean abort = Intersections.abortFlag;
    // Row 0 holds the edges with both ends in the cluster. Row 1 holds the edge ends in the
    // cluster whose other end lies elsewhere, so a crossing edge adds one to each of its two
    // clusters.
    double[][] counts = new double[2][clusters];
    for (int i = 0; i < edges.length; ++i) {
      Edge e = edges[i];
      // Objects.equals compares the boxed Integers by value, whereas == could compare references
      // for indices outside the small-integer cache.
      if (Objects.equals(clusterIndices.get2(e.source()), clusterIndices.get2(e.target()))) {
        ++counts[0][clusterIndices.get2(e.source())];
        if (abort) {
          ++counts[1][clusterIndices.get2(e.source())];
          ++counts[1][clusterIndices.get2(e.target())];
        }
      } else {
        ++counts[1][clusterIndices.get2(e.source())];
        ++counts[1][clusterIndices.get2(e.target())];
      }
      if (abort) break;
    }
    return counts;
  }

  private static class WeightedMeasure extends PartitionMeasure {
    private final double weightAverage;
    private final double weightPairwise;
    private final double weightModularity;
    private final AverageMeasure averageMeasure;
    private final PairwiseMeasure pairwiseMeasure;
    private final ModularityMeasure modularityMeasure;

    WeightedMeasure(double weightAverage, double weightPairwise, double weightModularity) {
      this.weightAverage = weightAverage;
      this.weightPairwise = weightPairwise;
      this.weightModularity = weightModularity;
      averageMeasure = new AverageMeasure();
      pairwiseMeasure = new PairwiseMeasure();
      modularityMeasure = new ModularityMeasure();
    }

    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      // Each part makes its own pass over the edges, so the array is scanned several times.
      return weightAverage * averageMeasure.measure(edges, clusterIndices, clusters)
              + weightPairwise * pairwiseMeasure.measure(edges, clusterIndices, clusters)
              + weightModularity * modularityMeasure.measure(edges, clusterIndices, clusters);
    }
  }

  /**
   * Measures using the ratio of same / total
   */
  private static class AverageMeasure extends PartitionMeasure {
    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      // An empty edge array gives 0 rather than a division by zero.
      if (edges.length == 0) return 0;
      return sameCluster().measure(edges, clusterIndices, clusters)/(double)edges.length;
    }
  }

  /**
   * Measures using the modularity metric.
   */
  private static class ModularityMeasure extends PartitionMeasure {
    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      final boolean abort = Intersections.abortFlag;
      if (edges.length == 0) return -0.5;
      double value = 0;
      // Here 2*counts[0][i]+counts[1][i] is the number of edge ends in cluster i, so the
      // subtracted term is the square of that count divided by twice the edge count.
      double[][] counts = pairCounts(edges, clusterIndices, clusters);
      //noinspection ForLoopReplaceableByForEach
      for (int i = 0; i < clusters; ++i) {
        // With 4 edges, counts[0][i] = 2 and counts[1][i] = 2, this adds 2/4 - 36/64 = -0.0625.
        value += counts[0][i] / (double) edges.length -
                ((2 * counts[0][i] + counts[1][i]) * (2 * counts[0][i] + counts[1][i])) / (4.0 * edges.length * edges.length);
        // The check comes after the addition, so the current cluster's term is still included.
        if (abort) break;
      }
      return value;
    }
  }

  private static class CrossClusterMeasure extends PartitionMeasure {
    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      final boolean abort = Intersections.abortFlag;
      int value = 0;
      for (int i = 0; i < edges.length; ++i) {
        Edge e = edges[i];
        boolean same = Objects.equals(clusterIndices.get2(e.source()), clusterIndices.get2(e.target()));
        if (abort) return same ? 0 : 1;
        value += same ? 0 : 1;
      }
      return value;
    }
  }

  /**
   * Measures using simply the number of edges that are within the same cluster
   */
  private static class SameClusterMeasure extends PartitionMeasure {
    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      final boolean abort = Intersections.abortFlag;
      int value = 0;
      for (int i = 0; i < edges.length; ++i) {
        Edge e = edges[i];
        // A self-loop counts as an edge inside its cluster.
        value += Objects.equals(clusterIndices.get2(e.source()), clusterIndices.get2(e.target())) ? 1 : 0;
        if (abort) break;
      }
      return value;
    }
  }

  /**
   * Measures the fraction of node pairs that
   *  a) are in opposite clusters and not connected or
   *  b) are in the same cluster and connected
   */
  private static class PairwiseMeasure extends PartitionMeasure {
    @Override
    double measure(Edge[] edges, ValueMap2<Node, Integer> clusterIndices, int clusters) {
      final boolean abort = Intersections.abortFlag;
      if (edges.length == 0) return 0;
      // The node count and cluster sizes come from the graph that owns the first edge's source.
      Graph g = edges[0].source().getGraph();
      double same = sameCluster().measure(edges, clusterIndices, clusters);
      int[] sizes = clusterSizes(g, clusterIndices, clusters);
      int notA = 0;
      //noinspection ForLoopReplaceableByForEach
      for (int i = 0; i < sizes.length; ++i) {
        // sizes[i]*(sizes[i]-1) is twice the number of node pairs inside cluster i; a size of 3
        // gives 6.
        if (sizes[i] > 0) notA += sizes[i]*(sizes[i] - 1);
        if (abort) break;
      }
      // 2/(n(n-1)) is one over the number of node pairs. For example, with n=4, 5 edges, 3 of them
      // inside, and sizes 2 and 2: notA=4, (1-6/5)*5=-1, plus 2 gives 1, and 1-1/6 is about 0.833.
      return 1 - (2.0 / (g.nodes().size() * (g.nodes().size() - 1))) * ((1 - 2.0 * same / edges.length) * edges.length + 0.5 * notA);
    }
  }
}
