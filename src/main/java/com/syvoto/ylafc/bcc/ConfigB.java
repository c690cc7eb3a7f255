package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Compact disk layout: places the nodes on a grid of concentric rings around the origin, the
 * first node in the center. All ring cells are as large as the largest node plus the minimum node
 * distance; in strict mode, where sizes are diagonals, no two nodes come closer than that distance.
 */
public class ConfigB extends StagedLayouter {
  private double minimumNodeDistance = 5;
  private boolean strictMode;
  private Comparator<Node> comparator;

  public ConfigB() {
  }

  public final double getMinimumNodeDistance() {
    return minimumNodeDistance;
  }

  public final void setMinimumNodeDistance(double minimumNodeDistance) {
    this.minimumNodeDistance = minimumNodeDistance;
  }

  /**
   * @return whether node sizes are measured by their diagonal, so that the minimum distance holds
   * in every direction; otherwise by their larger side, which packs tighter.
   */
  public final boolean isStrictMode() {
    return strictMode;
  }

  public final void setStrictMode(boolean strictMode) {
    this.strictMode = strictMode;
  }

  /**
   * @return the order in which the nodes fill the disk from the center outwards; null keeps the
   * graph order.
   */
  @Nullable
  public final Comparator<Node> getComparator() {
    return comparator;
  }

  public final void setComparator(@Nullable Comparator<Node> comparator) {
    this.comparator = comparator;
  }

  @Override
  protected void process(@Nonnull Graph graph) {
    NodeList<Node> nodes = new NodeList<Node>();
    for (Node node : graph.getNodes()) {
      nodes.add(node);
    }
    placeDisk(nodes);
  }

  /**
   * Places the nodes in the disk, sorted by the comparator if there is one.
   * @return the radius of the disk around the origin that holds all node boxes
   */
  final double placeDisk(@Nonnull NodeList<Node> nodes) {
    List<Node> order = new ArrayList<Node>();
    for (Node node : nodes) {
      order.add(node);
    }
    if (comparator != null) {
      order.sort(comparator);
    }
    if (order.isEmpty()) {
      return 0;
    }
    double largest = 0;
    for (Node node : order) {
      largest = Math.max(largest, sizeOf(node));
    }
    double cell = largest + minimumNodeDistance;
    order.get(0).getLayout().setCenter(new Point(0, 0));
    int placed = 1;
    int ring = 0;
    while (placed < order.size()) {
      ring++;
      // A ring of radius k * cell holds floor(2 * pi * k) cells; neighbors on it are at least one
      // cell apart.
      int capacity = (int) Math.floor(2 * Math.PI * ring);
      int onRing = Math.min(capacity, order.size() - placed);
      double step = 2 * Math.PI / onRing;
      double offset = (ring % 2 == 0) ? step / 2 : 0;
      for (int i = 0; i < onRing; i++) {
        double theta = offset + i * step;
        order.get(placed++).getLayout().setCenter(
            new Point(ring * cell * Math.cos(theta), ring * cell * Math.sin(theta)));
      }
    }
    return ring * cell + largest / 2;
  }

  private double sizeOf(Node node) {
    double w = node.getLayout().getWidth();
    double h = node.getLayout().getHeight();
    return strictMode ? Math.sqrt(w * w + h * h) : Math.max(w, h);
  }
}
