/*
 * Finds up to k cheapest simple paths by Yen's method. find takes the cheapest path from shortest,
 * then branches at every node of the path it accepted last, asking shortest for a spur path that
 * avoids some edges and the root's earlier nodes. Each root plus its spur path becomes a candidate
 * in a cost-ordered queue, and the cheapest candidate becomes the next accepted path. This repeats
 * until k paths are found or no candidates remain.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The k cheapest simple paths (no node twice) from a source to a target along the edge
 * directions, by Yen's algorithm. Missing costs count as 1.
 */
final class SimpleKShortestPaths {

  /** Up to k paths, cheapest first, each as its list of edges. */
  Iterable<NodeList<Edge>> find(Graph graph, ValueMap2<Edge, Double> costs, Node source, Node target, int k) {
    final List<NodeList<Edge>> result = new ArrayList<>();
    if (k <= 0) {
      return result;
    }
    final List<Edge> first = shortest(costs, source, target, new HashSet<>(), new HashSet<>());
    if (first == null) {
      return result;
    }
    final List<List<Edge>> found = new ArrayList<>();
    found.add(first);
    final PriorityQueue<List<Edge>> candidates =
        new PriorityQueue<>((a, b) -> Double.compare(total(costs, a), total(costs, b)));
    // List equality is element-wise, so the same edge sequence reached from two spur nodes is
    // queued only once.
    final Set<List<Edge>> known = new HashSet<>();
    known.add(first);
    while (found.size() < k) {
      final List<Edge> last = found.get(found.size() - 1);
      // The spur node is where the root of length i ends: the source for i = 0, then the target of
      // edge i - 1, as updated at the end of the loop.
      Node spur = source;
      for (int i = 0; i < last.size(); i++) {
        final List<Edge> root = last.subList(0, i);
        final Set<Edge> removedEdges = new HashSet<>();
        for (List<Edge> path : found) {
          // Each accepted path that shares this root has its next edge banned, so the spur path
          // leaves the root differently; for accepted paths [a, b] and [a, c] at i = 1, both b and
          // c are banned.
          if (path.size() > i && path.subList(0, i).equals(root)) {
            removedEdges.add(path.get(i));
          }
        }
        final Set<Node> removedNodes = new HashSet<>();
        Node walk = source;
        // Adds the source and every root node except the spur node, so the spur path cannot
        // revisit the root and the candidate stays simple.
        for (Edge e : root) {
          removedNodes.add(walk);
          walk = e.target();
        }
        final List<Edge> spurPath = shortest(costs, spur, target, removedEdges, removedNodes);
        if (spurPath != null) {
          final List<Edge> candidate = new ArrayList<>(root);
          candidate.addAll(spurPath);
          if (known.add(candidate)) {
            candidates.add(candidate);
          }
        }
        spur = last.get(i).target();
      }
      // Fewer than k paths exist, and the ones found so far are returned.
      if (candidates.isEmpty()) {
        break;
      }
      found.add(candidates.poll());
    }
    for (List<Edge> path : found) {
      result.add(new NodeList<>(path));
    }
    return result;
  }

  private static double cost(ValueMap2<Edge, Double> costs, Edge e) {
    final Double c = costs != null ? costs.get2(e) : null;
    return c != null ? c : 1.0;
  }

  private static double total(ValueMap2<Edge, Double> costs, List<Edge> path) {
    double sum = 0;
    for (Edge e : path) {
      sum += cost(costs, e);
    }
    return sum;
  }

  /** Dijkstra from source to target avoiding the given edges and nodes; null when unreachable. */
  private static List<Edge> shortest(ValueMap2<Edge, Double> costs, Node source, Node target,
      Set<Edge> removedEdges, Set<Node> removedNodes) {
    final Map<Node, Double> dist = new HashMap<>();
    final Map<Node, Edge> pred = new HashMap<>();
    final Set<Node> settled = new HashSet<>();
    // Each entry pairs a distance with a node; stale entries for an already settled node are
    // skipped below.
    final PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
    dist.put(source, 0.0);
    queue.add(new Object[]{0.0, source});
    while (!queue.isEmpty()) {
      final Object[] top = queue.poll();
      final Node v = (Node) top[1];
      if (!settled.add(v)) {
        continue;
      }
      if (v == target) {
        break;
      }
      for (Edge e : v.outEdges()) {
        final Node w = e.target();
        if (removedEdges.contains(e) || removedNodes.contains(w) || settled.contains(w)) {
          continue;
        }
        final double d = dist.get(v) + cost(costs, e);
        final Double old = dist.get(w);
        if (old == null || d < old) {
          dist.put(w, d);
          pred.put(w, e);
          queue.add(new Object[]{d, w});
        }
      }
    }
    if (!settled.contains(target)) {
      return null;
    }
    final List<Edge> path = new ArrayList<>();
    Node v = target;
    // Walks predecessor edges back from the target; when the source equals the target, the path is
    // empty.
    while (v != source) {
      final Edge e = pred.get(v);
      path.add(0, e);
      v = e.source();
    }
    return path;
  }
}
