package com.syvoto.ylafc.routing;

import java.util.PriorityQueue;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Puts the nodes of a graph in a sequence that respects the edge types: an edge of type 1 has its
 * source before its target, one of type 2 its target before its source, one of type 0 either way.
 * The sequence starts at the source; the next node is always one whose constrained predecessors
 * are all placed, and among those the one joined to the most placed nodes (prioritized edges
 * count twice), so that neighbours stay close; on equal counts the node reached last wins, which
 * keeps the walk going into depth. Where no node is free (a cycle of typed edges) the one with
 * the fewest unplaced predecessors is taken.
 */
final class OrderedSequenceSource {
  private Graph graph;
  private Node source;
  private ValueMap2<Edge, Integer> edgeType;
  private ValueMap2<Edge, Boolean> prioritized;

  public void initialize(Graph graph) {
    this.graph = graph;
  }

  public void setSource(Node source) {
    this.source = source;
  }

  public Node getSource() {
    return source;
  }

  public void setEdgeType(ValueMap2<Edge, Integer> edgeType) {
    this.edgeType = edgeType;
  }

  public void setPrioritized(ValueMap2<Edge, Boolean> prioritized) {
    this.prioritized = prioritized;
  }

  /** The type of the edge: 1 source first, 2 target first, 0 free. */
  public int typeOf(Edge edge) {
    Integer type = edgeType != null ? edgeType.get(edge) : null;
    return type != null ? type.intValue() : 0;
  }

  /** The end of the edge that must come first, or null for a free edge. */
  public Node before(Edge edge) {
    switch (typeOf(edge)) {
      case 1:
        return edge.source();
      case 2:
        return edge.target();
      default:
        return null;
    }
  }

  private int weightOf(Edge edge) {
    Boolean value = prioritized != null ? prioritized.get(edge) : null;
    return value != null && value.booleanValue() ? 2 : 1;
  }

  /** The sequence from the source set with setSource. */
  public NodeList<Node> getNodes() {
    return getNodes(source);
  }

  /** The sequence from the given start node (null: the first free node). */
  public NodeList<Node> getNodes(Node start) {
    int n = graph.nodeCount();
    Node[] nodes = graph.getNodeArray();
    int[] pending = new int[n];
    int[] score = new int[n];
    long[] stamp = new long[n];
    boolean[] placed = new boolean[n];
    for (Edge edge : graph.edges()) {
      Node first = before(edge);
      if (first != null && !edge.isSelfLoop()) {
        pending[edge.opposite(first).index()]++;
      }
    }
    // entries: {score, stamp, index}; stale entries are skipped when polled
    PriorityQueue<long[]> free = new PriorityQueue<long[]>((a, b) -> {
      if (a[0] != b[0]) {
        return a[0] > b[0] ? -1 : 1;
      }
      if (a[1] != b[1]) {
        return a[1] > b[1] ? -1 : 1;
      }
      return Long.compare(a[2], b[2]);
    });
    long clock = 0;
    for (int i = 0; i < n; i++) {
      if (pending[i] == 0) {
        free.add(new long[] {0, 0, i});
      }
    }
    NodeList<Node> result = new NodeList<Node>();
    Node next = start != null && start.index() < n && nodes[start.index()] == start ? start : null;
    while (result.size() < n) {
      if (next == null) {
        while (!free.isEmpty()) {
          long[] entry = free.poll();
          int i = (int) entry[2];
          if (!placed[i] && pending[i] == 0 && entry[0] == score[i] && entry[1] == stamp[i]) {
            next = nodes[i];
            break;
          }
        }
      }
      if (next == null) {
        // a cycle of typed edges: the node with the fewest unplaced predecessors
        int best = -1;
        for (int i = 0; i < n; i++) {
          if (!placed[i] && (best < 0 || pending[i] < pending[best] || pending[i] == pending[best] && score[i] > score[best])) {
            best = i;
          }
        }
        next = nodes[best];
      }
      int index = next.index();
      placed[index] = true;
      result.add(next);
      ++clock;
      for (Edge edge : next.edges()) {
        Node other = edge.opposite(next);
        int o = other.index();
        if (placed[o]) {
          continue;
        }
        if (before(edge) == next) {
          pending[o]--;
        }
        score[o] += weightOf(edge);
        stamp[o] = clock;
        if (pending[o] == 0) {
          free.add(new long[] {score[o], stamp[o], o});
        }
      }
      next = null;
    }
    return result;
  }

  /** The sum over all edges of the distance of their ends in the sequence, weighted. */
  public long spanOf(NodeList<Node> sequence) {
    int[] position = new int[graph.nodeCount()];
    int p = 0;
    for (Node node : sequence) {
      position[node.index()] = ++p;
    }
    long sum = 0;
    for (Edge edge : graph.edges()) {
      sum += (long) weightOf(edge) * Math.abs(position[edge.source().index()] - position[edge.target().index()]);
    }
    return sum;
  }
}
