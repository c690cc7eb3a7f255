package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Port step: runs the next step or core layout and then moves the edge ends onto the border of
 * their nodes.
 * <ul>
 * <li>{@link PortMoveMode#MOVE_PORTS}: an end inside its node moves to where its first segment
 * leaves the node; ends already outside stay.</li>
 * <li>{@link PortMoveMode#MOVE_PORTS_TO_BORDER}: every end moves onto the border of its node, along
 * its first segment.</li>
 * <li>{@link PortMoveMode#LOCAL_ORTHOGONAL}: like MOVE_PORTS, but an end whose first segment is
 * horizontal or vertical only moves along that segment, so it stays orthogonal.</li>
 * </ul>
 */
public class PortSettings extends AbstractLayouter implements RoutingStep {

  private PortMoveMode mode = PortMoveMode.MOVE_PORTS;

  public PortSettings() {
    this(null);
  }

  public PortSettings(@Nullable LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  @Nonnull
  public PortMoveMode getMode() {
    return mode;
  }

  public void setMode(@Nonnull PortMoveMode mode) {
    this.mode = mode;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    for (Edge edge : graph.getEdges()) {
      if (edge.getSource() == edge.getTarget()) {
        continue;
      }
      Point[] path = edge.getPath();
      if (path.length < 2) {
        continue;
      }
      Point source = movePort(edge.getSource().getLayout(), path[0], path[1]);
      if (source != null) {
        edge.setSourcePoint(source);
      }
      Point target = movePort(edge.getTarget().getLayout(), path[path.length - 1], path[path.length - 2]);
      if (target != null) {
        edge.setTargetPoint(target);
      }
    }
  }

  /**
   * The new position of the end {@code port} whose segment runs to {@code next}, or null where it
   * stays.
   */
  @Nullable
  private Point movePort(BoundsRect node, Point port, Point next) {
    double minX = node.getX();
    double minY = node.getY();
    double maxX = minX + node.getWidth();
    double maxY = minY + node.getHeight();
    boolean inside = port.x > minX && port.x < maxX && port.y > minY && port.y < maxY;
    if (!inside && mode != PortMoveMode.MOVE_PORTS_TO_BORDER) {
      return null;
    }
    if (next.x >= minX && next.x <= maxX && next.y >= minY && next.y <= maxY) {
      // the segment does not leave the node
      return null;
    }
    double dx = next.x - port.x;
    double dy = next.y - port.y;
    if (mode == PortMoveMode.LOCAL_ORTHOGONAL && (dx == 0) != (dy == 0)) {
      if (dx == 0) {
        return new Point(port.x, dy > 0 ? maxY : minY);
      }
      return new Point(dx > 0 ? maxX : minX, port.y);
    }
    // the last parameter t of the segment port + t * (next - port) that lies in the node
    double t = 1;
    if (dx != 0) {
      t = Math.min(t, Math.max((minX - port.x) / dx, (maxX - port.x) / dx));
    }
    if (dy != 0) {
      t = Math.min(t, Math.max((minY - port.y) / dy, (maxY - port.y) / dy));
    }
    if (t < 0) {
      // the end lies outside, on the far side of the node: move it onto the nearest border point
      return new Point(Math.max(minX, Math.min(maxX, port.x)), Math.max(minY, Math.min(maxY, port.y)));
    }
    return new Point(port.x + t * dx, port.y + t * dy);
  }
}
