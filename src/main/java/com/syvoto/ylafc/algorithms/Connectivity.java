package com.syvoto.ylafc.algorithms;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Connectivity algorithms of the graph facade (graph2.GraphUtils) that layout.BiconnectedComponents
 * does not hold.
 */
public final class Connectivity {

  private Connectivity() {
  }

  /**
   * The nodes reachable from start (start included): along the edges when directed, in either
   * direction otherwise. Edges mapped to true in excluded are not followed.
   */
  @Nonnull
  public static Cache<Node, Boolean> reachable(@Nonnull Graph graph, @Nonnull Node start, boolean directed,
                                               @Nonnull ValueMap2<Edge, Boolean> excluded) {
    Cache<Node, Boolean> result = ValueMaps.forNodes(Boolean.class, Boolean.FALSE);
    ArrayDeque<Node> queue = new ArrayDeque<>();
    result.put2(start, Boolean.TRUE);
    queue.add(start);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (Edge e : directed ? v.outEdges() : v.edges()) {
        if (Boolean.TRUE.equals(excluded.get2(e))) {
          continue;
        }
        Node w = e.opposite(v);
        if (!Boolean.TRUE.equals(result.get2(w))) {
          result.put2(w, Boolean.TRUE);
          queue.add(w);
        }
      }
    }
    return result;
  }

  /**
   * Stores the core number of every node (the largest k such that the node belongs to the k-core,
   * the largest subgraph in which every node has at least k edges; edges taken as undirected) and
   * returns the largest core number.
   */
  public static int kCores(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> coreNumbers) {
    int n = graph.nodeCount();
    Node[] nodes = graph.getNodeArray();
    int[] degree = new int[n];
    int maxDegree = 0;
    for (Node node : nodes) {
      degree[node.index()] = node.degree();
      maxDegree = Math.max(maxDegree, degree[node.index()]);
    }
    // buckets of nodes by current degree; a node is taken from the lowest non-empty bucket
    List<List<Node>> buckets = new ArrayList<>();
    for (int d = 0; d <= maxDegree; d++) {
      buckets.add(new ArrayList<>());
    }
    for (Node node : nodes) {
      buckets.get(degree[node.index()]).add(node);
    }
    boolean[] removed = new boolean[n];
    int core = 0;
    int done = 0;
    int d = 0;
    while (done < n) {
      List<Node> bucket = buckets.get(d);
      if (bucket.isEmpty()) {
        d++;
        continue;
      }
      Node v = bucket.remove(bucket.size() - 1);
      if (removed[v.index()] || degree[v.index()] != d) {
        continue;
      }
      removed[v.index()] = true;
      done++;
      core = Math.max(core, d);
      coreNumbers.put2(v, core);
      for (Edge e : v.edges()) {
        Node w = e.opposite(v);
        if (!removed[w.index()] && degree[w.index()] > d) {
          degree[w.index()]--;
          buckets.get(degree[w.index()]).add(w);
        }
      }
      // neighbours only drop from above d to d or more, so the lower buckets stay empty
    }
    return core;
  }

  /** The nodes of the k-core: those whose core number is at least k. */
  @Nonnull
  public static NodeList<Node> kCore(@Nonnull Graph graph, int k) {
    Cache<Node, Integer> coreNumbers = ValueMaps.forNodes(Integer.class, 0);
    kCores(graph, coreNumbers);
    NodeList<Node> result = new NodeList<>();
    for (Node node : graph.nodes()) {
      if (coreNumbers.get2(node) >= k) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * Adds edges until the graph is biconnected and returns them. The graph is connected first;
   * then, at every cut node, a neighbour in each of its biconnected components is joined to a
   * neighbour in the next one, until no cut node is left.
   */
  @Nonnull
  public static NodeList<Edge> makeBiconnected(@Nonnull Graph graph) {
    NodeList<Edge> added = new NodeList<>();
    for (Edge e : BiconnectedComponents.makeConnected(graph)) {
      added.add(e);
    }
    if (graph.nodeCount() < 3) {
      return added;
    }
    while (true) {
      Cache<Edge, Integer> componentIds = ValueMaps.forEdges(Integer.class, -1);
      Cache<Node, Boolean> cutNodes = ValueMaps.forNodes(Boolean.class, Boolean.FALSE);
      BiconnectedComponents.splitEdgesByComponent(graph, componentIds, cutNodes);
      boolean changed = false;
      for (Node v : graph.getNodeArray()) {
        if (!Boolean.TRUE.equals(cutNodes.get2(v))) {
          continue;
        }
        // one neighbour per component around v, in edge order
        List<Integer> seen = new ArrayList<>();
        List<Node> representatives = new ArrayList<>();
        for (Edge e : v.edges()) {
          Node w = e.opposite(v);
          Integer id = componentIds.get2(e);
          if (w == v || seen.contains(id)) {
            continue;
          }
          seen.add(id);
          representatives.add(w);
        }
        for (int i = 0; i + 1 < representatives.size(); i++) {
          added.add(graph.createEdge(representatives.get(i), representatives.get(i + 1)));
          changed = true;
        }
        if (changed) {
          // the components changed; compute them again
          break;
        }
      }
      if (!changed) {
        return added;
      }
    }
  }
}
