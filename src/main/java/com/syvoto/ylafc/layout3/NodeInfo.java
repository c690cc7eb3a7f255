/*
 * Holds the per-node state of a placement pass: a fixed size made of the node's box plus a margin,
 * a movable center, SpringEdge neighbors and cost values. accumulate adds into currentValue, and
 * advance moves that value into previousValue, restarts it at 0 and clears the selection.
 * minimumCost is a lower bound on centerY that only rises. getBounds builds its rectangle lazily,
 * and the center setters drop the cached copy. overlaps compares two nodes as circles, as
 * rectangles or as one of each.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Geometry;

final class NodeInfo implements BoundsProvider {
  private final ArrayList<SpringEdge> neighbors;
  /**
   * Circular nodes use width as the diameter, so width and height must match.
   */
  private final boolean circular;
  private final Node node;
  private final boolean fixed;
  private final double height;
  private final double width;
  private double centerX;
  private double centerY;
  private double previousValue;
  private double minimumCost;
  private double currentValue;
  private boolean selected;
  /**
   * Built on demand by getBounds and cleared whenever the center moves.
   */
  private Rectangle cachedBox;

  NodeInfo(Node base, boolean fixed, @Nonnull Rectangle box, double margin, boolean circular) {
    this.node = base;
    this.width = box.width + margin;
    this.height = box.height + margin;
    // The margin widens the box to the right and downward: box x 0, width 10 and margin 4 give
    // width 14 and centerX 7, not 5.
    this.centerX = box.x + (this.getWidth() * 0.5);
    this.centerY = box.y + (this.getHeight() * 0.5);
    this.fixed = fixed;
    this.neighbors = new ArrayList<>();
    // Cost values start at Double.MAX_VALUE until the first advance; the minimum starts at
    // -Double.MAX_VALUE, so any center y is accepted at first.
    setCurrentValue(Double.MAX_VALUE);
    setPreviousValue(Double.MAX_VALUE);
    setMinimumCost(-Double.MAX_VALUE);
    this.circular = circular;
    if (circular && getWidth() != getHeight()) {
      throw new IllegalStateException("Circular node info must have width equal to height");
    }
  }

  public final Node getNode() {
    return this.node;
  }

  public final double getPreviousValue() {
    return previousValue;
  }

  private final void setPreviousValue(double value) {
    previousValue = value;
  }

  public final double getCurrentValue() {
    return currentValue;
  }

  private final void setCurrentValue(double value) {
    currentValue = value;
  }

  public final void accumulate(double value) {
    setCurrentValue(getCurrentValue() + value);
  }

  public final void advance() {
    setPreviousValue(getCurrentValue());
    setCurrentValue(0);
    setSelected(false);
  }

  public final boolean isSelected() {
    return selected;
  }

  public final void setSelected(boolean value) {
    selected = value;
  }

  public final double getMinimumCost() {
    return minimumCost;
  }

  private final void setMinimumCost(double value) {
    minimumCost = value;
  }

  // Raising the minimum also pushes the center up to it.
  public final void updateMinimum(double value) {
    // Only a larger value changes anything, so the minimum never falls. The center is raised to
    // exactly the minimum, a value that setCenterY alone would reject.
    if (getMinimumCost() < value) {
      setMinimumCost(value);
      if (centerY < value) {
        cachedBox = null;
        centerY = value;
      }
    }
  }

  final void addNeighbor(SpringEdge n) {
    neighbors.add(n);
  }

  final void clearNeighbors() {
    neighbors.clear();
  }

  public final int getNeighborCount() {
    return neighbors.size();
  }

  public final SpringEdge getNeighbor(int i) {
    return neighbors.get(i);
  }

  @Nonnull
  public final Point getCenter() {
    return new Point(centerX, centerY);
  }

  public final double getCenterY() {
    return centerY;
  }

  // Values not above the minimum are ignored.
  public final void setCenterY(double y) {
    if (getMinimumCost() < y) {
      cachedBox = null;
      centerY = y;
    }
  }

  public final double getCenterX() {
    return centerX;
  }

  public final void setCenterX(double x) {
    cachedBox = null;
    centerX = x;
  }

  public final boolean isFixed() {
    return fixed;
  }

  public final double getHeight() {
    return height;
  }

  public final double getWidth() {
    return width;
  }

  @Override
  @Nonnull
  public final Rectangle getBounds() {
    // Repeated calls return the same instance until setCenterX, setCenterY or updateMinimum moves
    // the center.
    if (cachedBox == null) {
      cachedBox = new Rectangle(centerX - (getWidth() / 2.0), centerY - (getHeight() / 2.0), getWidth(), getHeight());
    }
    return cachedBox;
  }

  public static boolean overlaps(NodeInfo l, NodeInfo r) {
    // Two circles overlap when the distance between centers is below the sum of their radii.
    // Touching does not count: widths 10 and 6 with centers 8 apart give 8 < 8, which is false.
    if (l.circular && r.circular) {
      double dx = l.centerX - r.centerX;
      double dy = l.centerY - r.centerY;
      double d = Math.sqrt(dx * dx + dy * dy);
      return d < (l.getWidth() * 0.5) + (r.getWidth() * 0.5);
    }
    // A mixed pair must first pass a bounding-rectangle test, with the circle taken as its square,
    // and then the exact circle-to-box check.
    if (rectsIntersect(l, r)) {
      if ((l.circular) || (r.circular)) {
        NodeInfo circleSide = l.circular ? l : r;
        NodeInfo otherSide = l.circular ? r : l;
        return resolveOverlap(circleSide, otherSide);
      }
      return true;
    }
    return false;
  }

  private static boolean resolveOverlap(NodeInfo circ, NodeInfo box) {
    // Reports overlap if the circle's center lies inside the box or any box edge comes closer than
    // the radius. The arguments must be a circle and then a box, which is how overlaps passes
    // them.
    if (circ.circular && !box.circular) {
      if (containsPoint(box, circ.centerX, circ.centerY)) {
        return true;
      }
      double radius = circ.getWidth() * 0.5;
      Point[] corner = getCorners(box);
      if (distanceToSegment(corner[0], corner[1], circ.centerX, circ.centerY) < radius ||
          distanceToSegment(corner[1], corner[2], circ.centerX, circ.centerY) < radius ||
          distanceToSegment(corner[2], corner[3], circ.centerX, circ.centerY) < radius ||
          distanceToSegment(corner[3], corner[0], circ.centerX, circ.centerY) < radius) {
        return true;
      }
      return false;
    }
    throw new IllegalArgumentException();
  }

  private static Point[] getCorners(NodeInfo node) {
    double left = node.centerX - node.getWidth() * 0.5;
    double top = node.centerY - node.getHeight() * 0.5;
    Point topLeft = new Point(left, top);
    Point topRight = new Point(left + node.getWidth(), top);
    Point bottomRight = new Point(left + node.getWidth(), top + node.getHeight());
    Point bottomLeft = new Point(left, top + node.getHeight());
    // The corners run around the box, so each consecutive pair, last to first included, forms one
    // edge.
    return new Point[]{topLeft, topRight, bottomRight, bottomLeft};
  }

  /**
   * Returns the distance from p to the closed segment. When the projection on v is not positive,
   * the start is nearest; when the projection passes endP, the end is nearest; otherwise the
   * result is the perpendicular distance, squared length minus squared projection. Segment
   * (0,0)-(10,0) with p (4,3) gives startDot 40, endDot 60, projectionSq 36 and sqrt(45 - 36) = 3.
   * A zero-length segment gives startDot 0 and thus the distance to the start, with no division.
   */
  private static double distanceToSegment(@Nonnull Point startP, @Nonnull Point endP, double px, double py) {
    // Vector v = endP - startP;
    double vx = endP.x - startP.x;
    double vy = endP.y - startP.y;

    // Vector w = p - startP;
    double wx = px - startP.x;
    double wy = py - startP.y;

    double startDot = wx * vx + wy * vy;
    double projectionSq = 0;
    if (startDot > 0) {
      // w becomes endP - p
      wx = vx - wx;
      wy = vy - wy;
      double endDot = wx * vx + wy * vy;
      if (endDot <= 0) {
        projectionSq = 0;
      } else {
        projectionSq = (endDot * endDot) / (vx * vx + vy * vy);
      }
    }

    double d = (wx * wx + wy * wy) - projectionSq;
    // Rounding can make the difference slightly negative, so it is clamped before the square root.
    if (d < 0) {
      return 0;
    }
    return Math.sqrt(d);
  }

  private static boolean containsPoint(NodeInfo b, double px, double py) {
    return Geometry.rectContainsPoint(b.centerX - b.getWidth() * 0.5,
                                      b.centerY - b.getHeight() * 0.5,
                                      b.getWidth(), b.getHeight(), px, py);
  }

  private static boolean rectsIntersect(NodeInfo l, NodeInfo r) {
    double lLeft = l.centerX - l.getWidth() / 2.0;
    double lTop = l.centerY - l.getHeight() / 2.0;
    double rLeft = r.centerX - r.getWidth() / 2.0;
    double rTop = r.centerY - r.getHeight() / 2.0;
    // Strict comparisons mean boxes that only share an edge do not intersect.
    return (lLeft + l.getWidth() > rLeft) && (lTop + l.getHeight() > rTop) &&
        (lLeft < rLeft + r.getWidth()) && (lTop < rTop + r.getHeight());
  }
}
