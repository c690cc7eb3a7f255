package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.PortMoveMode;
import com.syvoto.ylafc.layout2.PortSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Radial layout of a star: the first node of the node order stays where it is and becomes the
 * center; the other nodes go, in their order, onto rings around it. A ring starts one minimum
 * distance outside the nodes within it, and each node takes a share of the ring as wide as the node
 * plus the minimum distance. The compactness decides how many nodes a ring takes: at 1 a ring
 * takes the nodes that fit at its starting radius and the rest go further out; lower values let a
 * ring take more nodes (1 / compactness times as many) and widen it until they fit; at 0 every node
 * goes onto the first ring. The edges become straight, and their ends are then moved as the policy
 * says (see {@link PortSettings}).
 */
final class RadialLayouter extends AbstractLayouter {
  private double minDistance = 5;
  private double compactness = 0.5;
  private PortMoveMode policy = PortMoveMode.MOVE_PORTS;
  private Comparator<Node> nodeComparator;

  RadialLayouter() {
    super((LayoutContext) null);
  }

  public final double getMinDistance() {
    return minDistance;
  }

  public final void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  public final double getCompactness() {
    return compactness;
  }

  public final void setCompactness(double compactness) {
    this.compactness = compactness;
  }

  @Nonnull
  public final PortMoveMode getPolicy() {
    return policy;
  }

  public final void setPolicy(@Nonnull PortMoveMode policy) {
    this.policy = policy;
  }

  @Nullable
  public final Comparator<Node> getNodeComparator() {
    return nodeComparator;
  }

  /**
   * The order of the nodes: the first is the center, the others fill the rings from the inside. Null
   * keeps the graph order.
   */
  public final void setNodeComparator(@Nullable Comparator<Node> nodeComparator) {
    this.nodeComparator = nodeComparator;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    List<Node> order = new ArrayList<Node>();
    for (Node node : graph.getNodes()) {
      order.add(node);
    }
    if (order.isEmpty()) {
      return;
    }
    if (nodeComparator != null) {
      order.sort(nodeComparator);
    }
    final Point center = order.get(0).getLayout().getCenter();
    double inner = radiusOf(order.get(0));
    int next = 1;
    while (next < order.size()) {
      // the nodes of this ring: its base radius leaves room for the largest of them
      double largest = 0;
      double arcs = 0;
      int end = next;
      while (end < order.size()) {
        final Node node = order.get(end);
        final double r = Math.max(largest, radiusOf(node));
        final double base = inner + minDistance + r;
        final double arc = 2 * radiusOf(node) + minDistance;
        final double capacity = compactness > 0 ? 2 * Math.PI * base / compactness : Double.POSITIVE_INFINITY;
        if (end > next && arcs + arc > capacity) {
          break;
        }
        largest = r;
        arcs += arc;
        end++;
      }
      final double radius = Math.max(inner + minDistance + largest, arcs / (2 * Math.PI));
      double angle = 0;
      for (int i = next; i < end; i++) {
        final Node node = order.get(i);
        final double share = (2 * radiusOf(node) + minDistance) / arcs * 2 * Math.PI;
        final double theta = angle + share / 2;
        node.getLayout().setCenter(new Point(center.x + radius * Math.cos(theta), center.y + radius * Math.sin(theta)));
        angle += share;
      }
      inner = radius + largest;
      next = end;
    }
    for (Edge edge : graph.getEdges()) {
      edge.clearBends();
    }
    final PortSettings ports = new PortSettings();
    ports.setMode(policy);
    ports.apply(graph);
  }

  /** Half the diagonal of the node, so that nodes a radius apart do not overlap in any direction. */
  private static double radiusOf(Node node) {
    return Math.hypot(node.getLayout().getWidth(), node.getLayout().getHeight()) / 2;
  }
}
