package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Finds a cycle of a graph, edges taken as undirected, and lists its edges in the order of a walk
 * around it.
 */
public final class CycleEdges {

  private CycleEdges() {
  }

  /**
   * The edges of the first cycle a depth-first search meets, each sharing a node with the next and
   * the last with the first; an empty list when the graph has no cycle. For a graph that is a single
   * cycle these are all its edges.
   */
  @Nonnull
  public static NodeList<Edge> orderEdges(@Nonnull Graph graph) {
    // 1: on the search path, 2: done
    Map<Node, Integer> state = new HashMap<>();
    Map<Node, Edge> parentEdge = new HashMap<>();
    for (Node start : graph.getNodes()) {
      if (state.containsKey(start)) {
        continue;
      }
      Deque<Node> path = new ArrayDeque<>();
      Deque<Iterator<Edge>> pending = new ArrayDeque<>();
      state.put(start, 1);
      path.push(start);
      pending.push(start.edges().iterator());
      while (!path.isEmpty()) {
        Node node = path.peek();
        Iterator<Edge> it = pending.peek();
        if (!it.hasNext()) {
          state.put(node, 2);
          path.pop();
          pending.pop();
          continue;
        }
        Edge e = it.next();
        if (e == parentEdge.get(node)) {
          continue;
        }
        Node next = e.opposite(node);
        Integer s = state.get(next);
        if (s == null) {
          state.put(next, 1);
          parentEdge.put(next, e);
          path.push(next);
          pending.push(next.edges().iterator());
        } else if (s == 1) {
          // e closes a cycle: the tree path from next down to node, then e back to next
          NodeList<Edge> cycle = new NodeList<>();
          for (Node n = node; n != next; ) {
            Edge pe = parentEdge.get(n);
            cycle.addFirst(pe);
            n = pe.opposite(n);
          }
          cycle.add(e);
          return cycle;
        }
      }
    }
    return new NodeList<>();
  }
}
