/*
 * Removes the nodes whose weight is exactly 1.0 and then pulls the remaining positions into a
 * fixed rectangle. layout collects those nodes, removes them through a GraphEditor, runs
 * fitToBounds and then clears the editor. fitToBounds measures the box spanned by node positions
 * with computeBounds and shrinks the layout about that box's center with scaleAround when a node
 * would stick out. It then recenters the layout on the target only if a node still lies outside.
 * Positions are read and written through the model's per-node flags, whose x and y are treated as
 * centers with a width and height.
 */
package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.AffineTransform;
import com.syvoto.ylafc.geometry.MutablePoint2;
import com.syvoto.ylafc.geometry.PointUtils;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.NodeList;

final class NodeCompactor implements LayoutStep {
  /**
   * Target area to fit into; its half width and half height limit how far a node may extend from
   * the center.
   */
  private final Rectangle bounds;

  public NodeCompactor(@Nonnull Rectangle bounds) {
    this.bounds = bounds;
  }

  @Override
  public final void layout(LayoutContext context, LayoutContext2 model) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    Graph graph = model.getGraph();
    GraphEditor editor = new GraphEditor(graph);
    // Nodes are collected first and removed after the loop, so the graph's node sequence is not
    // changed while it is being iterated.
    NodeList nl = new NodeList<>();
    for (Node node : graph.nodes()) {
      if (cancelled) {
        return;
      }
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      if (nodeFlags.getWeight() == 1.0) {
        nl.add(node);
      }
      if (cancelled) {
        break;
      }
    }
    editor.removeNodes(nl);
    fitToBounds(context, model);
    editor.clear();
  }

  final void fitToBounds(LayoutContext context, LayoutContext2 model) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    Graph graph = model.getGraph();
    if (graph.nodes().size() == 0) {
      return;
    }
    for (Node node : graph.nodes()) {
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      // If any node alone is wider or taller than the target, no scale could fit it, so the
      // positions are left unchanged.
      if ((nodeFlags.getWidth() > bounds.width) || (nodeFlags.getHeight() > bounds.height)) {
        return;
      }
      if (cancelled) {
        break;
      }
    }
    Rectangle graphBounds = computeBounds(context, model);
    double maxWidth = bounds.width / 2;
    double maxHeight = bounds.height / 2;
    double globalScaleX = 1;
    double globalScaleY = 1;
    for (Node node : graph.nodes()) {
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      double centerDistX = Math.abs(Geometry.centerX(graphBounds) - nodeFlags.getX());
      double centerDistY = Math.abs(Geometry.centerY(graphBounds) - nodeFlags.getY());
      double widthDiff = maxWidth - nodeFlags.getWidth() / 2;
      double heightDiff = maxHeight - nodeFlags.getHeight() / 2;
      // Each axis scale is the smallest ratio of free room to current center distance, capped at 1
      // so nothing grows. For example, a target width of 100 gives maxWidth 50; a node 20 wide
      // leaves 40, and a center 80 away gives 0.5, which moves the node to 40 away with its edge
      // at 50. A node on the center line with room left divides by zero and gives positive
      // infinity, leaving the minimum unchanged.
      globalScaleX = Math.min(globalScaleX, widthDiff / centerDistX);
      globalScaleY = Math.min(globalScaleY, heightDiff / centerDistY);
      if (cancelled) {
        break;
      }
    }
    // A scale below 1 on either axis triggers scaling, and the other axis may stay at 1.
    if (cancelled || (globalScaleX < 1) || (globalScaleY < 1)) {
      scaleAround(context, model, Geometry.centerX(graphBounds), Geometry.centerY(graphBounds), globalScaleX, globalScaleY);
    }
    Rectangle newGraphBounds = computeBounds(context, model);
    // The offset moves the box of node centers onto the center of the target rectangle.
    double offsetX = Geometry.centerX(bounds) - Geometry.centerX(newGraphBounds);
    double offsetY = Geometry.centerY(bounds) - Geometry.centerY(newGraphBounds);
    // The shift happens only when a scaled node, with its size, still falls outside the bounds;
    // the scale above only keeps the nodes inside once they are recentered.
    boolean outside = false;
    for (Node node : graph.nodes()) {
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      outside |= !contains(bounds, new Rectangle(nodeFlags.getX() - nodeFlags.getWidth() / 2,
          nodeFlags.getY() - nodeFlags.getHeight() / 2, nodeFlags.getWidth(), nodeFlags.getHeight()));
    }
    if (outside) {
      for (Node node : graph.nodes()) {
        LayoutContext2.Flags nodeFlags = model.flagsOf(node);
        nodeFlags.setX(nodeFlags.getX() + offsetX);
        nodeFlags.setY(nodeFlags.getY() + offsetY);
        if (cancelled) {
          break;
        }
      }
    }
  }

  // A zero-width or zero-height rectangle is tested by its two corner points.
  private static boolean contains(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    if ((inner.height == 0) || (inner.width == 0)) {
      return Geometry.containsPoint(outer, inner.x, inner.y) &&
             Geometry.containsPoint(outer, inner.x + inner.width,
                                    inner.y + inner.height);
    }
    return Geometry.containsRect(outer, inner);
  }

  /**
   * An empty graph would leave the minimums at Double.MAX_VALUE and give an infinite negative
   * width and height; fitToBounds returns before calling this on an empty graph.
   */
  @Nonnull
  final Rectangle computeBounds(LayoutContext context,
                                LayoutContext2 model) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Node node : model.getGraph().nodes()) {
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      minX = Math.min(minX, nodeFlags.getX());
      minY = Math.min(minY, nodeFlags.getY());

      maxX = Math.max(maxX, nodeFlags.getX());
      maxY = Math.max(maxY, nodeFlags.getY());
      if (cancelled) {
        break;
      }
    }
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Builds one transform as a translate to (x, y), a scale and a translate back. Each node
   * position is run through it, using a single point for both input and output.
   */
  final void scaleAround(LayoutContext context,
                         LayoutContext2 model, double x, double y,
                         double scaleX,
                         double scaleY) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    Graph graph = model.getGraph();
    AffineTransform t = new AffineTransform();
    MutablePoint2 p = new MutablePoint2();
    t.translate(x, y);
    t.scale(scaleX, scaleY);
    t.translate(-x, -y);
    for (Node node : graph.nodes()) {
      LayoutContext2.Flags nodeFlags = model.flagsOf(node);
      PointUtils.setPointXY(p, nodeFlags.getX(), nodeFlags.getY());
      t.transform(p, p);
      nodeFlags.setX(p.getX());
      nodeFlags.setY(p.getY());
      if (cancelled) {
        break;
      }
    }
  }
}
