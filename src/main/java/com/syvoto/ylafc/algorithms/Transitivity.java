package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Transitive closure and reduction of the graph facade (graph2.GraphUtils), on directed graphs.
 */
public final class Transitivity {

  private Transitivity() {
  }

  /**
   * Adds an edge from every node to every node it reaches and has no edge to yet, and lists the
   * added edges.
   */
  public static void transitiveClosure(@Nonnull Graph graph, @Nonnull List<Edge> addedEdges) {
    Node[] nodes = graph.getNodeArray();
    List<Node[]> pairs = new ArrayList<>();
    for (Node u : nodes) {
      boolean[] adjacent = new boolean[graph.nodeCount()];
      for (Edge e : u.outEdges()) {
        adjacent[e.target().index()] = true;
      }
      for (Node w : reach(graph, u, null)) {
        if (w != u && !adjacent[w.index()]) {
          pairs.add(new Node[]{u, w});
        }
      }
    }
    for (Node[] pair : pairs) {
      addedEdges.add(graph.createEdge(pair[0], pair[1]));
    }
  }

  /**
   * Removes every edge (u, w) for which w is also reached from u along a path of at least two
   * edges, and lists the removed edges. Meant for acyclic graphs.
   */
  public static void transitiveReduction(@Nonnull Graph graph, @Nonnull List<Edge> removedEdges) {
    List<Edge> redundant = new ArrayList<>();
    for (Node u : graph.getNodeArray()) {
      // nodes reached from u over at least two edges
      boolean[] far = new boolean[graph.nodeCount()];
      for (Edge first : u.outEdges()) {
        Node v = first.target();
        if (v == u) {
          continue;
        }
        for (Node w : reach(graph, v, null)) {
          if (w != v) {
            far[w.index()] = true;
          }
        }
      }
      for (Edge e : u.outEdges()) {
        if (e.target() != u && far[e.target().index()]) {
          redundant.add(e);
        }
      }
    }
    for (Edge e : redundant) {
      graph.removeEdge(e);
      removedEdges.add(e);
    }
  }

  /**
   * The edges between the accepted nodes that stand for the paths through nodes that are not
   * accepted: for each accepted u and each accepted w reached from u over one or more not accepted
   * nodes (along the edges when directed, either way otherwise), a new edge (u, w) is created
   * unless u and w are already joined. Returns the created edges.
   */
  @Nonnull
  public static NodeList<Edge> transitiveEdges(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Boolean> accepted,
                                               boolean directed) {
    List<Node[]> pairs = new ArrayList<>();
    for (Node u : graph.getNodeArray()) {
      if (!Boolean.TRUE.equals(accepted.get2(u))) {
        continue;
      }
      boolean[] joined = new boolean[graph.nodeCount()];
      for (Edge e : directed ? u.outEdges() : u.edges()) {
        joined[e.opposite(u).index()] = true;
      }
      boolean[] seen = new boolean[graph.nodeCount()];
      ArrayDeque<Node> queue = new ArrayDeque<>();
      seen[u.index()] = true;
      for (Edge e : directed ? u.outEdges() : u.edges()) {
        Node v = e.opposite(u);
        if (!seen[v.index()] && !Boolean.TRUE.equals(accepted.get2(v))) {
          seen[v.index()] = true;
          queue.add(v);
        }
      }
      while (!queue.isEmpty()) {
        Node v = queue.poll();
        for (Edge e : directed ? v.outEdges() : v.edges()) {
          Node w = e.opposite(v);
          if (seen[w.index()]) {
            continue;
          }
          seen[w.index()] = true;
          if (Boolean.TRUE.equals(accepted.get2(w))) {
            // undirected pairs are created once, from the node with the smaller index
            if (!joined[w.index()] && (directed || u.index() < w.index())) {
              pairs.add(new Node[]{u, w});
            }
          } else {
            queue.add(w);
          }
        }
      }
    }
    NodeList<Edge> result = new NodeList<>();
    for (Node[] pair : pairs) {
      result.add(graph.createEdge(pair[0], pair[1]));
    }
    return result;
  }

  /** The nodes reached from start along the edges (start included). */
  private static List<Node> reach(Graph graph, Node start, boolean[] unused) {
    boolean[] seen = new boolean[graph.nodeCount()];
    List<Node> result = new ArrayList<>();
    seen[start.index()] = true;
    result.add(start);
    for (int i = 0; i < result.size(); i++) {
      for (Edge e : result.get(i).outEdges()) {
        Node w = e.target();
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          result.add(w);
        }
      }
    }
    return result;
  }
}
