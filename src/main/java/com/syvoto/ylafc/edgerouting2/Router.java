package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

import java.util.Comparator;

/**
 * The data keys of the radial layout ({@link BendGeometry}) and the polar helpers its edge
 * routing works with. Route points are kept in polar form: x is the radius around the layout
 * center, y the angle in radians.
 */
public final class Router {

  /** Marks the center nodes; unmarked graphs get their center from the graph structure. */
  public static final NamedKey<Boolean> NODE_FLAG = LayoutDataKeys.radialCenterNodes;

  /** Receives the placement of each node (circle, radius, angle, sector) after the layout. */
  public static final NamedKey<NodeStyle> NODE_STYLE_KEY = new NamedKey<NodeStyle>(
      LayoutDataKeys.radialNodePlacementResult.getKey(), null);

  /** Circle index per node; read as the circle of the node where given. */
  public static final NamedKey<Integer> NODE_WEIGHT_KEY = LayoutDataKeys.radialLayerId;

  /** Order of the out-edges of a node; decides the order of its children around the circle. */
  public static final NamedKey<Comparator<Edge>> NODE_EDGE_KEY = LayoutDataKeys.radialOutEdgeComparison;

  private Router() {
  }

  /**
   * A point in polar form: x is the radius, y the angle in radians.
   */
  public static class BendPoint {
    public final double x;
    public final double y;

    public BendPoint(double x, double y) {
      this.x = x;
      this.y = y;
    }

    /**
     * The cartesian point of the given radius and angle, relative to the layout center.
     */
    public static Point create(double radius, double angle) {
      return new Point(radius * Math.cos(angle), radius * Math.sin(angle));
    }

    /**
     * Whether the plain difference between the angles of this point and the other one is more
     * than half a turn, so the short way between them crosses the angle 0.
     */
    public final boolean isBeyond(BendPoint other) {
      return isAngleBeyond(this.y, other.y);
    }

    public static boolean isAngleBeyond(double from, double to) {
      return Math.abs(to - from) > Math.PI;
    }

    /**
     * The signed angle from one angle to the other; when beyond, it goes the other way around,
     * so the result is the short way for angles within one turn.
     */
    public static double interpolate(double from, double to, boolean beyond) {
      double delta = to - from;
      if (beyond) {
        delta = delta > 0 ? delta - 2 * Math.PI : delta + 2 * Math.PI;
      }
      return delta;
    }

    /** The angle moved into [0, 2π). */
    public static double normalize(double angle) {
      double result = angle % (2 * Math.PI);
      return result < 0 ? result + 2 * Math.PI : result;
    }

    @Override
    public String toString() {
      return "BendPoint[r=" + x + ", a=" + y + "]";
    }
  }

  /**
   * Where the radial layout put a node: the index and radius of its circle, its angle and the
   * sector of the circle that it and its subtree occupy (angles in radians).
   */
  public static class NodeStyle {
    private final int circleIndex;
    private final double radius;
    private final double angle;
    private final double sectorStart;
    private final double sectorSize;

    public NodeStyle(int circleIndex, double radius, double angle, double sectorStart, double sectorSize) {
      this.circleIndex = circleIndex;
      this.radius = radius;
      this.angle = angle;
      this.sectorStart = sectorStart;
      this.sectorSize = sectorSize;
    }

    public final int getCircleIndex() {
      return circleIndex;
    }

    public final double getRadius() {
      return radius;
    }

    public final double getAngle() {
      return angle;
    }

    public final double getSectorStart() {
      return sectorStart;
    }

    public final double getSectorSize() {
      return sectorSize;
    }

    @Override
    public String toString() {
      return "NodeStyle[circle=" + circleIndex + ", r=" + radius + ", a=" + angle + "]";
    }
  }
}
