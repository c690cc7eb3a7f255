package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Collects stars: a center node together with the neighbours that are connected to nothing but
 * the center. In tree mode whole pendant trees hang off the center, so a group is the center
 * with every tree that is attached to the rest of the graph only through it.
 * Nodes flagged under {@link ClusterFactory#flagKey} take part in no group, and a group only
 * holds nodes of the center's type ({@link ClusterFactory#objectKey}).
 */
class HeapEntry extends CompactionBase {
  private int minSize = 3;
  private boolean treeMode;

  public final int getMinSize() {
    return minSize;
  }

  public final void setMinSize(final int minSize) {
    this.minSize = minSize;
  }

  public final boolean isTreeMode() {
    return treeMode;
  }

  public final void setTreeMode(final boolean treeMode) {
    this.treeMode = treeMode;
  }

  @Override
  List<NodeEdgeGroups> buildGroups(final Graph graph) {
    final List<NodeEdgeGroups> result = new ArrayList<>();
    if (graph.getNodes().size() < minSize) {
      return result;
    }
    final ValueMap2<Node, Boolean> ignored = graph.getProperties().lookup(ClusterFactory.flagKey);
    final ValueMap2<Node, Object> types = graph.getProperties().lookup(ClusterFactory.objectKey);

    // the distinct neighbours of each node that may be grouped
    final Map<Node, Set<Node>> neighbours = new HashMap<>();
    for (final Node n : graph.getNodes()) {
      final Set<Node> set = new HashSet<>();
      if (!isIgnored(ignored, n)) {
        for (final Edge e : n.getEdges()) {
          final Node w = e.opposite(n);
          if (w != n && !isIgnored(ignored, w) && sameType(types, n, w)) {
            set.add(w);
          }
        }
      }
      neighbours.put(n, set);
    }
    // degree counted over all neighbours: a node with any other connection is no leaf
    final Map<Node, Integer> degree = new HashMap<>();
    for (final Node n : graph.getNodes()) {
      final Set<Node> all = new HashSet<>();
      for (final Edge e : n.getEdges()) {
        if (!e.isSelfLoop()) {
          all.add(e.opposite(n));
        }
      }
      degree.put(n, all.size());
    }

    // owner of each pendant node: the node it hangs off
    final Map<Node, Node> parent = new HashMap<>();
    if (treeMode) {
      // peel leaves until only nodes with two or more remaining neighbours are left
      final Map<Node, Integer> remaining = new HashMap<>(degree);
      final ArrayDeque<Node> queue = new ArrayDeque<>();
      for (final Node n : graph.getNodes()) {
        if (remaining.get(n) == 1 && !isIgnored(ignored, n)) {
          queue.add(n);
        }
      }
      while (!queue.isEmpty()) {
        final Node leaf = queue.poll();
        if (parent.containsKey(leaf) || remaining.get(leaf) != 1) {
          continue;
        }
        Node owner = null;
        for (final Node w : neighbours.get(leaf)) {
          if (!parent.containsKey(w)) {
            owner = w;
          }
        }
        if (owner == null) {
          continue;
        }
        parent.put(leaf, owner);
        final int left = remaining.get(owner) - 1;
        remaining.put(owner, left);
        if (left == 1 && !isIgnored(ignored, owner)) {
          queue.add(owner);
        }
      }
    } else {
      for (final Node n : graph.getNodes()) {
        if (degree.get(n) == 1 && neighbours.get(n).size() == 1) {
          final Node center = neighbours.get(n).iterator().next();
          // two nodes joined only to each other: the one met first is the center
          if (!(degree.get(center) == 1 && parent.containsKey(center))) {
            parent.put(n, center);
          }
        }
      }
    }

    // group the pendant nodes under the node that is not pendant itself
    final Map<Node, NodeList<Node>> groups = new HashMap<>();
    final List<Node> centers = new ArrayList<>();
    for (final Node n : graph.getNodes()) {
      if (!parent.containsKey(n)) {
        continue;
      }
      Node root = parent.get(n);
      while (parent.containsKey(root)) {
        root = parent.get(root);
      }
      NodeList<Node> members = groups.get(root);
      if (members == null) {
        members = new NodeList<>(root);
        groups.put(root, members);
        centers.add(root);
      }
      members.add(n);
      if (Intersections.abortFlag) {
        break;
      }
    }
    for (final Node center : centers) {
      final NodeList<Node> members = groups.get(center);
      if (members.size() >= minSize) {
        result.add(new NodeEdgeGroups(members));
      }
    }
    return result;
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
