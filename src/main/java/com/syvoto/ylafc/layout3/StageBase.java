package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.bcc.ConfigB;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * A stage that lays out the copy of a layer with the compact disk layout ({@link ConfigB}),
 * whose settings subclasses adjust in {@link #execute(Graph)} before handing on to this class.
 * Afterwards the disk is widened about its center until its nodes reach the radius set for the
 * stage; a larger disk is kept as it is. A disabled stage leaves the copy as it is.
 */
abstract class StageBase extends LayoutStyleStage {

  private final ConfigB config = new ConfigB();
  private boolean enabled = true;
  private double radius;

  final ConfigB getConfig() {
    return config;
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** The distance from the center that the farthest node center reaches at least. */
  final void setRadius(double radius) {
    this.radius = radius;
  }

  /** The node of the copy that stands for the given node of the graph. */
  final Node keyOf(Node node) {
    return copyOf(node);
  }

  @Override
  protected void build(Graph graph) {
    if (enabled) {
      execute(graph);
    }
  }

  /** Runs the disk layout on the copy and widens it to the radius. */
  protected void execute(Graph graph) {
    config.apply(graph);
    if (graph.getNodes().size() < 2) {
      return;
    }
    double x = 0;
    double y = 0;
    for (Node n : graph.getNodes()) {
      Point c = n.getLayout().getCenter();
      x += c.x;
      y += c.y;
    }
    x /= graph.getNodes().size();
    y /= graph.getNodes().size();
    double reach = 0;
    for (Node n : graph.getNodes()) {
      Point c = n.getLayout().getCenter();
      reach = Math.max(reach, Point.distance(x, y, c.x, c.y));
    }
    if (reach <= 0 || reach >= radius) {
      return;
    }
    double factor = radius / reach;
    for (Node n : graph.getNodes()) {
      Point c = n.getLayout().getCenter();
      n.getLayout().setCenter(x + (c.x - x) * factor, y + (c.y - y) * factor);
    }
  }
}
