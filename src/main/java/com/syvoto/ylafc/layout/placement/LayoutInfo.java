package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.PortSide;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The connectors that subtree placers build on {@link NodeBounds}: {@link EdgeInfo}, the way of an
 * edge from a child up to its parent's root, and {@link NodeInfo}, the way of a node's own edge
 * around its box from its port side to the side of its parent.
 */
final class LayoutInfo {

  /** The distance between the box of a node and the first lane around it, and between two lanes. */
  static final double LANE_DISTANCE = 10;

  private LayoutInfo() {
  }

  /**
   * Draws the connector from the child's port through the given points (in the placer's
   * coordinates; a point where the last one lies is left out) onto the child's shape, which then
   * stands for the edge.
   */
  static void drawConnector(@Nonnull NodeBounds child, @Nonnull List<Point> points, @Nonnull Edge edge) {
    Flags.Cursor2 shape = child.toCursor();
    double lastX = child.getAnchorX();
    double lastY = child.getAnchorY();
    for (Point p : points) {
      if (Math.abs(p.x - lastX) > 1e-9 || Math.abs(p.y - lastY) > 1e-9) {
        Point t = child.toTree(p.x, p.y);
        shape.addPoint(t.x, t.y);
        lastX = p.x;
        lastY = p.y;
      }
    }
    shape.finishConnector();
    shape.assignEdge(edge);
    child.clear();
  }

  /**
   * A point where connectors end, given in a placer's coordinates relative to the root's
   * connection point.
   */
  static final class Anchor {
    private final Point point;

    Anchor(@Nonnull Point point) {
      this.point = point;
    }

    @Nonnull
    Point getPoint() {
      return point;
    }
  }

  /** The part of a connector between the child's port and the bus. */
  static final class Span {
    final double from;
    final double to;
    /** The length of that part. */
    final double length;

    Span(double from, double to) {
      this.from = from;
      this.to = to;
      this.length = Math.abs(to - from);
    }
  }

  /**
   * The connector of the edge from a root to one of its children, in the placer's coordinates. It
   * runs from the child's port to the root: by default first along the y-axis to the bus, then
   * along it, then up to the root's connection point; attached to a side (or with routing 1)
   * first along the x-axis to the root's connection point or the anchor, then along the y-axis.
   * Finishing it hands it to the root's bounds, which draw it once the root is in place.
   */
  static final class EdgeInfo {
    private final NodeBounds root;
    private final Edge edge;
    private final NodeBounds child;
    private int lane;
    private boolean horizontalFirst;
    private Anchor anchor;

    EdgeInfo(@Nullable NodeBounds root, @Nonnull Edge edge, @Nonnull NodeBounds child) {
      this.root = root;
      this.edge = edge;
      this.child = child;
    }

    @Nonnull
    NodeBounds getChild() {
      return child;
    }

    /** Chooses the lane of the bus: each lane lies {@link #LANE_DISTANCE} further up. */
    void select(int lane) {
      this.lane = lane;
    }

    /** Same as {@link #select}. */
    void setLevel(int lane) {
      select(lane);
    }

    /** 0: first along the y-axis (the default); 1: first along the x-axis. */
    void setRouting(int routing) {
      this.horizontalFirst = routing == 1;
    }

    /** The child lies left of the root's connection point: the connector runs first along the x-axis. */
    void attachLeft(int lane) {
      select(lane);
      setRouting(1);
    }

    /** The child lies right of the root's connection point: the connector runs first along the x-axis. */
    void attachRight(int lane) {
      attachLeft(lane);
    }

    /** The connector ends at the anchor instead of the root's connection point. */
    void setAnchor(@Nullable Anchor anchor) {
      this.anchor = anchor;
    }

    /** The part of the connector along the y-axis from the child's port to the bus, as it is now. */
    @Nonnull
    Span getSpan() {
      NodeBounds owner = root != null ? root : child;
      return new Span(child.getAnchorY(), busY(owner, end(owner), Math.min(owner.getChildrenTop(), child.getMinY())));
    }

    /** Hands the connector to the root's bounds (or draws it at once if there is no root). */
    void finish() {
      if (root != null) {
        root.addPending(this);
      } else {
        draw(child, child.getMinY());
      }
    }

    /** Same as {@link #finish()}. */
    void apply() {
      finish();
    }

    /** Same as {@link #finish()}. */
    void close() {
      finish();
    }

    private Point end(NodeBounds owner) {
      Point p = owner.getConnectionPoint(owner.busSide);
      return anchor != null ? new Point(p.x + anchor.getPoint().x, p.y + anchor.getPoint().y) : p;
    }

    /**
     * The bus runs above all children that join the root: just above them where the root's bus is
     * aligned, else halfway between the root and them; each further lane one lane distance up.
     */
    private double busY(NodeBounds owner, Point end, double childrenTop) {
      double y = owner.busAligned ? Math.max(end.y, childrenTop - LANE_DISTANCE) : end.y + (childrenTop - end.y) * 0.5;
      return y - lane * LANE_DISTANCE;
    }

    /**
     * Draws the connector onto the child's shape, which then stands for the edge; the children
     * that join the root reach up to <code>childrenTop</code>.
     */
    void draw(@Nonnull NodeBounds owner, double childrenTop) {
      Point end = end(owner);
      double px = child.getAnchorX();
      double py = child.getAnchorY();
      List<Point> points = new ArrayList<>();
      if (horizontalFirst) {
        points.add(new Point(end.x, py));
      } else if (Math.abs(px - end.x) > 1e-9) {
        double y = busY(owner, end, Math.min(childrenTop, child.getMinY()));
        points.add(new Point(px, y));
        points.add(new Point(end.x, y));
      }
      points.add(end);
      drawConnector(child, points, edge);
    }
  }

  /**
   * The way of a node's edge to its parent around the node's box, in the tree's coordinates: the
   * marked sides in the order they were marked (the first one is the side of the port, each with
   * its lane), then on to the side of the parent. It becomes the start of the shape's connector.
   */
  static final class NodeInfo {
    private final NodeBounds node;
    private final NodeBounds target;
    private final List<Side> sides = new ArrayList<>();
    private final List<Integer> lanes = new ArrayList<>();
    private Side towards;
    private PortSide allowed;

    /**
     * @param node   the bounds whose root box the way runs around
     * @param target the bounds whose shape gets the way as its connector
     */
    NodeInfo(@Nonnull NodeBounds node, @Nonnull NodeBounds target) {
      this.node = node;
      this.target = target;
      target.addPending(this);
    }

    /**
     * The sides of the box at which the edge may end (its port constraint); where they include the
     * side of the parent, the edge ends there and needs no way around the box.
     */
    void setAllowed(@Nullable PortSide allowed) {
      this.allowed = allowed;
    }

    /** The side of the parent, where the way ends if it is not finished explicitly. */
    void setTowards(@Nullable Side side) {
      this.towards = side;
    }

    private void mark(Side side, int lane, boolean on) {
      if (on) {
        sides.add(side);
        lanes.add(lane);
        return;
      }
      for (int i = sides.size() - 1; i >= 0; i--) {
        if (sides.get(i) == side && lanes.get(i) == lane) {
          sides.remove(i);
          lanes.remove(i);
        }
      }
    }

    void setTop(int lane, boolean on) {
      mark(Side.UP, lane, on);
    }

    void setRight(int lane, boolean on) {
      mark(Side.RIGHT, lane, on);
    }

    void setBottom(int lane, boolean on) {
      mark(Side.DOWN, lane, on);
    }

    void setLeft(int lane, boolean on) {
      mark(Side.LEFT, lane, on);
    }

    void markTop(int lane, boolean on) {
      setTop(lane, on);
    }

    void markRight(int lane, boolean on) {
      setRight(lane, on);
    }

    void markBottom(int lane, boolean on) {
      setBottom(lane, on);
    }

    void markLeft(int lane, boolean on) {
      setLeft(lane, on);
    }

    /** Ends the way on the given side of the box, in the given lane, and draws it. */
    void finish(@Nonnull Side side, int lane) {
      towards = side;
      draw(lane);
    }

    void finishUp(int lane) {
      finish(Side.UP, lane);
    }

    void finishRight(int lane) {
      finish(Side.RIGHT, lane);
    }

    void finishDown(int lane) {
      finish(Side.DOWN, lane);
    }

    void finishLeft(int lane) {
      finish(Side.LEFT, lane);
    }

    /** Same as {@link #finishUp}. */
    void spanRows(int lane) {
      finishUp(lane);
    }

    /** Same as {@link #finishRight}. */
    void spanCells(int lane) {
      finishRight(lane);
    }

    /** Same as {@link #finishDown}. */
    void spanColumns(int lane) {
      finishDown(lane);
    }

    /** Same as {@link #finishLeft}. */
    void finish(int lane) {
      finishLeft(lane);
    }

    /** Draws the way, ending on the side of the parent if one is known. */
    void draw() {
      draw(1);
    }

    private void draw(int lastLane) {
      target.removePending(this);
      if (sides.isEmpty() || allowed != null && towards != null && toPortSide(towards) != null && allowed.includes(toPortSide(towards))) {
        return;
      }
      Flags.Cursor2 box = node.toCursor();
      Flags.Cursor2.Extent e = box.getExtent();
      double west = e.getWest();
      double east = e.getEast();
      double north = e.getNorth();
      double south = e.getSouth();
      Flags.Cursor2 shape = target.toCursor();
      Side first = sides.get(0);
      double cx = (west + east) * 0.5;
      double cy = (north + south) * 0.5;
      // the port in the middle of the first side, then out to its lane
      double[] at = first == Side.UP ? new double[] {cx, north} : first == Side.DOWN ? new double[] {cx, south}
          : first == Side.LEFT ? new double[] {west, cy} : new double[] {east, cy};
      shape.addPoint(at[0], at[1]);
      Side current = first;
      double offset = (lanes.get(0) + 1) * LANE_DISTANCE;
      at = out(current, offset, at, west, east, north, south);
      shape.addPoint(at[0], at[1]);
      List<Side> way = new ArrayList<>(sides.subList(1, sides.size()));
      List<Integer> wayLanes = new ArrayList<>(lanes.subList(1, lanes.size()));
      if (towards != null && towards != Side.NONE && towards != Side.ANY) {
        way.add(towards);
        wayLanes.add(lastLane);
      }
      for (int i = 0; i < way.size(); i++) {
        Side next = way.get(i);
        double nextOffset = (wayLanes.get(i) + 1) * LANE_DISTANCE;
        if (next == current) {
          at = out(next, nextOffset, at, west, east, north, south);
        } else {
          if (opposite(current) == next) {
            // round the corner to the side after the current one (clockwise) first
            Side between = clockwise(current);
            at = corner(current, offset, between, offset, west, east, north, south);
            shape.addPoint(at[0], at[1]);
            current = between;
          }
          at = corner(current, offset, next, nextOffset, west, east, north, south);
        }
        shape.addPoint(at[0], at[1]);
        current = next;
        offset = nextOffset;
      }
      shape.finishConnector();
      target.clear();
    }

    /** The point beside the given side of the box, at the offset, keeping the other coordinate. */
    private static double[] out(Side side, double offset, double[] at, double west, double east, double north,
        double south) {
      switch (side) {
        case UP:
          return new double[] {at[0], north - offset};
        case DOWN:
          return new double[] {at[0], south + offset};
        case LEFT:
          return new double[] {west - offset, at[1]};
        default:
          return new double[] {east + offset, at[1]};
      }
    }

    /** The corner point outside two neighboring sides of the box, each at its offset. */
    private static double[] corner(Side a, double offsetA, Side b, double offsetB, double west, double east,
        double north, double south) {
      double[] p = out(a, offsetA, new double[] {0, 0}, west, east, north, south);
      double[] q = out(b, offsetB, new double[] {0, 0}, west, east, north, south);
      boolean aVertical = a == Side.LEFT || a == Side.RIGHT;
      return aVertical ? new double[] {p[0], q[1]} : new double[] {q[0], p[1]};
    }

    @Nullable
    private static PortSide toPortSide(Side s) {
      switch (s) {
        case UP:
          return PortSide.TOP;
        case DOWN:
          return PortSide.BOTTOM;
        case LEFT:
          return PortSide.LEFT;
        case RIGHT:
          return PortSide.RIGHT;
        default:
          return null;
      }
    }

    private static Side opposite(Side s) {
      switch (s) {
        case UP:
          return Side.DOWN;
        case DOWN:
          return Side.UP;
        case LEFT:
          return Side.RIGHT;
        default:
          return Side.LEFT;
      }
    }

    private static Side clockwise(Side s) {
      switch (s) {
        case UP:
          return Side.RIGHT;
        case RIGHT:
          return Side.DOWN;
        case DOWN:
          return Side.LEFT;
        default:
          return Side.UP;
      }
    }
  }
}
