package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centrality measures of the nodes and edges of a graph: betweenness, closeness, graph
 * centrality, degree and weight centrality, eigenvector centrality and page rank, plus the
 * biconnected component grouping. Edge costs that are not given count as 1.
 */
public final class Centrality {

  private Centrality() {
  }

  /** Node and edge positions of a graph, fixed for one computation. */
  private static final class Index {
    final Node[] nodes;
    final Edge[] edges;
    final Map<Node, Integer> nodeIndex = new HashMap<>();
    final Map<Edge, Integer> edgeIndex = new HashMap<>();

    Index(Graph graph) {
      List<Node> ns = new ArrayList<>();
      for (Node n : graph.getNodes()) {
        nodeIndex.put(n, ns.size());
        ns.add(n);
      }
      List<Edge> es = new ArrayList<>();
      for (Edge e : graph.getEdges()) {
        edgeIndex.put(e, es.size());
        es.add(e);
      }
      nodes = ns.toArray(new Node[0]);
      edges = es.toArray(new Edge[0]);
    }

    int of(Node n) {
      return nodeIndex.get(n);
    }

    int of(Edge e) {
      return edgeIndex.get(e);
    }
  }

  private static double cost(@Nullable ValueMap2<Edge, Double> costs, Edge e) {
    if (costs == null) {
      return 1.0;
    }
    Double c = costs.get2(e);
    return c != null ? c : 1.0;
  }

  /** The edges along which a search leaves node v. */
  private static Iterable<Edge> leaving(Node v, boolean directed) {
    return directed ? v.outEdges() : v.edges();
  }

  /**
   * Brandes' accumulation: adds the betweenness of each node and edge to the arrays (either may
   * be null).
   */
  private static void betweenness(Graph graph, Index index, boolean directed,
      @Nullable ValueMap2<Edge, Double> costs, @Nullable double[] nodeValues, @Nullable double[] edgeValues) {
    final int n = index.nodes.length;
    final double[] dist = new double[n];
    final double[] sigma = new double[n];
    final double[] delta = new double[n];
    final List<List<Edge>> preds = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      preds.add(new ArrayList<>());
    }
    for (int s = 0; s < n; s++) {
      Arrays.fill(dist, Double.POSITIVE_INFINITY);
      Arrays.fill(sigma, 0);
      Arrays.fill(delta, 0);
      for (List<Edge> p : preds) {
        p.clear();
      }
      final ArrayDeque<Integer> order = new ArrayDeque<>();
      dist[s] = 0;
      sigma[s] = 1;
      final boolean[] settled = new boolean[n];
      final PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
      queue.add(new double[]{0, s});
      while (!queue.isEmpty()) {
        final double[] top = queue.poll();
        final int v = (int) top[1];
        if (settled[v] || top[0] > dist[v]) {
          continue;
        }
        settled[v] = true;
        order.push(v);
        final Node vn = index.nodes[v];
        for (Edge e : leaving(vn, directed)) {
          final Node wn = e.opposite(vn);
          if (wn == vn) {
            continue;
          }
          final int w = index.of(wn);
          final double d = dist[v] + cost(costs, e);
          if (d < dist[w] - 1e-12) {
            dist[w] = d;
            sigma[w] = sigma[v];
            preds.get(w).clear();
            preds.get(w).add(e);
            queue.add(new double[]{d, w});
          } else if (Math.abs(d - dist[w]) <= 1e-12 && !settled[w]) {
            sigma[w] += sigma[v];
            preds.get(w).add(e);
          }
        }
        if (Intersections.abortFlag) {
          break;
        }
      }
      while (!order.isEmpty()) {
        final int w = order.pop();
        final Node wn = index.nodes[w];
        for (Edge e : preds.get(w)) {
          final int v = index.of(e.opposite(wn));
          final double c = sigma[v] / sigma[w] * (1 + delta[w]);
          delta[v] += c;
          if (edgeValues != null) {
            edgeValues[index.of(e)] += c;
          }
        }
        if (w != s && nodeValues != null) {
          nodeValues[w] += delta[w];
        }
      }
    }
    // on undirected graphs each path is counted from both of its ends
    if (!directed) {
      if (nodeValues != null) {
        for (int i = 0; i < nodeValues.length; i++) {
          nodeValues[i] /= 2;
        }
      }
      if (edgeValues != null) {
        for (int i = 0; i < edgeValues.length; i++) {
          edgeValues[i] /= 2;
        }
      }
    }
  }

  /** Stores for each node the number of shortest paths through it (betweenness). */
  public static void nodeBetweenness(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      boolean directed, @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Index index = new Index(graph);
    final double[] values = new double[index.nodes.length];
    betweenness(graph, index, directed, edgeCosts, values, null);
    for (int i = 0; i < values.length; i++) {
      result.put2(index.nodes[i], values[i]);
    }
  }

  /** Stores for each edge the number of shortest paths over it (betweenness). */
  public static void edgeBetweenness(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Double> result,
      boolean directed, @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Index index = new Index(graph);
    final double[] values = new double[index.edges.length];
    betweenness(graph, index, directed, edgeCosts, null, values);
    for (int i = 0; i < values.length; i++) {
      result.put2(index.edges[i], values[i]);
    }
  }

  /** Stores the betweenness of the nodes and of the edges in one map. */
  public static void graphBetweenness(@Nonnull Graph graph, @Nonnull ValueMap2<GraphElement, Double> result,
      boolean directed, @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Index index = new Index(graph);
    final double[] nodeValues = new double[index.nodes.length];
    final double[] edgeValues = new double[index.edges.length];
    betweenness(graph, index, directed, edgeCosts, nodeValues, edgeValues);
    for (int i = 0; i < nodeValues.length; i++) {
      result.put2(index.nodes[i], nodeValues[i]);
    }
    for (int i = 0; i < edgeValues.length; i++) {
      result.put2(index.edges[i], edgeValues[i]);
    }
  }

  /** The betweenness of the nodes and of the edges in a new map (0 for elements of no path). */
  @Nonnull
  public static Cache<GraphElement, Double> graphBetweenness(@Nonnull Graph graph, boolean directed,
      @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Map<GraphElement, Double> values = new HashMap<>();
    final Cache<GraphElement, Double> result =
        Cache.fromFunction(element -> values.getOrDefault(element, 0.0), values::put);
    graphBetweenness(graph, result, directed, edgeCosts);
    return result;
  }

  /** Shortest distances from the source to every node (infinity where unreachable). */
  private static double[] distances(Index index, int source, boolean directed,
      @Nullable ValueMap2<Edge, Double> costs) {
    final int n = index.nodes.length;
    final double[] dist = new double[n];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    dist[source] = 0;
    final boolean[] settled = new boolean[n];
    final PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
    queue.add(new double[]{0, source});
    while (!queue.isEmpty()) {
      final double[] top = queue.poll();
      final int v = (int) top[1];
      if (settled[v]) {
        continue;
      }
      settled[v] = true;
      final Node vn = index.nodes[v];
      for (Edge e : leaving(vn, directed)) {
        final int w = index.of(e.opposite(vn));
        final double d = dist[v] + cost(costs, e);
        if (d < dist[w]) {
          dist[w] = d;
          queue.add(new double[]{d, w});
        }
      }
    }
    return dist;
  }

  /**
   * Closeness: the reciprocal of the mean distance from a node to all other nodes. Nodes that
   * do not reach all other nodes get 0.
   */
  public static void closeness(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      boolean directed, @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Index index = new Index(graph);
    final int n = index.nodes.length;
    for (int s = 0; s < n; s++) {
      final double[] dist = distances(index, s, directed, edgeCosts);
      double sum = 0;
      for (int i = 0; i < n; i++) {
        sum += dist[i];
      }
      final double value = Double.isInfinite(sum) ? 0 : sum > 0 ? (n - 1) / sum : 0;
      result.put2(index.nodes[s], value);
      if (Intersections.abortFlag) {
        break;
      }
    }
  }

  /**
   * Graph centrality: the reciprocal of the largest distance from a node to any other node; 0 for
   * nodes that do not reach all other nodes.
   */
  public static void graphCentrality(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      boolean directed, @Nullable ValueMap2<Edge, Double> edgeCosts) {
    final Index index = new Index(graph);
    final int n = index.nodes.length;
    for (int s = 0; s < n; s++) {
      final double[] dist = distances(index, s, directed, edgeCosts);
      double max = 0;
      for (int i = 0; i < n; i++) {
        max = Math.max(max, dist[i]);
      }
      final double value = Double.isInfinite(max) || max <= 0 ? 0 : 1 / max;
      result.put2(index.nodes[s], value);
      if (Intersections.abortFlag) {
        break;
      }
    }
  }

  /** Degree centrality: the number of incoming and/or outgoing edges of each node. */
  public static void degreeCentrality(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      boolean considerIncoming, boolean considerOutgoing) {
    for (Node node : graph.getNodes()) {
      int degree = 0;
      if (considerIncoming) {
        degree += node.inDegree();
      }
      if (considerOutgoing) {
        degree += node.outDegree();
      }
      result.put2(node, (double) degree);
    }
  }

  /**
   * Weight centrality: the sum of the weights of the incoming and/or outgoing edges of each
   * node; without weights the degree.
   */
  public static void weightCentrality(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      boolean considerIncoming, boolean considerOutgoing, @Nullable ValueMap2<Edge, Double> edgeWeights) {
    for (Node node : graph.getNodes()) {
      double sum = 0;
      if (considerIncoming) {
        for (Edge e : node.inEdges()) {
          sum += cost(edgeWeights, e);
        }
      }
      if (considerOutgoing) {
        for (Edge e : node.outEdges()) {
          sum += cost(edgeWeights, e);
        }
      }
      result.put2(node, sum);
    }
  }

  /**
   * Eigenvector centrality of the undirected graph, by power iteration, scaled so that the
   * largest value is 1. Returns false when the iteration does not settle within the precision.
   */
  public static boolean eigenvectorCentrality(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      double precision) {
    final Index index = new Index(graph);
    final int n = index.nodes.length;
    if (n == 0) {
      return true;
    }
    double[] x = new double[n];
    Arrays.fill(x, 1.0);
    boolean converged = false;
    final int maxIterations = Math.max(100, 10 * n);
    for (int iteration = 0; iteration < maxIterations && !converged; iteration++) {
      // x + A x: the shift keeps the iteration from oscillating on bipartite graphs
      final double[] next = x.clone();
      for (Edge e : index.edges) {
        if (e.isSelfLoop()) {
          continue;
        }
        final int s = index.of(e.source());
        final int t = index.of(e.target());
        next[s] += x[t];
        next[t] += x[s];
      }
      double max = 0;
      for (double v : next) {
        max = Math.max(max, v);
      }
      if (max <= 0) {
        break;
      }
      double change = 0;
      for (int i = 0; i < n; i++) {
        next[i] /= max;
        change = Math.max(change, Math.abs(next[i] - x[i]));
      }
      x = next;
      converged = change < precision;
    }
    for (int i = 0; i < n; i++) {
      result.put2(index.nodes[i], x[i]);
    }
    return converged;
  }

  /**
   * Page rank. Ranks start at initialWeights (normalized; uniform when absent). nodeWeights spread
   * the random jumps (uniform when absent), edgeWeights split a node's rank among its edges, and
   * edgeDirectedness tells for each edge whether it leads from source to target (positive, the
   * default), from target to source (negative) or both ways (0). Iterates until no rank changes by
   * more than precision and returns the sum of the last changes.
   */
  public static double pageRank(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> result,
      @Nullable ValueMap2<Node, Double> initialWeights, @Nullable ValueMap2<Node, Double> nodeWeights,
      @Nullable ValueMap2<Edge, Double> edgeWeights, @Nullable ValueMap2<Edge, Double> edgeDirectedness,
      double dampingFactor, double precision) {
    final Index index = new Index(graph);
    final int n = index.nodes.length;
    if (n == 0) {
      return 0;
    }
    final double[] jump = normalized(index, nodeWeights);
    double[] rank = normalized(index, initialWeights);
    // the weight each node hands out over its edges
    final double[] outWeight = new double[n];
    for (Edge e : index.edges) {
      final double w = Math.max(0, cost(edgeWeights, e));
      final double dir = edgeDirectedness != null && edgeDirectedness.get2(e) != null ? edgeDirectedness.get2(e) : 1.0;
      if (dir >= 0) {
        outWeight[index.of(e.source())] += w;
      }
      if (dir <= 0) {
        outWeight[index.of(e.target())] += w;
      }
    }
    double change = Double.POSITIVE_INFINITY;
    final int maxIterations = 1000;
    for (int iteration = 0; iteration < maxIterations && change > precision; iteration++) {
      final double[] next = new double[n];
      double dangling = 0;
      for (int i = 0; i < n; i++) {
        if (outWeight[i] <= 0) {
          dangling += rank[i];
        }
      }
      for (Edge e : index.edges) {
        final double w = Math.max(0, cost(edgeWeights, e));
        final double dir = edgeDirectedness != null && edgeDirectedness.get2(e) != null ? edgeDirectedness.get2(e) : 1.0;
        final int s = index.of(e.source());
        final int t = index.of(e.target());
        if (dir >= 0 && outWeight[s] > 0) {
          next[t] += dampingFactor * rank[s] * w / outWeight[s];
        }
        if (dir <= 0 && outWeight[t] > 0) {
          next[s] += dampingFactor * rank[t] * w / outWeight[t];
        }
      }
      change = 0;
      for (int i = 0; i < n; i++) {
        next[i] += ((1 - dampingFactor) + dampingFactor * dangling) * jump[i];
        change += Math.abs(next[i] - rank[i]);
      }
      rank = next;
      if (Intersections.abortFlag) {
        break;
      }
    }
    for (int i = 0; i < n; i++) {
      result.put2(index.nodes[i], rank[i]);
    }
    return change;
  }

  private static double[] normalized(Index index, @Nullable ValueMap2<Node, Double> weights) {
    final int n = index.nodes.length;
    final double[] values = new double[n];
    double sum = 0;
    for (int i = 0; i < n; i++) {
      final Double w = weights != null ? weights.get2(index.nodes[i]) : null;
      values[i] = w != null ? Math.max(0, w) : weights != null ? 0 : 1;
      sum += values[i];
    }
    if (sum <= 0) {
      Arrays.fill(values, 1.0 / n);
    } else {
      for (int i = 0; i < n; i++) {
        values[i] /= sum;
      }
    }
    return values;
  }

  /**
   * Gives each node the id of its biconnected component (edges taken as undirected). Only
   * components of three or more nodes count: a node on several of them (a cut node) takes the id of
   * the last one found, the one towards the start of the search; a node on none (isolated, or on
   * bridges only) gets its own id.
   */
  public static int compute(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> componentIds) {
    final Index index = new Index(graph);
    final int n = index.nodes.length;
    final int[] disc = new int[n];
    final int[] low = new int[n];
    final int[] component = new int[n];
    Arrays.fill(disc, -1);
    Arrays.fill(component, -1);
    final ArrayDeque<Edge> edgeStack = new ArrayDeque<>();
    int time = 0;
    int count = 0;
    for (int root = 0; root < n; root++) {
      if (disc[root] >= 0) {
        continue;
      }
      disc[root] = low[root] = time++;
      // frames: node, edge into it, iterator over its edges
      final ArrayDeque<Object[]> stack = new ArrayDeque<>();
      stack.push(new Object[]{root, null, new ArrayList<>(edgeList(index.nodes[root])).iterator()});
      while (!stack.isEmpty()) {
        final Object[] frame = stack.peek();
        final int v = (Integer) frame[0];
        final Edge in = (Edge) frame[1];
        @SuppressWarnings("unchecked")
        final java.util.Iterator<Edge> it = (java.util.Iterator<Edge>) frame[2];
        if (it.hasNext()) {
          final Edge e = it.next();
          if (e == in || e.isSelfLoop()) {
            continue;
          }
          final int w = index.of(e.opposite(index.nodes[v]));
          if (disc[w] < 0) {
            edgeStack.push(e);
            disc[w] = low[w] = time++;
            stack.push(new Object[]{w, e, new ArrayList<>(edgeList(index.nodes[w])).iterator()});
          } else if (disc[w] < disc[v]) {
            edgeStack.push(e);
            low[v] = Math.min(low[v], disc[w]);
          }
        } else {
          stack.pop();
          if (!stack.isEmpty()) {
            final int parent = (Integer) stack.peek()[0];
            low[parent] = Math.min(low[parent], low[v]);
            if (low[v] >= disc[parent]) {
              // parent separates the component below: pop its edges
              final Set<Integer> members = new HashSet<>();
              Edge e;
              do {
                e = edgeStack.pop();
                members.add(index.of(e.source()));
                members.add(index.of(e.target()));
              } while (e != in);
              if (members.size() >= 3) {
                for (int m : members) {
                  component[m] = count;
                }
                count++;
              }
            }
          }
        }
      }
    }
    for (int i = 0; i < n; i++) {
      if (component[i] < 0) {
        component[i] = count++;
      }
      componentIds.put2(index.nodes[i], component[i]);
    }
    return count;
  }

  private static List<Edge> edgeList(Node node) {
    final List<Edge> list = new ArrayList<>();
    for (Edge e : node.edges()) {
      list.add(e);
    }
    return list;
  }

  /**
   * Label propagation: every node starts with its initial label (its own when there is none, or
   * the label is negative) and, round by round in a random order (fixed seed), takes the label with
   * the largest vote among its neighbours (ties drawn at random, the own label kept when among them); a neighbour votes with its node weight times the weight of the
   * edge. Along an edge with a positive directedness the label passes only from source to target,
   * with a negative one only from target to source, with 0 both ways. Stops when no label changes
   * (at most 100 rounds). Stores the labels renumbered from 0 and returns their number.
   */
  public static int labelPropagation(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> clusterIds,
      @Nullable ValueMap2<Node, Integer> initialLabels, @Nullable ValueMap2<Node, Double> nodeWeights,
      @Nullable ValueMap2<Edge, Double> edgeWeights, @Nullable ValueMap2<Edge, Double> edgeDirectedness) {
    final Node[] nodes = graph.getNodeArray();
    final Map<Node, Integer> labels = new HashMap<>();
    int fresh = 0;
    for (Node node : nodes) {
      Integer initial = initialLabels != null ? initialLabels.get2(node) : null;
      if (initial != null && initial >= 0) {
        fresh = Math.max(fresh, initial + 1);
      }
    }
    for (Node node : nodes) {
      Integer initial = initialLabels != null ? initialLabels.get2(node) : null;
      labels.put(node, initial != null && initial >= 0 ? initial : fresh++);
    }
    // a fixed seed keeps the result the same from run to run
    final java.util.Random random = new java.util.Random(42);
    final List<Node> order = new ArrayList<>(Arrays.asList(nodes));
    boolean changed = true;
    for (int round = 0; changed && round < 100; round++) {
      changed = false;
      // each round visits the nodes in a new random order
      java.util.Collections.shuffle(order, random);
      for (Node node : order) {
        Map<Integer, Double> votes = new HashMap<>();
        for (Edge e : node.edges()) {
          if (e.isSelfLoop()) {
            continue;
          }
          Double d = edgeDirectedness != null ? edgeDirectedness.get2(e) : null;
          double direction = d != null ? d : 0;
          // only labels that may flow into this node count
          if (direction > 0 && e.target() != node || direction < 0 && e.source() != node) {
            continue;
          }
          Node other = e.opposite(node);
          Double ew = edgeWeights != null ? edgeWeights.get2(e) : null;
          Double nw = nodeWeights != null ? nodeWeights.get2(other) : null;
          double vote = (ew != null ? ew : 1.0) * (nw != null ? nw : 1.0);
          votes.merge(labels.get(other), vote, Double::sum);
        }
        if (votes.isEmpty()) {
          continue;
        }
        int own = labels.get(node);
        double max = Double.NEGATIVE_INFINITY;
        for (double vote : votes.values()) {
          max = Math.max(max, vote);
        }
        // ties keep the own label when it is among the best, else one of the best is drawn
        int best = own;
        if (!votes.containsKey(own) || votes.get(own) < max) {
          List<Integer> tied = new ArrayList<>();
          for (Map.Entry<Integer, Double> entry : votes.entrySet()) {
            if (entry.getValue() == max) {
              tied.add(entry.getKey());
            }
          }
          java.util.Collections.sort(tied);
          best = tied.get(random.nextInt(tied.size()));
        }
        if (best != own) {
          labels.put(node, best);
          changed = true;
        }
      }
    }
    final Map<Integer, Integer> renumber = new HashMap<>();
    for (Node node : nodes) {
      Integer id = renumber.get(labels.get(node));
      if (id == null) {
        id = renumber.size();
        renumber.put(labels.get(node), id);
      }
      clusterIds.put2(node, id);
    }
    return renumber.size();
  }
}
