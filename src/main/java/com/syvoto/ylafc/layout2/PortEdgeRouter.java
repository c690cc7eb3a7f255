package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.graph.NodeHierarchy;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the port edges of the recursive group layout ({@link Keys}): the edges between a group
 * node and one of its own descendants. A group node with port edges is flagged: while its content
 * is laid out the group node is hidden, so the content's layout does not see these edges, and
 * afterwards the group is fitted around its content here. At the end each port edge runs straight
 * from its inner node to the side of the group it left at the start.
 */
final class PortEdgeRouter {
  private final Graph graph;
  private final NodeHierarchy hierarchy;

  /** The port edges with the side of the group node they left at the start. */
  private final LinkedHashMap<Edge, PortSide> portEdges = new LinkedHashMap<>();

  /** The group nodes with port edges. */
  private final HashSet<Node> flagged = new HashSet<>();

  PortEdgeRouter(@Nonnull Graph graph, @Nonnull NodeHierarchy hierarchy) {
    this.graph = graph;
    this.hierarchy = hierarchy;
  }

  /** Records the port edges and, from their paths, the side of the group each one leaves. */
  void storePoints() {
    portEdges.clear();
    for (Edge edge : graph.getEdges()) {
      Node group = groupEndOf(edge);
      if (group != null) {
        Point[] path = edge.getPath();
        Point groupEnd = group == edge.getSource() ? path[0] : path[path.length - 1];
        portEdges.put(edge, nearestSide(group.getLayout().getBounds(), groupEnd));
      }
    }
  }

  /** Flags the group nodes that have port edges. */
  void computeNodeFlags() {
    flagged.clear();
    for (Edge edge : portEdges.keySet()) {
      flagged.add(groupEndOf(edge));
    }
  }

  boolean isFlagged(@Nullable Node node) {
    return node != null && flagged.contains(node);
  }

  boolean isPortEdge(@Nonnull Edge edge) {
    return portEdges.containsKey(edge);
  }

  /** Whether the edge is a port edge that starts at its group node. */
  boolean isSourcePortEdge(@Nonnull Edge edge) {
    return isPortEdge(edge) && groupEndOf(edge) == edge.getSource();
  }

  /** Whether the edge is a port edge that ends at its group node. */
  boolean isTargetPortEdge(@Nonnull Edge edge) {
    return isPortEdge(edge) && groupEndOf(edge) == edge.getTarget();
  }

  /**
   * Adds the candidates given for the group ends of the port edges of the group node to the list
   * and returns the number of its port edges without candidates, each of which needs a port of its
   * own on the group border.
   */
  int assignBends(@Nonnull Node group, @Nonnull NodeList<LabelSet> candidates,
      @Nullable Cache<Edge, ElementList> sourceCandidates, @Nullable Cache<Edge, ElementList> targetCandidates) {
    int withoutCandidates = 0;
    for (Edge edge : portEdges.keySet()) {
      if (groupEndOf(edge) != group) {
        continue;
      }
      Cache<Edge, ElementList> map = edge.getSource() == group ? sourceCandidates : targetCandidates;
      ElementList list = map != null ? map.get2(edge) : null;
      if (list != null && !list.entries.isEmpty()) {
        candidates.appendAll(list.entries);
      } else {
        withoutCandidates++;
      }
    }
    return withoutCandidates;
  }

  /**
   * Called after a stage has laid out a content: each flagged group node that is hidden while all
   * its children are in the graph (the group whose content just ran) is fitted around its
   * children.
   */
  void beginRouting() {
    for (Node group : flagged) {
      if (graph.containsNode(group)) {
        continue;
      }
      NodeList<Node> children = hierarchy.getChildren(group);
      if (children.size() == 0) {
        continue;
      }
      boolean allShown = true;
      for (Node child : children) {
        if (!graph.containsNode(child)) {
          allShown = false;
          break;
        }
      }
      if (allShown) {
        group.getLayout().setFrame(EdgeRouteUtils.computeNodeBounds(children));
      }
    }
  }

  /**
   * Routes each port edge straight from the center of its inner node to the side of the group it
   * left at the start, meeting that side at the point nearest to the inner node.
   */
  void applyPortRouting() {
    for (java.util.Map.Entry<Edge, PortSide> entry : portEdges.entrySet()) {
      Edge edge = entry.getKey();
      if (!graph.containsEdge(edge)) {
        continue;
      }
      Node group = groupEndOf(edge);
      Node inner = edge.getOpposite(group);
      Rectangle box = group.getLayout().getBounds();
      Point c = inner.getLayout().getCenter();
      Point port = pointOnSide(box, entry.getValue(), c);
      edge.clearBends();
      if (group == edge.getSource()) {
        edge.setSourcePoint(port);
        edge.setTargetPoint(c);
      } else {
        edge.setSourcePoint(c);
        edge.setTargetPoint(port);
      }
    }
  }

  /** Forgets the port edges and flags. */
  void clear() {
    portEdges.clear();
    flagged.clear();
  }

  /** The end of the edge that is an ancestor of the other end, or null. */
  @Nullable
  private Node groupEndOf(@Nonnull Edge edge) {
    Node source = edge.getSource();
    Node target = edge.getTarget();
    if (source == target) {
      return null;
    }
    if (isAncestor(source, target)) {
      return source;
    }
    if (isAncestor(target, source)) {
      return target;
    }
    return null;
  }

  private boolean isAncestor(Node ancestor, Node node) {
    if (!hierarchy.isGroupNode(ancestor)) {
      return false;
    }
    for (Node p = hierarchy.getParent(node); p != null; p = hierarchy.getParent(p)) {
      if (p == ancestor) {
        return true;
      }
    }
    return false;
  }

  private static PortSide nearestSide(Rectangle box, Point p) {
    double top = Math.abs(p.y - box.y);
    double bottom = Math.abs(box.y + box.height - p.y);
    double left = Math.abs(p.x - box.x);
    double right = Math.abs(box.x + box.width - p.x);
    double min = Math.min(Math.min(top, bottom), Math.min(left, right));
    if (min == top) {
      return PortSide.TOP;
    }
    if (min == bottom) {
      return PortSide.BOTTOM;
    }
    return min == left ? PortSide.LEFT : PortSide.RIGHT;
  }

  private static Point pointOnSide(Rectangle box, PortSide side, Point p) {
    double x = Math.max(box.x, Math.min(box.x + box.width, p.x));
    double y = Math.max(box.y, Math.min(box.y + box.height, p.y));
    if (side == PortSide.TOP) {
      return new Point(x, box.y);
    }
    if (side == PortSide.BOTTOM) {
      return new Point(x, box.y + box.height);
    }
    if (side == PortSide.LEFT) {
      return new Point(box.x, y);
    }
    return new Point(box.x + box.width, y);
  }
}
