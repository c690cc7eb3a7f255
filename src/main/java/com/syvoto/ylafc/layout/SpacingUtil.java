package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Minimum cost flow with lower and upper edge bounds and node supplies (positive: the node
 * produces flow, negative: it consumes it), by successive shortest paths. Besides the flow of each
 * edge it yields dual values (node potentials) p with p(target) - p(source) &lt;= cost for every
 * edge that could carry more flow; the compaction steps read node offsets from them.
 */
public final class SpacingUtil {

  private static final int INFINITE = Integer.MAX_VALUE / 4;

  private SpacingUtil() {
  }

  /** Same as {@link #computeOffsets} with all lower bounds 0. */
  public static int computeOffsetsDefault(@Nonnull Graph graph, @Nullable ValueMap2<? super Edge, Integer> upperBounds,
      @Nullable ValueMap2<? super Edge, Integer> costs, @Nullable ValueMap2<? super Node, Integer> supply,
      @Nullable ValueMap2<? super Edge, Integer> flow, @Nullable ValueMap2<? super Node, Integer> duals) {
    return computeOffsets(graph, null, upperBounds, costs, supply, flow, duals);
  }

  /**
   * Computes a flow of minimum cost that meets the supplies within the edge bounds. Missing
   * bounds are 0 (lower) and unbounded (upper), missing costs and supplies 0. The flow of each
   * edge goes to flow and the potential of each node to duals (either may be null). Returns the
   * total cost; when the supplies cannot be met, the flow moves as much as possible.
   */
  public static int computeOffsets(@Nonnull Graph graph, @Nullable ValueMap2<? super Edge, Integer> lowerBounds,
      @Nullable ValueMap2<? super Edge, Integer> upperBounds, @Nullable ValueMap2<? super Edge, Integer> costs,
      @Nullable ValueMap2<? super Node, Integer> supply, @Nullable ValueMap2<? super Edge, Integer> flow,
      @Nullable ValueMap2<? super Node, Integer> duals) {
    final List<Node> nodes = new ArrayList<>();
    final Map<Node, Integer> index = new HashMap<>();
    for (Node n : graph.getNodes()) {
      index.put(n, nodes.size());
      nodes.add(n);
    }
    final List<Edge> edges = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      edges.add(e);
    }
    final int n = nodes.size();
    final int source = n;
    final int sink = n + 1;
    final Network net = new Network(n + 2);

    final int[] balance = new int[n];
    for (int i = 0; i < n; i++) {
      balance[i] = value(supply, nodes.get(i), 0);
    }
    final int[] arcOf = new int[edges.size()];
    final int[] lower = new int[edges.size()];
    int total = 0;
    for (int i = 0; i < edges.size(); i++) {
      final Edge e = edges.get(i);
      final int s = index.get(e.source());
      final int t = index.get(e.target());
      lower[i] = value(lowerBounds, e, 0);
      final int upper = upperBounds != null && upperBounds.get2(e) != null ? upperBounds.get2(e) : INFINITE;
      final int cost = value(costs, e, 0);
      // the lower bound is sent at once; the rest of the capacity stays free
      balance[s] -= lower[i];
      balance[t] += lower[i];
      total += lower[i] * cost;
      arcOf[i] = net.add(s, t, Math.max(0, upper - lower[i]), cost);
    }
    int required = 0;
    for (int i = 0; i < n; i++) {
      if (balance[i] > 0) {
        net.add(source, i, balance[i], 0);
        required += balance[i];
      } else if (balance[i] < 0) {
        net.add(i, sink, -balance[i], 0);
      }
    }

    // successive shortest paths (Bellman-Ford queue variant, so negative costs are allowed)
    int sent = 0;
    while (sent < required) {
      final long[] dist = new long[n + 2];
      final int[] via = new int[n + 2];
      Arrays.fill(dist, Long.MAX_VALUE);
      Arrays.fill(via, -1);
      dist[source] = 0;
      final ArrayDeque<Integer> queue = new ArrayDeque<>();
      final boolean[] queued = new boolean[n + 2];
      queue.add(source);
      queued[source] = true;
      int relaxations = 0;
      final int limit = (n + 2) * Math.max(1, net.size());
      while (!queue.isEmpty() && relaxations < limit) {
        final int u = queue.poll();
        queued[u] = false;
        for (int a = net.head[u]; a >= 0; a = net.next[a]) {
          if (net.cap[a] > 0 && dist[u] + net.cost[a] < dist[net.to[a]]) {
            dist[net.to[a]] = dist[u] + net.cost[a];
            via[net.to[a]] = a;
            relaxations++;
            if (!queued[net.to[a]]) {
              queued[net.to[a]] = true;
              queue.add(net.to[a]);
            }
          }
        }
      }
      if (dist[sink] == Long.MAX_VALUE) {
        break;
      }
      int amount = required - sent;
      for (int v = sink; v != source; v = net.to[via[v] ^ 1]) {
        amount = Math.min(amount, net.cap[via[v]]);
      }
      for (int v = sink; v != source; v = net.to[via[v] ^ 1]) {
        net.cap[via[v]] -= amount;
        net.cap[via[v] ^ 1] += amount;
      }
      sent += amount;
      total += (int) (amount * dist[sink]);
      if (Intersections.abortFlag) {
        break;
      }
    }

    if (flow != null) {
      for (int i = 0; i < edges.size(); i++) {
        // the reverse arc holds what was sent over the edge
        flow.put2(edges.get(i), lower[i] + net.cap[arcOf[i] ^ 1]);
      }
    }
    if (duals != null) {
      // potentials over the residual network of the graph's nodes, all starting at 0
      final long[] p = new long[n];
      boolean changed = true;
      for (int round = 0; changed && round <= n; round++) {
        changed = false;
        for (int u = 0; u < n; u++) {
          for (int a = net.head[u]; a >= 0; a = net.next[a]) {
            final int v = net.to[a];
            if (v < n && net.cap[a] > 0 && p[u] + net.cost[a] < p[v]) {
              p[v] = p[u] + net.cost[a];
              changed = true;
            }
          }
        }
      }
      for (int i = 0; i < n; i++) {
        duals.put2(nodes.get(i), (int) p[i]);
      }
    }
    return total;
  }

  private static <K> int value(@Nullable ValueMap2<? super K, Integer> map, K key, int fallback) {
    if (map == null) {
      return fallback;
    }
    final Integer value = map.get2(key);
    return value != null ? value : fallback;
  }

  /** Residual network in arrays; arc a and a ^ 1 are each other's reverse. */
  private static final class Network {
    int[] head;
    int[] next = new int[16];
    int[] to = new int[16];
    int[] cap = new int[16];
    int[] cost = new int[16];
    int count;

    Network(int nodeCount) {
      head = new int[nodeCount];
      Arrays.fill(head, -1);
    }

    int size() {
      return count;
    }

    int add(int u, int v, int capacity, int arcCost) {
      final int a = arc(u, v, capacity, arcCost);
      arc(v, u, 0, -arcCost);
      return a;
    }

    private int arc(int u, int v, int capacity, int arcCost) {
      if (count == to.length) {
        next = Arrays.copyOf(next, count * 2);
        to = Arrays.copyOf(to, count * 2);
        cap = Arrays.copyOf(cap, count * 2);
        cost = Arrays.copyOf(cost, count * 2);
      }
      to[count] = v;
      cap[count] = capacity;
      cost[count] = arcCost;
      next[count] = head[u];
      head[u] = count;
      return count++;
    }
  }
}
