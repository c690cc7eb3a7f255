/*
 * Splits the nodes of a graph into numbered clusters in four ways: by cutting high-betweenness
 * edges (Girvan-Newman), by biconnected components, by agglomerative merging of a distance matrix,
 * and by k-means on node positions. It can also score a partition by its modularity. That score
 * picks the best Girvan-Newman partition and drives the optional local refinement. Every public
 * method that fills clusterIds ends in writeIds, which renumbers the raw ids densely from 0 and
 * returns the count. Arrays are indexed by node.index(), so node indices must lie below
 * nodeCount().
 */
package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.Dendrogram;
import com.syvoto.ylafc.graph2.DistanceMetric;
import com.syvoto.ylafc.graph2.LinkageType;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.Centrality;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Clustering algorithms of the graph facade (graph2.GraphUtils). Cluster ids run from 0; each
 * method returns the number of clusters.
 */
public final class Clustering {

  private Clustering() {
  }

  /**
   * Girvan-Newman clustering: the edge with the highest betweenness is removed again and again; of
   * the partitions into connected components seen on the way with between minClusterCount and
   * maxClusterCount clusters, the one with the best modularity (on the whole graph) is kept.
   */
  public static int edgeBetweennessClustering(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
                                              boolean directed, int minClusterCount, int maxClusterCount,
                                              @Nullable ValueMap2<Edge, Double> edgeCosts) {
    // A perRound of 1 recomputes the betweenness after every single removed edge.
    return girvanNewman(graph, clusterIds, directed, minClusterCount, maxClusterCount, edgeCosts, 1);
  }

  /**
   * Girvan-Newman clustering as above (undirected, unit costs). With a qualityTimeRatio of 1 the
   * betweenness is computed again after each removed edge; lower ratios remove more edges per
   * computation (faster, coarser). With refine set, single nodes are afterwards moved to a
   * neighbouring cluster while that raises the modularity.
   */
  public static int edgeBetweennessClustering(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
                                              double qualityTimeRatio, int minClusterCount, int maxClusterCount,
                                              boolean refine) {
    double ratio = Math.max(0, Math.min(1, qualityTimeRatio));
    // The ratio is clamped to [0, 1]. With 100 edges and a ratio of 0.5, (1 - 0.5) * 10 = 5 edges
    // are removed per betweenness run. A ratio of 1 rounds to 0, which the max lifts to 1.
    int perRound = Math.max(1, (int) Math.round((1 - ratio) * Math.sqrt(graph.edgeCount())));
    int count = girvanNewman(graph, clusterIds, false, minClusterCount, maxClusterCount, null, perRound);
    if (refine) {
      // Refinement uses unit weights. Its renumbered count replaces the Girvan-Newman count.
      count = refine(graph, clusterIds, null);
    }
    return count;
  }

  private static int girvanNewman(Graph graph, ValueMap2<Node, Integer> clusterIds, boolean directed,
                                  int minClusterCount, int maxClusterCount, ValueMap2<Edge, Double> edgeCosts,
                                  int perRound) {
    Node[] nodes = graph.getNodeArray();
    int[] best = null;
    double bestQuality = Double.NEGATIVE_INFINITY;
    // fallback is the partition used when no pass lands inside [minClusterCount, maxClusterCount].
    int[] fallback = null;
    // Removed edges are only hidden, and the finally block unhides them all, so the caller's graph
    // is whole again even if a step throws.
    GraphEditor hider = new GraphEditor(graph);
    List<Edge> removed = new ArrayList<>();
    int[] ids = new int[graph.nodeCount()];
    try {
      while (true) {
        Cache<Node, Integer> components = ValueMaps.forNodes(Integer.class, 0);
        // Components are computed on the graph with the removed edges hidden. count is the length
        // of the array returned.
        int count = BiconnectedComponents.nodeComponents(graph, components).length;
        for (Node node : nodes) {
          ids[node.index()] = components.get2(node);
        }
        // fallback is set on the first pass, and replaced on every pass whose count is still at
        // most max(1, minClusterCount).
        if (fallback == null || count <= Math.max(1, minClusterCount)) {
          fallback = ids.clone();
        }
        if (count >= minClusterCount && count <= maxClusterCount) {
          // Modularity is measured on the whole graph, so the hidden edges are shown for the score
          // and then hidden again. The strict comparison keeps the earliest partition on ties.
          hider.unhideAll();
          double quality = modularity(graph, ids, null);
          if (quality > bestQuality) {
            bestQuality = quality;
            best = ids.clone();
          }
          // hide again the edges removed so far
          for (Edge e : removed) {
            hider.hide(e);
          }
        }
        // If the very first pass already has more than maxClusterCount components, the loop ends
        // at once and the initial components are returned through fallback.
        if (count > maxClusterCount || graph.edgeCount() == 0) {
          break;
        }
        Cache<Edge, Double> betweenness = ValueMaps.forEdges(Double.class, 0.0);
        // One betweenness run serves all perRound removals, so later removals in a round use
        // values from before the earlier ones.
        Centrality.edgeBetweenness(graph, betweenness, directed, edgeCosts);
        for (int round = 0; round < perRound && graph.edgeCount() > 0; round++) {
          Edge top = null;
          for (Edge e : graph.getEdges()) {
            // Strict comparison picks the first edge in edge order among equal maxima.
            if (top == null || betweenness.get2(e) > betweenness.get2(top)) {
              top = e;
            }
          }
          removed.add(top);
          hider.hide(top);
        }
      }
    } finally {
      hider.unhideAll();
    }
    int[] result = best != null ? best : fallback;
    return writeIds(nodes, result, clusterIds);
  }

  /** Renumbers the ids of the nodes to 0.. in first-seen order, stores them and returns their count. */
  private static int writeIds(Node[] nodes, int[] ids, ValueMap2<Node, Integer> clusterIds) {
    // Ids are renumbered in node-array order: raw ids [5, 2, 5] become [0, 1, 0] with a count of
    // 2.
    java.util.Map<Integer, Integer> renumber = new java.util.HashMap<>();
    for (Node node : nodes) {
      int id = ids[node.index()];
      Integer n = renumber.get(id);
      if (n == null) {
        n = renumber.size();
        renumber.put(id, n);
      }
      clusterIds.put2(node, n);
    }
    return renumber.size();
  }

  /** Moves single nodes to a neighbouring cluster while the modularity rises; returns the cluster count. */
  private static int refine(Graph graph, ValueMap2<Node, Integer> clusterIds, ValueMap2<Edge, Double> weights) {
    Node[] nodes = graph.getNodeArray();
    int[] ids = new int[graph.nodeCount()];
    for (Node node : nodes) {
      // Every node must already have an id, because unboxing a null entry throws.
      ids[node.index()] = clusterIds.get2(node);
    }
    double quality = modularity(graph, ids, weights);
    boolean improved = true;
    int rounds = 0;
    // At most 100 full passes are made, even if moves keep improving.
    while (improved && rounds++ < 100) {
      improved = false;
      for (Node node : nodes) {
        int own = ids[node.index()];
        for (Edge e : node.edges()) {
          int other = ids[e.opposite(node).index()];
          if (other == own) {
            continue;
          }
          ids[node.index()] = other;
          double q = modularity(graph, ids, weights);
          // A move is kept only if it raises the modularity by more than 1e-12, so rounding noise
          // cannot make nodes swap back and forth.
          if (q > quality + 1e-12) {
            quality = q;
            // own follows the accepted move, so later neighbours are compared with the new cluster
            // and a rejected trial restores it.
            own = other;
            improved = true;
          } else {
            ids[node.index()] = own;
          }
        }
      }
    }
    return writeIds(nodes, ids, clusterIds);
  }

  /**
   * Every node gets the id of a biconnected component it belongs to (a cut node the first one met);
   * nodes without edges form clusters of their own.
   */
  public static int biconnectedComponentClustering(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds) {
    NodeList<Edge>[] components = BiconnectedComponents.splitEdgesByComponent(graph, null, null);
    Node[] nodes = graph.getNodeArray();
    int[] ids = new int[graph.nodeCount()];
    // -1 marks a node no component has claimed. A cut node keeps the first component in array
    // order.
    java.util.Arrays.fill(ids, -1);
    for (int c = 0; c < components.length; c++) {
      for (Edge e : components[c]) {
        if (ids[e.source().index()] < 0) {
          ids[e.source().index()] = c;
        }
        if (ids[e.target().index()] < 0) {
          ids[e.target().index()] = c;
        }
      }
    }
    // Nodes without edges get ids after all component ids, so each one forms its own cluster.
    int next = components.length;
    for (Node node : nodes) {
      if (ids[node.index()] < 0) {
        ids[node.index()] = next++;
      }
    }
    return writeIds(nodes, ids, clusterIds);
  }

  /** The modularity of the clustering (edges taken as undirected; without weights every edge weighs 1). */
  public static double modularity(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
                                  @Nullable ValueMap2<Edge, Double> edgeWeights) {
    int[] ids = new int[graph.nodeCount()];
    for (Node node : graph.nodes()) {
      Integer id = clusterIds.get2(node);
      // Nodes without an id all get -1, so modularity treats them as one shared cluster.
      ids[node.index()] = id != null ? id : -1;
    }
    return modularity(graph, ids, edgeWeights);
  }

  /** Q = sum over clusters of (inner weight / m - (degree sum / 2m)^2). */
  private static double modularity(Graph graph, int[] ids, ValueMap2<Edge, Double> weights) {
    // Per cluster, slot 0 holds the weight of edges inside it and slot 1 its degree sum. Each edge
    // adds w to both endpoint clusters. For example, two clusters that each hold one unit edge (m
    // = 2) give 2 * (1/2 - (2/4)^2) = 0.5.
    java.util.Map<Integer, double[]> sums = new java.util.HashMap<>();
    double m = 0;
    for (Edge e : graph.edges()) {
      double w = weight(weights, e);
      m += w;
      int a = ids[e.source().index()];
      int b = ids[e.target().index()];
      sums.computeIfAbsent(a, k -> new double[2])[1] += w;
      sums.computeIfAbsent(b, k -> new double[2])[1] += w;
      if (a == b) {
        sums.get(a)[0] += w;
      }
    }
    // With no edges, or weights summing to zero, the score is 0 rather than a division by zero.
    if (m == 0) {
      return 0;
    }
    double q = 0;
    for (double[] s : sums.values()) {
      q += s[0] / m - (s[1] / (2 * m)) * (s[1] / (2 * m));
    }
    return q;
  }

  private static double weight(ValueMap2<Edge, Double> weights, Edge e) {
    if (weights == null) {
      return 1.0;
    }
    Double w = weights.get2(e);
    // A missing entry weighs 1, the same as a missing map.
    return w != null ? w : 1.0;
  }

  /** Agglomerative clustering of all nodes into one dendrogram; null for an empty graph. */
  @Nullable
  public static Dendrogram hierarchicalClustering(@Nonnull Graph graph,
                                                  @Nonnull BiFunction<Node, Node, Double> distances,
                                                  @Nonnull LinkageType linkageType) {
    Agglomeration a = new Agglomeration(graph, distances, linkageType);
    while (a.count > 1) {
      a.mergeClosest();
    }
    // On an empty graph count is 0, the loop never runs, and null is returned.
    return a.count == 1 ? new Dendrogram(a.firstCluster()) : null;
  }

  /** Agglomerative clustering that merges clusters while their dissimilarity is at most cutOff. */
  public static int hierarchicalClustering(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
                                           @Nonnull BiFunction<Node, Node, Double> distances,
                                           @Nonnull LinkageType linkageType, double cutOff) {
    Agglomeration a = new Agglomeration(graph, distances, linkageType);
    // Merging stops at the first closest pair farther apart than cutOff. The count > 1 check comes
    // first, so closestPair is never asked for a pair when fewer than two clusters are left.
    while (a.count > 1 && a.closestDistance() <= cutOff) {
      a.mergeClosest();
    }
    return a.writeIds(clusterIds);
  }

  /** Agglomerative clustering that merges clusters until clusterCount are left. */
  public static int hierarchicalClustering(@Nonnull Graph graph, int clusterCount,
                                           @Nonnull ValueMap2<Node, Integer> clusterIds,
                                           @Nonnull BiFunction<Node, Node, Double> distances,
                                           @Nonnull LinkageType linkageType) {
    Agglomeration a = new Agglomeration(graph, distances, linkageType);
    // A clusterCount of 0 or less is treated as 1. A count at or above the node count merges
    // nothing.
    while (a.count > Math.max(1, clusterCount)) {
      a.mergeClosest();
    }
    return a.writeIds(clusterIds);
  }

  /** The state of an agglomerative clustering: the live clusters and their pairwise dissimilarities. */
  private static final class Agglomeration {
    private final Node[] nodes;
    private final LinkageType linkage;
    /**
     * d is symmetric, and row i stands for the live cluster in slot i. Its entries are rewritten
     * after each merge.
     */
    private final double[][] d;
    private final Dendrogram.Cluster[] clusters;
    /**
     * owner[k] is the slot of the live cluster that currently holds nodes[k].
     */
    private final int[] owner;
    private int count;

    Agglomeration(Graph graph, BiFunction<Node, Node, Double> distances, LinkageType linkage) {
      this.nodes = graph.getNodeArray();
      this.linkage = linkage;
      int n = nodes.length;
      d = new double[n][n];
      clusters = new Dendrogram.Cluster[n];
      owner = new int[n];
      for (int i = 0; i < n; i++) {
        clusters[i] = new Dendrogram.Cluster(nodes[i]);
        owner[i] = i;
        for (int j = i + 1; j < n; j++) {
          Double v = distances.apply(nodes[i], nodes[j]);
          // A null distance makes the pair infinitely far apart.
          d[i][j] = d[j][i] = v != null ? v : Double.POSITIVE_INFINITY;
        }
      }
      count = n;
    }

    private int[] closestPair() {
      int bi = -1;
      int bj = -1;
      for (int i = 0; i < clusters.length; i++) {
        if (clusters[i] == null) {
          continue;
        }
        for (int j = i + 1; j < clusters.length; j++) {
          // Only live slots in the upper triangle are scanned, and the first pair found wins ties.
          // If every distance is infinite, the first live pair is still chosen.
          if (clusters[j] != null && (bi < 0 || d[i][j] < d[bi][bj])) {
            bi = i;
            bj = j;
          }
        }
      }
      return new int[]{bi, bj};
    }

    double closestDistance() {
      int[] p = closestPair();
      return d[p[0]][p[1]];
    }

    void mergeClosest() {
      int[] p = closestPair();
      int i = p[0];
      int j = p[1];
      // Sizes are read before clusters[i] is replaced by the merged cluster, because the average
      // rule needs the old sizes.
      int si = clusters[i].getSize();
      int sj = clusters[j].getSize();
      // The merged cluster takes the lower slot i, and slot j is freed.
      clusters[i] = new Dendrogram.Cluster(clusters[i], clusters[j], d[i][j]);
      clusters[j] = null;
      for (int k = 0; k < clusters.length; k++) {
        if (clusters[k] == null || k == i) {
          continue;
        }
        double v;
        switch (linkage) {
          case SINGLE:
            v = Math.min(d[i][k], d[j][k]);
            break;
          case COMPLETE:
            v = Math.max(d[i][k], d[j][k]);
            break;
          default:
            // The default rule is a size-weighted average: with si = 2, sj = 1, d[i][k] = 4 and
            // d[j][k] = 1, the new distance is (8 + 1) / 3 = 3.
            v = (si * d[i][k] + sj * d[j][k]) / (si + sj);
            break;
        }
        d[i][k] = d[k][i] = v;
      }
      for (int k = 0; k < owner.length; k++) {
        // Nodes of the freed slot j now belong to slot i.
        if (owner[k] == j) {
          owner[k] = i;
        }
      }
      count--;
    }

    Dendrogram.Cluster firstCluster() {
      for (Dendrogram.Cluster c : clusters) {
        if (c != null) {
          return c;
        }
      }
      return null;
    }

    int writeIds(ValueMap2<Node, Integer> clusterIds) {
      // The array is sized by the largest node index, because Clustering.writeIds reads it by
      // node.index(). An empty graph gets an empty array.
      int[] ids = new int[nodes.length == 0 ? 0 : maxIndex() + 1];
      for (int k = 0; k < nodes.length; k++) {
        ids[nodes[k].index()] = owner[k];
      }
      return Clustering.writeIds(nodes, ids, clusterIds);
    }

    private int maxIndex() {
      int max = 0;
      for (Node node : nodes) {
        max = Math.max(max, node.index());
      }
      return max;
    }
  }

  /**
   * k-means on the node positions: every node joins its nearest centroid under the metric, and
   * each centroid moves to the mean of its nodes, until nothing changes or maxIterations rounds
   * ran. Given centroids (at least clusterCount) are the start and receive the result; otherwise
   * the start is clusterCount nodes spread evenly over the node order.
   */
  public static int kMeansClustering(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
                                     @Nonnull ValueMap2<Node, Point> positions, @Nonnull DistanceMetric metric,
                                     int clusterCount, int maxIterations, @Nullable Point[] centroids) {
    Node[] nodes = graph.getNodeArray();
    // k is clamped to the range 1..node count. The empty graph then returns 0 without touching
    // clusterIds or centroids.
    int k = Math.max(1, Math.min(clusterCount, nodes.length));
    if (nodes.length == 0) {
      return 0;
    }
    Point[] c = new Point[k];
    for (int i = 0; i < k; i++) {
      c[i] = centroids != null && i < centroids.length && centroids[i] != null
          ? centroids[i]
          : positions.get2(nodes[(int) ((long) i * nodes.length / k)]);
    }
    int[] ids = new int[graph.nodeCount()];
    java.util.Arrays.fill(ids, -1);
    // At least one round runs, even when maxIterations is 0 or negative.
    for (int round = 0; round < Math.max(1, maxIterations); round++) {
      boolean changed = false;
      for (Node node : nodes) {
        Point p = positions.get2(node);
        int bestId = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < k; i++) {
          double dist = distance(metric, p, c[i]);
          // Strict comparison gives a tie to the lowest centroid index.
          if (dist < bestDist) {
            bestDist = dist;
            bestId = i;
          }
        }
        // ids start at -1, so the first round always counts as a change.
        if (ids[node.index()] != bestId) {
          ids[node.index()] = bestId;
          changed = true;
        }
      }
      double[] sx = new double[k];
      double[] sy = new double[k];
      int[] n = new int[k];
      for (Node node : nodes) {
        Point p = positions.get2(node);
        int id = ids[node.index()];
        sx[id] += p.x;
        sy[id] += p.y;
        n[id]++;
      }
      for (int i = 0; i < k; i++) {
        // A centroid with no nodes keeps its previous position.
        if (n[i] > 0) {
          c[i] = new Point(sx[i] / n[i], sy[i] / n[i]);
        }
      }
      // Centroids are recomputed before this check, so the final centroids are the means of the
      // final clusters.
      if (!changed) {
        break;
      }
    }
    if (centroids != null) {
      // Only the first min(k, centroids.length) entries are overwritten.
      for (int i = 0; i < Math.min(k, centroids.length); i++) {
        centroids[i] = c[i];
      }
    }
    return writeIds(nodes, ids, clusterIds);
  }

  private static double distance(DistanceMetric metric, Point a, Point b) {
    // For dx = 3 and dy = 4, MANHATTAN gives 7, CHEBYCHEV gives 4, and any other metric gives the
    // Euclidean 5.
    double dx = Math.abs(a.x - b.x);
    double dy = Math.abs(a.y - b.y);
    switch (metric) {
      case MANHATTAN:
        return dx + dy;
      case CHEBYCHEV:
        return Math.max(dx, dy);
      default:
        return Math.sqrt(dx * dx + dy * dy);
    }
  }
}
