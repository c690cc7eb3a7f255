package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Network flow algorithms of the graph facade (graph2.GraphUtils) on the directed edges of a
 * graph, with integer capacities and costs.
 */
public final class NetworkFlows {

  /** Capacity that stands for "no upper bound". */
  private static final int UNBOUNDED = Integer.MAX_VALUE / 4;

  private NetworkFlows() {
  }

  /** A residual network: arc 2i is the forward arc of edge i, arc 2i + 1 its reverse. */
  private static final class Residual {
    final int nodeCount;
    final int[] head;
    final int[] next;
    final int[] to;
    final long[] capacity;
    final long[] cost;
    int arcCount;

    Residual(int nodeCount, int maxArcs) {
      this.nodeCount = nodeCount;
      head = new int[nodeCount];
      Arrays.fill(head, -1);
      next = new int[maxArcs];
      to = new int[maxArcs];
      capacity = new long[maxArcs];
      cost = new long[maxArcs];
    }

    /** Adds an arc and its reverse; returns the index of the forward arc. */
    int add(int from, int target, long cap, long c) {
      int a = arcCount;
      link(a, from, target, cap, c);
      link(a + 1, target, from, 0, -c);
      arcCount += 2;
      return a;
    }

    private void link(int a, int from, int target, long cap, long c) {
      to[a] = target;
      capacity[a] = cap;
      cost[a] = c;
      next[a] = head[from];
      head[from] = a;
    }

    /** Breadth-first augmenting paths (Edmonds-Karp); returns the flow value. */
    long maxFlow(int s, int t) {
      long total = 0;
      int[] via = new int[nodeCount];
      while (true) {
        Arrays.fill(via, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(s);
        via[s] = -2;
        while (!queue.isEmpty() && via[t] == -1) {
          int v = queue.poll();
          for (int a = head[v]; a >= 0; a = next[a]) {
            if (capacity[a] > 0 && via[to[a]] == -1) {
              via[to[a]] = a;
              queue.add(to[a]);
            }
          }
        }
        if (via[t] == -1) {
          return total;
        }
        long bottleneck = Long.MAX_VALUE;
        for (int v = t; v != s; v = to[via[v] ^ 1]) {
          bottleneck = Math.min(bottleneck, capacity[via[v]]);
        }
        for (int v = t; v != s; v = to[via[v] ^ 1]) {
          capacity[via[v]] -= bottleneck;
          capacity[via[v] ^ 1] += bottleneck;
        }
        total += bottleneck;
      }
    }

    /** The nodes reachable from s over arcs with capacity left. */
    boolean[] reachable(int s) {
      boolean[] seen = new boolean[nodeCount];
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      seen[s] = true;
      queue.add(s);
      while (!queue.isEmpty()) {
        int v = queue.poll();
        for (int a = head[v]; a >= 0; a = next[a]) {
          if (capacity[a] > 0 && !seen[to[a]]) {
            seen[to[a]] = true;
            queue.add(to[a]);
          }
        }
      }
      return seen;
    }

    /**
     * Shortest distances over the arcs with capacity left between the first n nodes, every one of
     * them starting at 0 (Bellman-Ford rounds).
     */
    long[] potentials(int n) {
      long[] dist = new long[n];
      for (int round = 0; round < n; round++) {
        boolean changed = false;
        for (int v = 0; v < n; v++) {
          for (int a = head[v]; a >= 0; a = next[a]) {
            if (capacity[a] > 0 && to[a] < n && dist[v] + cost[a] < dist[to[a]]) {
              dist[to[a]] = dist[v] + cost[a];
              changed = true;
            }
          }
        }
        if (!changed) {
          break;
        }
      }
      return dist;
    }

    /** Shortest distances from s over arcs with capacity left (Bellman-Ford with a queue). */
    long[] distances(int s, int[] via) {
      long[] dist = new long[nodeCount];
      Arrays.fill(dist, Long.MAX_VALUE);
      Arrays.fill(via, -1);
      boolean[] queued = new boolean[nodeCount];
      int[] rounds = new int[nodeCount];
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      dist[s] = 0;
      queue.add(s);
      queued[s] = true;
      while (!queue.isEmpty()) {
        int v = queue.poll();
        queued[v] = false;
        if (++rounds[v] > nodeCount) {
          // a negative cycle: stop relaxing
          break;
        }
        for (int a = head[v]; a >= 0; a = next[a]) {
          if (capacity[a] > 0 && dist[v] + cost[a] < dist[to[a]]) {
            dist[to[a]] = dist[v] + cost[a];
            via[to[a]] = a;
            if (!queued[to[a]]) {
              queued[to[a]] = true;
              queue.add(to[a]);
            }
          }
        }
      }
      return dist;
    }
  }

  private static int value(@Nullable ValueMap2<Edge, Integer> map, Edge e, int missing) {
    if (map == null) {
      return missing;
    }
    Integer v = map.get2(e);
    return v != null ? v : missing;
  }

  /**
   * The maximum flow from source to sink under the capacities; the flow of every edge is stored.
   * Returns the flow value.
   */
  public static int maxFlow(@Nonnull Graph graph, @Nonnull Node source, @Nonnull Node sink,
                            @Nonnull ValueMap2<Edge, Integer> capacities, @Nonnull ValueMap2<Edge, Integer> flow) {
    return maxFlowMinCut(graph, source, sink, capacities, flow, null);
  }

  /**
   * The maximum flow as in {@link #maxFlow}; in addition, the nodes on the source side of a
   * minimum cut (those still reachable from the source in the residual network) are marked true.
   */
  public static int maxFlowMinCut(@Nonnull Graph graph, @Nonnull Node source, @Nonnull Node sink,
                                  @Nonnull ValueMap2<Edge, Integer> capacities,
                                  @Nonnull ValueMap2<Edge, Integer> flow,
                                  @Nullable ValueMap2<Node, Boolean> sourceSide) {
    Edge[] edges = graph.getEdgeArray();
    Residual r = new Residual(graph.nodeCount(), 2 * edges.length);
    int[] arcOf = new int[edges.length];
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      arcOf[i] = r.add(e.source().index(), e.target().index(), Math.max(0, value(capacities, e, 0)), 0);
    }
    long total = source == sink ? 0 : r.maxFlow(source.index(), sink.index());
    for (int i = 0; i < edges.length; i++) {
      flow.put2(edges[i], (int) r.capacity[arcOf[i] + 1]);
    }
    if (sourceSide != null) {
      boolean[] side = r.reachable(source.index());
      for (Node node : graph.nodes()) {
        sourceSide.put2(node, side[node.index()]);
      }
    }
    return (int) total;
  }

  /**
   * A minimum cost flow: every edge carries between its lower and upper bound (no upper bound
   * when missing), every node sends out its supply (positive) or takes in its demand (negative),
   * and the total cost is least. Found by successive shortest paths from a super source to a super
   * sink. The flow of every edge and, when given, the node potentials (duals: the shortest
   * distances in the final residual network) are stored. Returns the total cost.
   */
  public static int minCostFlow(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Integer> costs,
                                @Nullable ValueMap2<Edge, Integer> lowerBounds,
                                @Nullable ValueMap2<Edge, Integer> upperBounds,
                                @Nullable ValueMap2<Node, Integer> supply,
                                @Nonnull ValueMap2<Edge, Integer> flow,
                                @Nullable ValueMap2<Node, Integer> duals) {
    Edge[] edges = graph.getEdgeArray();
    int n = graph.nodeCount();
    int s = n;
    int t = n + 1;
    Residual r = new Residual(n + 2, 2 * (edges.length + n));
    long[] balance = new long[n];
    for (Node node : graph.nodes()) {
      Integer b = supply != null ? supply.get2(node) : null;
      balance[node.index()] = b != null ? b : 0;
    }
    int[] arcOf = new int[edges.length];
    int[] lower = new int[edges.length];
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      lower[i] = value(lowerBounds, e, 0);
      int upper = value(upperBounds, e, UNBOUNDED);
      balance[e.source().index()] -= lower[i];
      balance[e.target().index()] += lower[i];
      arcOf[i] = r.add(e.source().index(), e.target().index(), Math.max(0, upper - lower[i]), value(costs, e, 0));
    }
    for (int v = 0; v < n; v++) {
      if (balance[v] > 0) {
        r.add(s, v, balance[v], 0);
      } else if (balance[v] < 0) {
        r.add(v, t, -balance[v], 0);
      }
    }
    int[] via = new int[n + 2];
    while (true) {
      long[] dist = r.distances(s, via);
      if (dist[t] == Long.MAX_VALUE) {
        break;
      }
      long bottleneck = Long.MAX_VALUE;
      for (int v = t; v != s; v = r.to[via[v] ^ 1]) {
        bottleneck = Math.min(bottleneck, r.capacity[via[v]]);
      }
      for (int v = t; v != s; v = r.to[via[v] ^ 1]) {
        r.capacity[via[v]] -= bottleneck;
        r.capacity[via[v] ^ 1] += bottleneck;
      }
    }
    long total = 0;
    for (int i = 0; i < edges.length; i++) {
      int f = lower[i] + (int) r.capacity[arcOf[i] + 1];
      flow.put2(edges[i], f);
      total += (long) f * value(costs, edges[i], 0);
    }
    if (duals != null) {
      // potentials: shortest distances in the residual network of the graph's own arcs, from a
      // search that starts at every node at once
      long[] dist = r.potentials(n);
      for (Node node : graph.nodes()) {
        long d = dist[node.index()];
        duals.put2(node, (int) d);
      }
    }
    return (int) total;
  }
}
