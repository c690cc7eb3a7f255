package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Independent sets of the graph facade (graph2.GraphUtils); edges are taken as undirected.
 */
public final class IndependentSets {

  private IndependentSets() {
  }

  /**
   * A maximal independent set (no two of its nodes are joined by an edge), chosen greedily: a node
   * of least degree among the remaining ones is taken and its neighbours are dropped.
   */
  @Nonnull
  public static NodeList<Node> find(@Nonnull Graph graph) {
    return find(graph, new boolean[graph.nodeCount()]);
  }

  /**
   * A partition of the nodes into independent sets: the greedy set of the remaining nodes is taken
   * again and again until no node is left.
   */
  @Nonnull
  @SuppressWarnings("unchecked")
  public static NodeList<Node>[] partition(@Nonnull Graph graph) {
    boolean[] used = new boolean[graph.nodeCount()];
    List<NodeList<Node>> sets = new ArrayList<>();
    int left = graph.nodeCount();
    while (left > 0) {
      NodeList<Node> set = find(graph, used);
      for (Node node : set) {
        used[node.index()] = true;
      }
      left -= set.size();
      sets.add(set);
    }
    return sets.toArray(new NodeList[0]);
  }

  /** The greedy independent set among the nodes not yet used. */
  private static NodeList<Node> find(Graph graph, boolean[] used) {
    int n = graph.nodeCount();
    boolean[] blocked = used.clone();
    int[] degree = new int[n];
    for (Node node : graph.nodes()) {
      for (Edge e : node.edges()) {
        if (!e.isSelfLoop() && !used[e.opposite(node).index()]) {
          degree[node.index()]++;
        }
      }
    }
    NodeList<Node> result = new NodeList<>();
    Node[] nodes = graph.getNodeArray();
    while (true) {
      Node best = null;
      for (Node node : nodes) {
        if (!blocked[node.index()] && (best == null || degree[node.index()] < degree[best.index()])) {
          best = node;
        }
      }
      if (best == null) {
        return result;
      }
      result.add(best);
      blocked[best.index()] = true;
      for (Edge e : best.edges()) {
        Node w = e.opposite(best);
        if (!blocked[w.index()]) {
          blocked[w.index()] = true;
          for (Edge f : w.edges()) {
            Node x = f.opposite(w);
            if (!f.isSelfLoop() && !blocked[x.index()]) {
              degree[x.index()]--;
            }
          }
        }
      }
    }
  }
}
