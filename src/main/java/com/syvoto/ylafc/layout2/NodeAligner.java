package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Measures the room that the children of a chain root take: the bounds of the children and of the
 * edges among them, grown by the spacing on every side. In label mode the children's labels count
 * too.
 */
final class NodeAligner {

  private double spacing;

  private boolean mode;

  /** The free room kept around the children. */
  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  double getSpacing() {
    return spacing;
  }

  /** Whether the node labels of the children count for their bounds. */
  void setMode(boolean mode) {
    this.mode = mode;
  }

  boolean getMode() {
    return mode;
  }

  /** The bounds of the children and the edges among them, grown by the spacing; the root's bounds when it has no children. */
  @Nonnull
  Rectangle computeBounds(@Nonnull Graph graph, @Nonnull Node root, @Nonnull Iterable<Node> children) {
    Map<Node, Boolean> members = new IdentityHashMap<>();
    List<Node> nodes = new ArrayList<>();
    for (Node child : children) {
      members.put(child, Boolean.TRUE);
      nodes.add(child);
    }
    if (nodes.isEmpty()) {
      return root.getLayout().getBounds();
    }
    List<Edge> edges = new ArrayList<>();
    for (Node child : nodes) {
      for (Edge edge : child.getOutEdges()) {
        if (members.containsKey(edge.getTarget())) {
          edges.add(edge);
        }
      }
    }
    Rectangle bounds = EdgeRouteUtils.computeBoundsFor(graph, nodes, edges, mode, false, false);
    return new Rectangle(bounds.x - spacing, bounds.y - spacing, bounds.width + 2 * spacing, bounds.height + 2 * spacing);
  }
}
