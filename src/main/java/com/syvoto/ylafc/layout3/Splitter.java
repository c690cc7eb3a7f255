package com.syvoto.ylafc.layout3;

import java.util.Comparator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.bcc.ConfigElement;
import com.syvoto.ylafc.util.NodeList;

/**
 * Orders the nodes of a graph around a centre for a ring: by the angle of their centres as seen
 * from the centre, with the ring cut open at the widest empty angle, so that the first and the last
 * node are the two that enclose it.
 */
final class Splitter implements ConfigElement {
  @Nonnull
  private Point center = new Point(0, 0);

  @Nonnull
  Point getCenter() {
    return center;
  }

  void setCenter(@Nonnull Point center) {
    this.center = center;
  }

  /**
   * The nodes of the graph in ring order around the centre, starting after the widest gap between
   * the angles of two neighbouring nodes.
   */
  @Nonnull
  NodeList<Node> split(@Nonnull Graph graph) {
    NodeList<Node> order = new NodeList<Node>();
    for (Node node : graph.nodes()) {
      order.add(node);
    }
    if (order.size() < 2) {
      return order;
    }
    order.sort(Comparator.comparingDouble(this::angleOf));
    Node[] nodes = order.toArray(new Node[0]);
    // The gap before node i; the one before the first node closes the circle.
    int start = 0;
    double widest = -1;
    for (int i = 0; i < nodes.length; i++) {
      double previous = angleOf(nodes[(i + nodes.length - 1) % nodes.length]);
      double gap = angleOf(nodes[i]) - previous;
      if (gap < 0 || i == 0) {
        gap += 2 * Math.PI;
      }
      if (gap > widest) {
        widest = gap;
        start = i;
      }
    }
    NodeList<Node> result = new NodeList<Node>();
    for (int i = 0; i < nodes.length; i++) {
      result.add(nodes[(start + i) % nodes.length]);
    }
    return result;
  }

  private double angleOf(Node node) {
    return Math.atan2(node.getLayout().getCenterY() - center.y, node.getLayout().getCenterX() - center.x);
  }
}
