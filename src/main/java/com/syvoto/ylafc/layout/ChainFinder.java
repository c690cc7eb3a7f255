package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Collects cycles: rings of nodes with exactly two edges each, either a ring on its own or a ring
 * that meets the rest of the graph in a single node, which then belongs to the cycle as well.
 * Nodes flagged under {@link ClusterFactory#flagKey} take part in no cycle, and all nodes of a
 * cycle share one type ({@link ClusterFactory#objectKey}).
 */
class ChainFinder extends CompactionBase {
  private int minSize = 3;

  public final int getMinSize() {
    return minSize;
  }

  public final void setMinSize(final int minSize) {
    this.minSize = minSize;
  }

  @Override
  List<NodeEdgeGroups> buildGroups(final Graph graph) {
    final List<NodeEdgeGroups> result = new ArrayList<>();
    if (graph.getNodes().size() < minSize) {
      return result;
    }
    final ValueMap2<Node, Boolean> ignored = graph.getProperties().lookup(ClusterFactory.flagKey);
    final ValueMap2<Node, Object> types = graph.getProperties().lookup(ClusterFactory.objectKey);

    final Set<Node> visited = new HashSet<>();
    for (final Node start : graph.getNodes()) {
      if (visited.contains(start) || !isRingNode(start, ignored)) {
        continue;
      }
      visited.add(start);
      final Edge[] ends = ringEdges(start);
      // walk in both directions while the nodes are ring nodes of the same type
      final NodeList<Node> forward = new NodeList<>();
      final Node endA = walk(start, ends[0], ignored, types, visited, forward);
      final NodeList<Node> backward = new NodeList<>();
      final Node endB = endA == start ? start : walk(start, ends[1], ignored, types, visited, backward);

      final NodeList<Node> members = new NodeList<>();
      for (final Node n : backward) {
        members.addFirst(n);
      }
      members.add(start);
      members.appendAll(forward);
      if (endA == start) {
        // a ring on its own: the walk came back to its start
        members.removeLast();
      } else if (endA != null && endA == endB && !isIgnored(ignored, endA)
          && sameType(types, start, endA) && !members.contains(endA)) {
        // both ends of the path meet the same node, which closes the cycle
        members.add(endA);
      } else {
        continue;
      }
      if (members.size() >= minSize) {
        result.add(new NodeEdgeGroups(members));
      }
      if (Intersections.abortFlag) {
        break;
      }
    }
    return result;
  }

  /**
   * Follows the path from start over the given edge, appending the ring nodes met, and returns
   * the first node where the path stops being a ring path (start itself, appended once more, when
   * the ring closes).
   */
  private static Node walk(final Node start, final Edge first, final ValueMap2<Node, Boolean> ignored,
      final ValueMap2<Node, Object> types, final Set<Node> visited, final NodeList<Node> out) {
    Node current = start;
    Edge via = first;
    while (true) {
      final Node next = via.opposite(current);
      if (next == start) {
        out.add(start);
        return start;
      }
      if (!isRingNode(next, ignored) || !sameType(types, start, next) || visited.contains(next)) {
        return next;
      }
      visited.add(next);
      out.add(next);
      final Edge[] edges = ringEdges(next);
      via = edges[0] == via ? edges[1] : edges[0];
      current = next;
    }
  }

  private static boolean isRingNode(final Node n, final ValueMap2<Node, Boolean> ignored) {
    return !isIgnored(ignored, n) && ringEdges(n) != null;
  }

  /** The two edges of a node that has exactly two edges besides self-loops, otherwise null. */
  private static Edge[] ringEdges(final Node n) {
    final Edge[] result = new Edge[2];
    int count = 0;
    for (final Edge e : n.getEdges()) {
      if (e.isSelfLoop()) {
        continue;
      }
      if (count == 2) {
        return null;
      }
      result[count++] = e;
    }
    return count == 2 ? result : null;
  }

  private static boolean isIgnored(final ValueMap2<Node, Boolean> ignored, final Node n) {
    if (ignored == null) {
      return false;
    }
    final Boolean flag = ignored.get2(n);
    return flag != null && flag;
  }

  private static boolean sameType(final ValueMap2<Node, Object> types, final Node a, final Node b) {
    return types == null || Objects.equals(types.get2(a), types.get2(b));
  }
}
