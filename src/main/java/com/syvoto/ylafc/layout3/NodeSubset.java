package com.syvoto.ylafc.layout3;

import java.util.ArrayDeque;
import java.util.HashMap;

import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The nodes a layout run may move, read from the scope of each node
 * ({@link LayoutContext3#AFFECTED_KEY}): AFFECTED nodes belong to it; a node with
 * INCLUDE_EXTENDED_NEIGHBORHOOD also brings in the nodes up to two edges away, one with
 * INCLUDE_CLOSE_NODES its direct neighbours. Nodes brought in that way are expanded; their degree
 * is their distance in edges from the node that brought them in.
 */
final class NodeSubset {
  private final HashMap<Node, Integer> distances = new HashMap<>();

  private NodeSubset() {
  }

  /**
   * The subset that the graph's scope map describes, or null when the graph has no scope map (the
   * whole graph may move).
   */
  @Nullable
  static NodeSubset of(Graph graph) {
    ValueMap2<Node, AffectionMode> scopes = graph.getDataRegistry().get(LayoutContext3.AFFECTED_KEY);
    if (scopes == null) {
      return null;
    }
    NodeSubset subset = new NodeSubset();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    HashMap<Node, Integer> reach = new HashMap<>();
    for (Node node : graph.getNodes()) {
      AffectionMode mode = scopes.get2(node);
      if (mode == null || mode == AffectionMode.FIXED) {
        continue;
      }
      subset.distances.put(node, 0);
      int range = mode == AffectionMode.INCLUDE_EXTENDED_NEIGHBORHOOD ? 2 : mode == AffectionMode.INCLUDE_CLOSE_NODES ? 1 : 0;
      if (range > 0) {
        reach.put(node, range);
        queue.add(node);
      }
    }
    // breadth first from every expanding node; a node keeps its smallest distance
    while (!queue.isEmpty()) {
      Node node = queue.poll();
      int distance = subset.distances.get(node);
      int range = reach.get(node);
      if (range <= 0) {
        continue;
      }
      for (Node neighbor : node.neighbors()) {
        Integer known = subset.distances.get(neighbor);
        Integer left = reach.get(neighbor);
        if (known == null || known > distance + 1 || left == null || left < range - 1) {
          subset.distances.put(neighbor, known == null ? distance + 1 : Math.min(known, distance + 1));
          reach.put(neighbor, left == null ? range - 1 : Math.max(left, range - 1));
          queue.add(neighbor);
        }
      }
    }
    return subset;
  }

  boolean contains(Node node) {
    return distances.containsKey(node);
  }

  /** Whether the node is in the subset only because a neighbouring scope brought it in. */
  boolean isExpanded(Node node) {
    Integer distance = distances.get(node);
    return distance != null && distance > 0;
  }

  /** The distance in edges from the subset node that brought the node in; 0 for subset nodes. */
  int getDegree(Node node) {
    Integer distance = distances.get(node);
    return distance == null ? 0 : distance;
  }
}
