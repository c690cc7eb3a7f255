package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Rank assignment of the graph facade (graph2.GraphUtils): integer ranks for the nodes of an
 * acyclic graph such that every edge (u, v) spans at least its minimum length (rank(v) - rank(u) >=
 * minLength, default 1), with a small weighted sum of edge spans (weight default 1).
 */
public final class RankAssignment {

  private RankAssignment() {
  }

  /**
   * Assigns the ranks and returns their number (the smallest rank is 0). Without startFromRanks the
   * optimal ranks are computed (see optimalRanks). With it, the given ranks (which must satisfy the
   * minimum lengths) are improved: each node in turn moves, within the range its minimum lengths
   * allow, to the rank that gives its edges the least weighted span, until no move helps or the
   * time limit (none when null) runs out. When treeEdges is given, the edges of a spanning
   * forest of tight edges (span equal to the minimum length) are marked, grown from root first.
   */
  public static int assign(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> ranks,
                           @Nullable ValueMap2<Edge, Integer> minLengths, @Nullable ValueMap2<Edge, Integer> weights,
                           @Nullable Duration timeLimit, @Nullable ValueMap2<Edge, Boolean> treeEdges,
                           @Nullable Node root, boolean startFromRanks) {
    int n = graph.nodeCount();
    if (n == 0) {
      return 0;
    }
    long deadline = timeLimit != null ? System.currentTimeMillis() + timeLimit.toMillis() : Long.MAX_VALUE;
    Node[] nodes = graph.getNodeArray();
    int[] rank = new int[n];
    if (startFromRanks) {
      for (Node node : nodes) {
        Integer r = ranks.get2(node);
        rank[node.index()] = r != null ? r : 0;
      }
    } else {
      // the topological order also rejects graphs with a cycle, which have no ranking
      LayoutUtils.topologicalOrder(graph);
      optimalRanks(graph, rank, minLengths, weights);
    }
    boolean improved = true;
    while (improved && System.currentTimeMillis() <= deadline) {
      improved = false;
      for (Node v : nodes) {
        int low = Integer.MIN_VALUE;
        int high = Integer.MAX_VALUE;
        // candidate ranks: the bounds of the allowed range, where the weighted span changes slope
        List<Integer> candidates = new ArrayList<>();
        for (Edge e : v.inEdges()) {
          if (!e.isSelfLoop()) {
            low = Math.max(low, rank[e.source().index()] + length(minLengths, e));
          }
        }
        for (Edge e : v.outEdges()) {
          if (!e.isSelfLoop()) {
            high = Math.min(high, rank[e.target().index()] - length(minLengths, e));
          }
        }
        if (low != Integer.MIN_VALUE) {
          candidates.add(low);
        }
        if (high != Integer.MAX_VALUE) {
          candidates.add(high);
        }
        int own = rank[v.index()];
        long bestCost = spanCost(v, own, rank, weights);
        int best = own;
        for (int c : candidates) {
          if (c < (low == Integer.MIN_VALUE ? c : low) || c > (high == Integer.MAX_VALUE ? c : high)) {
            continue;
          }
          long cost = spanCost(v, c, rank, weights);
          if (cost < bestCost) {
            bestCost = cost;
            best = c;
          }
        }
        if (best != own) {
          rank[v.index()] = best;
          improved = true;
        }
      }
    }
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (Node node : nodes) {
      min = Math.min(min, rank[node.index()]);
      max = Math.max(max, rank[node.index()]);
    }
    for (Node node : nodes) {
      ranks.put2(node, rank[node.index()] - min);
    }
    if (treeEdges != null) {
      markTightForest(graph, nodes, rank, minLengths, treeEdges, root);
    }
    return max - min + 1;
  }

  /**
   * The optimal ranks from the dual problem: the ranking problem (least weighted span subject to
   * the minimum lengths) is the dual of a min-cost flow in which every node supplies its outgoing
   * minus its incoming weight and every edge costs minus its minimum length. The node potentials of
   * the optimal flow, negated, are optimal ranks.
   */
  private static void optimalRanks(Graph graph, int[] rank, ValueMap2<Edge, Integer> minLengths,
                                   ValueMap2<Edge, Integer> weights) {
    Cache<Edge, Integer> costs = ValueMaps.forEdges(Integer.class, 0);
    Cache<Edge, Integer> upper = ValueMaps.forEdges(Integer.class, null);
    Cache<Node, Integer> supply = ValueMaps.forNodes(Integer.class, 0);
    for (Edge e : graph.edges()) {
      if (e.isSelfLoop()) {
        // a loop would be a cycle of negative cost without bound
        upper.put2(e, 0);
        continue;
      }
      costs.put2(e, -length(minLengths, e));
      int w = (int) weight(weights, e);
      supply.put2(e.source(), supply.get2(e.source()) + w);
      supply.put2(e.target(), supply.get2(e.target()) - w);
    }
    Cache<Edge, Integer> flow = ValueMaps.forEdges(Integer.class, 0);
    Cache<Node, Integer> duals = ValueMaps.forNodes(Integer.class, 0);
    NetworkFlows.minCostFlow(graph, costs, null, upper, supply, flow, duals);
    for (Node node : graph.nodes()) {
      rank[node.index()] = -duals.get2(node);
    }
  }

  private static int length(ValueMap2<Edge, Integer> minLengths, Edge e) {
    if (minLengths == null) {
      return 1;
    }
    Integer l = minLengths.get2(e);
    return l != null ? l : 1;
  }

  private static long weight(ValueMap2<Edge, Integer> weights, Edge e) {
    if (weights == null) {
      return 1;
    }
    Integer w = weights.get2(e);
    return w != null ? w : 1;
  }

  /** The weighted span of the edges at v when v has rank r. */
  private static long spanCost(Node v, int r, int[] rank, ValueMap2<Edge, Integer> weights) {
    long cost = 0;
    for (Edge e : v.edges()) {
      if (!e.isSelfLoop()) {
        cost += weight(weights, e) * Math.abs(r - rank[e.opposite(v).index()]);
      }
    }
    return cost;
  }

  private static void markTightForest(Graph graph, Node[] nodes, int[] rank, ValueMap2<Edge, Integer> minLengths,
                                      ValueMap2<Edge, Boolean> treeEdges, Node root) {
    for (Edge e : graph.edges()) {
      treeEdges.put2(e, false);
    }
    boolean[] seen = new boolean[graph.nodeCount()];
    List<Node> starts = new ArrayList<>();
    if (root != null) {
      starts.add(root);
    }
    for (Node node : nodes) {
      starts.add(node);
    }
    for (Node start : starts) {
      if (seen[start.index()]) {
        continue;
      }
      seen[start.index()] = true;
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(start);
      while (!queue.isEmpty()) {
        Node v = queue.poll();
        for (Edge e : v.edges()) {
          Node w = e.opposite(v);
          boolean tight = rank[e.target().index()] - rank[e.source().index()] == length(minLengths, e);
          if (tight && !seen[w.index()]) {
            seen[w.index()] = true;
            treeEdges.put2(e, true);
            queue.add(w);
          }
        }
      }
    }
  }
}
