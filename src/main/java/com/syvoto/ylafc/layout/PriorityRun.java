package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Priority-based aggregation. Every node flagged under {@link #FLAG_KEY} heads a cluster; the
 * other nodes join the cluster that a breadth-first search from all flagged nodes at once reaches
 * them from first. The flags and the result map (under {@link #VALUE_KEY}, which receives each
 * node's leaf statistics) are passed through graph data.
 */
class PriorityRun {

  /** The priority nodes, the heads of the clusters. */
  static final NamedKey<Boolean> FLAG_KEY =
      new NamedKey<Boolean>("com.syvoto.ylafc.layout.PriorityRun.FLAG_KEY", false);

  /** The map that receives the leaf statistics of every node. */
  static final NamedKey<ClusterStatistics> VALUE_KEY =
      new NamedKey<ClusterStatistics>("com.syvoto.ylafc.layout.PriorityRun.VALUE_KEY", null);

  private boolean directed;
  private int limit = Integer.MAX_VALUE;
  private int threshold;

  /** Whether the search follows edges only from source to target; otherwise both ways. */
  final void setFlag(boolean directed) {
    this.directed = directed;
  }

  /** The largest number of nodes of a cluster, its head included. */
  final void setLimit(int limit) {
    this.limit = limit;
  }

  /** The smallest number of nodes of a cluster; smaller ones are dissolved into the root. */
  final void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  final void apply(Graph graph) {
    final Cache<Node, Boolean> flags = graph.data().get(FLAG_KEY);
    final Cache<Node, ClusterStatistics> result = graph.data().get(VALUE_KEY);

    // the members of each head's cluster, heads in node order
    final Map<Node, List<Node>> members = new LinkedHashMap<>();
    final Map<Node, Node> headOf = new HashMap<>();
    final ArrayDeque<Node> queue = new ArrayDeque<>();
    for (Node node : graph.nodes()) {
      if (flags != null && Boolean.TRUE.equals(flags.get2(node))) {
        final List<Node> list = new ArrayList<>();
        list.add(node);
        members.put(node, list);
        headOf.put(node, node);
        queue.add(node);
      }
    }

    // A node joins the cluster of the node it is reached from while that cluster is below the
    // limit; a node reached only from full clusters stays unassigned.
    while (!queue.isEmpty()) {
      final Node node = queue.poll();
      final Node head = headOf.get(node);
      final List<Node> cluster = members.get(head);
      for (Edge edge : directed ? node.getOutEdges() : node.edges()) {
        final Node other = edge.opposite(node);
        if (headOf.containsKey(other) || cluster.size() >= limit) {
          continue;
        }
        headOf.put(other, head);
        cluster.add(other);
        queue.add(other);
      }
    }

    final ClusterStatistics root = new ClusterStatistics(null, true);
    for (List<Node> cluster : members.values()) {
      // a cluster of one node, or one below the threshold, is no aggregate
      if (cluster.size() < Math.max(2, threshold)) {
        continue;
      }
      final ClusterStatistics aggregate = new ClusterStatistics(root, true);
      for (Node member : cluster) {
        result.set(member, new ClusterStatistics(aggregate, false));
      }
    }
    for (Node node : graph.nodes()) {
      if (result.get(node) == null) {
        result.set(node, new ClusterStatistics(root, false));
      }
    }
  }

  @Override
  public String toString() {
    return "PriorityRun{" +
           "directed=" + directed +
           ", limit=" + limit +
           ", threshold=" + threshold +
           '}';
  }
}
