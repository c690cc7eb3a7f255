package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single cycle layout: places nodes on one circle around the origin. Each node takes a piece of
 * the circle as long as its size plus the node spacing; the radius is the one the nodes need, but
 * never less than {@link #getRadius()}.
 */
public class ConfigC extends StagedLayouter {
  /**
   * The nodes to place, in this order; when null, all nodes of the graph in the order of a
   * depth-first search along their edges (the order around a cycle).
   */
  public Iterable<Node> nodes;

  private Graph graph;
  private NodeList<Node> resultNodes = new NodeList<Node>();
  private double radius;
  private double currentRadius;
  private double maxNodeSize;
  private double angle;
  private int nodeSpacing = 20;
  private boolean routing;
  private boolean incremental;

  public ConfigC() {
  }

  /**
   * @return the smallest radius of the circle.
   */
  public final double getRadius() {
    return radius;
  }

  public final void setRadius(double radius) {
    this.radius = radius;
  }

  /**
   * @return the free space between two neighboring nodes on the circle.
   */
  public final int getNodeSpacing() {
    return nodeSpacing;
  }

  public final void setNodeSpacing(int nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  /**
   * @return whether the edges between the placed nodes are drawn straight (their bends removed)
   * after the placement.
   */
  public final boolean isRouting() {
    return routing;
  }

  public final void setRouting(boolean routing) {
    this.routing = routing;
  }

  /**
   * @return whether the nodes keep their cyclic order: they are placed in the order of their
   * current angle around their common center.
   */
  public final boolean isIncremental() {
    return incremental;
  }

  public final void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

  /**
   * @return the angle (in degrees, clockwise from the positive x axis) at which the first node is
   * placed.
   */
  public final double getAngle() {
    return angle;
  }

  public final void setAngle(double angle) {
    this.angle = angle;
  }

  /**
   * @return the radius of the last placement.
   */
  public final double getCurrentRadius() {
    return currentRadius;
  }

  /**
   * @return the largest node diameter (diagonal of the node box) of the nodes of the last
   * placement.
   */
  public final double getMaxNodeSize() {
    return maxNodeSize;
  }

  /**
   * @return the graph of the current run.
   */
  protected final Graph graph() {
    return graph;
  }

  /**
   * @return the nodes of the last placement, in their order on the circle.
   */
  protected final NodeList<Node> resultNodes() {
    return resultNodes;
  }

  protected final void setResultNodes(@Nonnull NodeList<Node> nodes) {
    this.resultNodes = nodes;
  }

  /**
   * @return whether the graph holds a custom partition per node.
   */
  protected final boolean isGroupLayout() {
    return graph != null && graph.getDataProvider().lookup(BccKeys.NODE_GROUPING) != null;
  }

  /**
   * Takes the given nodes as the ones to place and measures them.
   */
  protected final void initNodes(@Nonnull NodeList<Node> order) {
    resultNodes = order;
    maxNodeSize = 0;
    for (Node node : order) {
      maxNodeSize = Math.max(maxNodeSize, sizeOf(node));
    }
  }

  /**
   * @return the length of circle that the current nodes need: their diameters plus one node
   * spacing each.
   */
  protected final double circumference() {
    double length = 0;
    for (Node node : resultNodes) {
      length += sizeOf(node) + nodeSpacing;
    }
    return length;
  }

  static double sizeOf(Node node) {
    double w = node.getLayout().getWidth();
    double h = node.getLayout().getHeight();
    return Math.sqrt(w * w + h * h);
  }

  @Override
  protected void process(@Nonnull Graph graph) {
    this.graph = graph;
    NodeList<Node> order = new NodeList<Node>();
    if (nodes != null) {
      for (Node node : nodes) {
        if (graph.containsNode(node)) {
          order.add(node);
        }
      }
    } else {
      for (Node node : graph.getNodes()) {
        order.add(node);
      }
      order = CircularLayouter.traversal(order, false);
    }
    if (incremental) {
      sortByAngle(order);
    }
    layoutNodes((TypedIterable<Node>) order, getRadius());
    if (routing) {
      for (Node node : order) {
        for (Edge edge : node.outEdges()) {
          edge.clearBends();
        }
      }
    }
  }

  private static void sortByAngle(NodeList<Node> order) {
    if (order.size() < 2) {
      return;
    }
    double cx = 0;
    double cy = 0;
    for (Node node : order) {
      cx += node.getLayout().getCenterX();
      cy += node.getLayout().getCenterY();
    }
    final double centerX = cx / order.size();
    final double centerY = cy / order.size();
    order.sort(Comparator.comparingDouble((Node node) -> Math.atan2(
        node.getLayout().getCenterY() - centerY, node.getLayout().getCenterX() - centerX)));
  }

  /**
   * Places the nodes on a circle around the origin.
   * @param childNodes the nodes in their order on the circle
   * @param radius the smallest radius
   */
  public void layoutNodes(@Nonnull TypedIterable<Node> childNodes, double radius) {
    place(new NodeList<Node>(childNodes), radius);
  }

  /**
   * Places the nodes on a circle around the origin.
   * @param nodeOrder the nodes in their order on the circle
   * @param radius the smallest radius
   * @return the radius of the circle
   */
  public double layoutNodes(@Nonnull NodeList<Node> nodeOrder, double radius) {
    return place(nodeOrder, radius);
  }

  /**
   * A single node with no smallest radius goes to the origin. Otherwise the radius is large enough
   * for the circumference the nodes need and keeps two nodes of the largest size apart by the
   * spacing.
   */
  private double place(@Nullable NodeList<Node> order, double minRadius) {
    if (order == null) {
      order = new NodeList<Node>();
    }
    initNodes(order);
    int count = order.size();
    if (count == 0) {
      currentRadius = minRadius;
      return currentRadius;
    }
    if (count == 1 && minRadius <= 0) {
      order.first().getLayout().setCenter(new Point(0, 0));
      currentRadius = 0;
      return currentRadius;
    }
    double length = circumference();
    double r = Math.max(minRadius, length / (2 * Math.PI));
    if (count > 1) {
      r = Math.max(r, (maxNodeSize + nodeSpacing) / (2 * Math.sin(Math.PI / count)));
    }
    double theta = Math.toRadians(angle);
    double previousArc = 0;
    boolean first = true;
    for (Node node : order) {
      double arc = 2 * Math.PI * (sizeOf(node) + nodeSpacing) / length;
      if (!first) {
        theta += (previousArc + arc) / 2;
      }
      first = false;
      previousArc = arc;
      node.getLayout().setCenter(new Point(r * Math.cos(theta), r * Math.sin(theta)));
    }
    currentRadius = r;
    return r;
  }
}
