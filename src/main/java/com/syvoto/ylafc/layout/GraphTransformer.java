package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * Applies a geometric operation to the whole drawing of a graph: node centers, bends and the
 * port offsets of the edges. Node sizes stay as they are.
 */
public class GraphTransformer {

  private TransformOperation operation = TransformOperation.ROTATE;

  private double rotationAngle;

  @Nonnull
  public final TransformOperation getOperation() {
    return operation;
  }

  public final void setOperation(@Nonnull TransformOperation operation) {
    this.operation = operation;
  }

  /** The rotation angle in degrees. */
  public final double getRotationAngle() {
    return rotationAngle;
  }

  public final void setRotationAngle(double degrees) {
    this.rotationAngle = degrees;
  }

  /** Applies the operation to the given graph. */
  public void transform(@Nonnull Graph graph) {
    switch (operation) {
      case ROTATE:
      default:
        rotate(graph, Math.toRadians(rotationAngle));
        break;
    }
  }

  private static void rotate(Graph graph, double angle) {
    final double cos = Math.cos(angle);
    final double sin = Math.sin(angle);
    for (Node node : graph.getNodes()) {
      final BoundsRect layout = node.getLayout();
      final double x = layout.getCenterX();
      final double y = layout.getCenterY();
      layout.setCenterLocation(x * cos - y * sin, x * sin + y * cos);
    }
    for (Edge edge : graph.getEdges()) {
      for (BendPoint bend : edge.getBends()) {
        final double x = bend.getX();
        final double y = bend.getY();
        bend.setX(x * cos - y * sin);
        bend.setY(x * sin + y * cos);
      }
      // port offsets are relative to the node centers and turn with the drawing
      final Point source = edge.getSourceOffset();
      edge.setSourceOffset(new Point(source.x * cos - source.y * sin, source.x * sin + source.y * cos));
      final Point target = edge.getTargetOffset();
      edge.setTargetOffset(new Point(target.x * cos - target.y * sin, target.x * sin + target.y * cos));
    }
  }
}
