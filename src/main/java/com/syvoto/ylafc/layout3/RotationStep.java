/*
 * Rotates the nodes and bends of a graph by an angle about a pivot point. build moves the graph so
 * the pivot lies at the origin, lets a GraphTransformer rotate it, and then moves it back. The
 * pivot is the offset that was set, or the centre of the node bounds when none was set.
 */
package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout.GraphTransformer;
import com.syvoto.ylafc.layout.TransformOperation;
import com.syvoto.ylafc.graph.Graph;

class RotationStep extends OrderingStage {
  private final GraphTransformer transformer = new GraphTransformer();
  private double angle;
  private Point offset;

  public final double getAngle() {
    return angle;
  }

  public final void setAngle(double value) {
    angle = value;
  }

  @Nullable
  public final Point getOffset() {
    return offset;
  }

  public final void setOffset(@Nullable Point value) {
    offset = value;
  }

  @Override
  protected void build(Graph graph) {
    Point delta = offset == null
        ? defaultOffset(graph)
        : offset;

    // A pivot already at the origin needs no shift; otherwise the graph is moved by the negated
    // pivot for the duration of the rotation.
    if (delta.x != 0 || delta.y != 0) {
      EdgeRouteUtils.moveNodesAndBends(graph, graph.getNodes(), -delta.x, -delta.y);
    }

    transformer.setOperation(TransformOperation.ROTATE);
    // The angle is held in radians and converted to degrees for the transformer.
    transformer.setRotationAngle(LineGeometry.toDegrees(this.getAngle()));
    transformer.transform(graph);

    // The reverse shift returns the pivot to its place; a pivot of (10, 5) moves the graph by
    // (-10, -5) before the rotation and by (10, 5) after it.
    if (delta.x != 0 || delta.y != 0) {
      EdgeRouteUtils.moveNodesAndBends(graph, graph.getNodes(), delta.x, delta.y);
    }
  }

  @Nonnull
  private static Point defaultOffset(Graph graph) {
    // The bounds come from the nodes only; bends do not count toward them.
    Rectangle bounds = EdgeRouteUtils.computeNodeBounds(graph.getNodes());
    return new Point(Geometry.centerX(bounds), Geometry.centerY(bounds));
  }
}
