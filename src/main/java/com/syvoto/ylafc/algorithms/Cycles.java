package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.CycleEdges;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cycle algorithms of the graph facade (graph2.GraphUtils).
 */
public final class Cycles {

  private Cycles() {
  }

  /**
   * Marks a set of edges whose reversal leaves the graph without directed cycles (other than
   * self-loops), preferring cheap edges: the nodes are put in a sequence by the greedy rule of Eades,
   * Lin and Smyth on cost-weighted degrees, and the edges that point backwards in it are marked.
   * Without costs every edge costs 1. Self-loops are marked too when markSelfLoops is set.
   */
  public static void markCycleEdges(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> cycleEdges,
                                    @Nullable ValueMap2<Edge, Double> edgeCosts, boolean markSelfLoops) {
    int[] position = sequence(graph, edgeCosts);
    for (Edge e : graph.edges()) {
      boolean mark = e.isSelfLoop()
          ? markSelfLoops
          : position[e.source().index()] > position[e.target().index()];
      cycleEdges.put2(e, mark);
    }
  }

  /**
   * A set of edges of small total weight whose removal leaves the graph without directed cycles
   * (self-loops included).
   */
  @Nonnull
  public static NodeList<Edge> feedbackEdges(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Double> weights) {
    int[] position = sequence(graph, weights);
    NodeList<Edge> result = new NodeList<>();
    for (Edge e : graph.edges()) {
      if (e.isSelfLoop() || position[e.source().index()] > position[e.target().index()]) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * The position of every node in the greedy sequence: sinks go to the back, sources to the front,
   * and otherwise the node whose outgoing minus incoming weight is largest goes to the front.
   */
  private static int[] sequence(Graph graph, ValueMap2<Edge, Double> costs) {
    int n = graph.nodeCount();
    double[] in = new double[n];
    double[] out = new double[n];
    boolean[] placed = new boolean[n];
    for (Edge e : graph.edges()) {
      if (!e.isSelfLoop()) {
        double c = cost(costs, e);
        out[e.source().index()] += c;
        in[e.target().index()] += c;
      }
    }
    int[] position = new int[n];
    int front = 0;
    int back = n - 1;
    Node[] nodes = graph.getNodeArray();
    int remaining = n;
    while (remaining > 0) {
      boolean progress = true;
      while (progress) {
        progress = false;
        for (Node v : nodes) {
          int i = v.index();
          if (placed[i]) {
            continue;
          }
          if (out[i] == 0 && hasNone(v, placed, true)) {
            position[i] = back--;
            place(v, placed, in, out, costs);
            remaining--;
            progress = true;
          } else if (in[i] == 0 && hasNone(v, placed, false)) {
            position[i] = front++;
            place(v, placed, in, out, costs);
            remaining--;
            progress = true;
          }
        }
      }
      if (remaining == 0) {
        break;
      }
      Node best = null;
      for (Node v : nodes) {
        if (!placed[v.index()] && (best == null || out[v.index()] - in[v.index()] > out[best.index()] - in[best.index()])) {
          best = v;
        }
      }
      position[best.index()] = front++;
      place(best, placed, in, out, costs);
      remaining--;
    }
    return position;
  }

  /** Whether the node has no unplaced neighbour along its outgoing (or incoming) edges. */
  private static boolean hasNone(Node v, boolean[] placed, boolean outgoing) {
    for (Edge e : outgoing ? v.outEdges() : v.inEdges()) {
      if (!e.isSelfLoop() && !placed[e.opposite(v).index()]) {
        return false;
      }
    }
    return true;
  }

  private static void place(Node v, boolean[] placed, double[] in, double[] out, ValueMap2<Edge, Double> costs) {
    placed[v.index()] = true;
    for (Edge e : v.outEdges()) {
      if (!e.isSelfLoop()) {
        in[e.target().index()] -= cost(costs, e);
      }
    }
    for (Edge e : v.inEdges()) {
      if (!e.isSelfLoop()) {
        out[e.source().index()] -= cost(costs, e);
      }
    }
  }

  private static double cost(ValueMap2<Edge, Double> costs, Edge e) {
    if (costs == null) {
      return 1.0;
    }
    Double c = costs.get2(e);
    return c != null ? c : 1.0;
  }

  /** Marks every edge that lies on some directed cycle: self-loops and edges within a strongly connected component. */
  public static void markAllCycleEdges(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> cycleEdges) {
    Cache<Node, Integer> ids = ValueMaps.forNodes(Integer.class, -1);
    BiconnectedComponents.biconnectedComponents(graph, ids);
    for (Edge e : graph.edges()) {
      cycleEdges.put2(e, ids.get2(e.source()).intValue() == ids.get2(e.target()).intValue());
    }
  }

  /**
   * The edges of one cycle in walking order, or an empty list: a directed cycle found by
   * depth-first search, or (undirected) the first cycle closed by an undirected search.
   */
  @Nonnull
  public static NodeList<Edge> findCycle(@Nonnull Graph graph, boolean directed) {
    if (!directed) {
      return CycleEdges.orderEdges(graph);
    }
    int n = graph.nodeCount();
    int[] state = new int[n];
    Edge[] via = new Edge[n];
    for (Node start : graph.getNodeArray()) {
      if (state[start.index()] != 0) {
        continue;
      }
      List<Node> stack = new ArrayList<>();
      List<Iterator<Edge>> iterators = new ArrayList<>();
      stack.add(start);
      iterators.add(start.outEdges().iterator());
      state[start.index()] = 1;
      while (!stack.isEmpty()) {
        Node v = stack.get(stack.size() - 1);
        Iterator<Edge> it = iterators.get(iterators.size() - 1);
        if (!it.hasNext()) {
          state[v.index()] = 2;
          stack.remove(stack.size() - 1);
          iterators.remove(iterators.size() - 1);
          continue;
        }
        Edge e = it.next();
        Node w = e.target();
        if (state[w.index()] == 1) {
          // back edge: the cycle runs from w down the stack to v and back along e
          NodeList<Edge> cycle = new NodeList<>();
          for (Node u = v; u != w; u = via[u.index()].source()) {
            cycle.push(via[u.index()]);
          }
          cycle.add(e);
          return cycle;
        }
        if (state[w.index()] == 0) {
          state[w.index()] = 1;
          via[w.index()] = e;
          stack.add(w);
          iterators.add(w.outEdges().iterator());
        }
      }
    }
    return new NodeList<>();
  }

  /**
   * All edges that lie on some cycle: directed, the edges within strongly connected components and
   * self-loops; undirected, the edges of biconnected components with more than one edge and
   * self-loops.
   */
  @Nonnull
  public static NodeList<Edge> findCycleEdges(@Nonnull Graph graph, boolean directed) {
    NodeList<Edge> result = new NodeList<>();
    if (directed) {
      Cache<Edge, Boolean> marks = ValueMaps.forEdges(Boolean.class, Boolean.FALSE);
      markAllCycleEdges(graph, marks);
      for (Edge e : graph.edges()) {
        if (marks.get2(e)) {
          result.add(e);
        }
      }
      return result;
    }
    for (NodeList<Edge> component : BiconnectedComponents.splitEdgesByComponent(graph, null, null)) {
      if (component.size() > 1) {
        for (Edge e : component) {
          result.add(e);
        }
      }
    }
    for (Edge e : graph.edges()) {
      if (e.isSelfLoop() && !result.contains(e)) {
        result.add(e);
      }
    }
    return result;
  }
}
