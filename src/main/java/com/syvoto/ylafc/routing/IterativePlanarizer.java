package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Planarizes a graph that need not be planar: it builds a planar subgraph by taking the edges one
 * after the other and keeping each one that leaves the subgraph planar (tested with
 * {@link BaseRouter}). This is done in rounds, the first in the graph's edge order (or the balanced
 * order), the others in shuffled orders, as long as each round leaves fewer edges out than the
 * best one before and at most maxRounds times; the best round wins. process takes those edges out of the graph and embeds the rest into the
 * context; getResults lists them, to be routed into the embedding afterwards. In the balanced
 * order the nodes take turns: each node gives one of its edges before any node gives its next.
 */
final class IterativePlanarizer implements Provider2 {
  private boolean balanced;
  private int maxRounds = 30;
  private NodeList<Edge> results;

  public final void setBalanced(boolean balanced) {
    this.balanced = balanced;
  }

  public final void setMaxRounds(int maxRounds) {
    this.maxRounds = maxRounds;
  }

  @Override
  public final void process(LayoutContext context) {
    Graph graph = context.getGraph();
    List<Edge> edges = new ArrayList<Edge>();
    for (Edge edge : graph.getEdgeArray()) {
      if (!context.isReversed(edge)) {
        edges.add(edge);
      }
    }
    List<Edge> order = balanced ? balancedOrder(graph, edges) : edges;
    BaseRouter tester = new BaseRouter();
    int n = graph.nodes().size();
    Random random = new Random(0);
    List<Edge> best = null;
    for (int round = 0; round < Math.max(1, maxRounds); round++) {
      List<Edge> rejected = rejectGreedily(tester, n, order);
      if (best != null && rejected.size() >= best.size()) {
        // a round without improvement ends the search
        break;
      }
      best = rejected;
      if (best.isEmpty()) {
        break;
      }
      order = new ArrayList<Edge>(order);
      Collections.shuffle(order, random);
    }
    results = apply(context, tester, best);
  }

  @Override
  public final NodeList<Edge> getResults() {
    if (results == null) {
      throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }
    return results;
  }

  /** The edges in the order in which the nodes take turns (each edge at its first turn). */
  private static List<Edge> balancedOrder(Graph graph, List<Edge> edges) {
    int n = graph.nodes().size();
    List<List<Edge>> incident = new ArrayList<List<Edge>>(n);
    for (int i = 0; i < n; i++) {
      incident.add(new ArrayList<Edge>());
    }
    for (Edge edge : edges) {
      incident.get(edge.source().index()).add(edge);
      if (!edge.isSelfLoop()) {
        incident.get(edge.target().index()).add(edge);
      }
    }
    java.util.Set<Edge> taken = new java.util.HashSet<Edge>();
    List<Edge> order = new ArrayList<Edge>(edges.size());
    int[] next = new int[n];
    while (order.size() < edges.size()) {
      for (Node node : graph.nodes()) {
        List<Edge> list = incident.get(node.index());
        int i = node.index();
        while (next[i] < list.size() && taken.contains(list.get(next[i]))) {
          next[i]++;
        }
        if (next[i] < list.size()) {
          Edge edge = list.get(next[i]++);
          taken.add(edge);
          order.add(edge);
        }
      }
    }
    return order;
  }

  /**
   * The edges of the order that a planar subgraph built by taking the edges one after the other
   * leaves out. Runs of edges are tried together and halved when they do not fit, which keeps the
   * same result as edge by edge.
   */
  static List<Edge> rejectGreedily(BaseRouter tester, int nodeCount, List<Edge> order) {
    List<Edge> accepted = new ArrayList<Edge>(order.size());
    List<Edge> rejected = new ArrayList<Edge>();
    add(tester, nodeCount, order, accepted, rejected);
    return rejected;
  }

  private static void add(BaseRouter tester, int nodeCount, List<Edge> run, List<Edge> accepted, List<Edge> rejected) {
    if (run.isEmpty()) {
      return;
    }
    int size = accepted.size();
    accepted.addAll(run);
    if (tester.isPlanar(nodeCount, accepted)) {
      return;
    }
    accepted.subList(size, accepted.size()).clear();
    if (run.size() == 1) {
      rejected.add(run.get(0));
      return;
    }
    int half = run.size() / 2;
    add(tester, nodeCount, run.subList(0, half), accepted, rejected);
    add(tester, nodeCount, run.subList(half, run.size()), accepted, rejected);
  }

  /**
   * Takes the rejected edges out of the graph, embeds the rest into the context and returns the
   * rejected edges.
   */
  static NodeList<Edge> apply(LayoutContext context, BaseRouter tester, List<Edge> rejected) {
    Graph graph = context.getGraph();
    NodeList<Edge> removed = new NodeList<Edge>();
    for (Edge edge : rejected) {
      graph.removeEdge(edge);
      removed.add(edge);
    }
    tester.registerSequence(context);
    return removed;
  }
}
