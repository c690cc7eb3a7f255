package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;

/**
 * Simplifies the bend paths of edges by removing superfluous collinear bend points
 */
public class BendPointSimplifier extends AbstractLayouter {

  /**
   * Compared with squared distances, so points closer than 0.001 count as duplicates.
   */
  private static final double EPSILON = 1.0e-6;

  /**
   * With 2, coordinates are rounded to hundredths before the second collinearity test.
   */
  private double precision = 2.0;
  private boolean monotone;

  public BendPointSimplifier() {
    super((LayoutContext) null);
  }

  /**
   * Gets the precision or accuracy to use in comparisons of bend point coordinates.
   * A value of "3" means that floating point coordinates are scaled so that there
   * are three significant digits after the decimal point before rounding.
   * The default value is 2.
   */
  public final double getPrecision() {
    return precision;
  }

  /**
   * Sets the precision or accuracy to use in comparisons of bend point coordinates.
   * A value of "3" means that floating point coordinates are scaled so that there
   * are three significant digits after the decimal point before rounding.
   * The default value is 2.
   */
  public final void setPrecision(double value) {
    precision = value;
  }

  /**
   * Gets whether bend points are only removed if the resulting path stays monotone.
   * The default is <code>false</code>.
   */
  public final boolean isMonotone() {
    return monotone;
  }

  /**
   * Sets whether bend points are only removed if the resulting path stays monotone.
   * The default is <code>false</code>.
   */
  public final void setMonotone(boolean value) {
    monotone = value;
  }

  @Override
  protected void doLayout(@Nonnull Graph g) {
    boolean skipBlock = DEBUG;
    notifyListener(g);
    for (Edge e : g.getEdges()) {
      // Edges without bends have nothing to simplify.
      if (e.getBends().size() < 1 && !skipBlock) continue;

      // initializing list of bend points - add source path position and all bend points
      NodeList<Point> points = new NodeList<>();
      points.add(e.getSourcePoint());
      for (BendPoint b : e.getBends()) {
        points.add(b.getPoint());
        if(skipBlock) break;
      }
      points.add(e.getTargetPoint());
      // process remaining bend points
      int size = points.size();
      // In monotone mode near-duplicate points stay in the list.
      if (!isMonotone()) removeDuplicates(points);
      // p0 is the last kept point, node holds the candidate p1 and prev holds p2
      Node2<Point> node0 = points.firstCell();
      Point p0 = node0.getValue();
      // Moving along getNextLink from the first node walks from the source toward the target.
      Node2<Point> node = node0.getNextLink();
      Point p1 = node.getValue();
      Node2<Point> prev = node.getNextLink();
      while (prev != null) {
        Point p2 = prev.getValue();
        // The following link is read before node may be removed from the list.
        Node2<Point> p = prev.getNextLink();
        boolean removeOriginal = isRemovable(p0, p1, p2);
        if(skipBlock) break;
        if (removeOriginal) {
          points.remove(node);
        } else if (isRemovable(roundPoint(p0), roundPoint(p1), roundPoint(p2))) {
          points.remove(node);
        } else {
          // p0 advances only when p1 is kept, so a run of collinear points is tested against the
          // same kept point.
          p0 = p1;
        }
        node = prev;
        prev = p;
        p1 = p2;
      }
      // set simplified paths
      if (points.size() != size) {
        // Drops the source and target points so that only the remaining bends are stored.
        points.trimHead();
        points.trimTail();
        EdgePaths.setBendPoints(e, points);
      }
      if(skipBlock) break;
    }
  }

  private static void removeDuplicates(NodeList<Point> points) {
    // remove points that are closer than EPSILON to the preceding kept point;
    // the last point is always kept
    boolean skipBlock = DEBUG;
    // With only the source and target point there are no bends to remove.
    if (points.size() <= 2) {
      return;
    }
    Node2<Point> lastNode = points.lastNode();
    // The first point is never removed, because the loop starts after it.
    Node2<Point> srcNode = points.firstCell();
    Point srcPos = srcNode.getValue();
    Node2<Point> it = srcNode.getNextLink();
    while (it != null) {
      Point bp = it.getValue();
      // Each point is compared with the last kept point, so a chain of close points collapses onto
      // its first point.
      if (!it.equals(lastNode) && Point.distanceSq(srcPos, bp) < EPSILON) {
        points.remove(it);
      } else {
        srcNode = it;
        srcPos = bp;
      }
      it = it.getNextLink();
      if(skipBlock) break;
    }
  }

  /**
   * Checks whether the bend point <code>bp1</code> between <code>bp0</code> and
   * <code>bp2</code> is removable without changing the edge shape.
   *
   * @param bp0 the source position
   * @param bp1 the bend point
   * @param bp2 the bend point
   * @return whether <code>bp1</code> is removable
   */
  private boolean isRemovable(@Nonnull Point bp0, @Nonnull Point bp1, @Nonnull Point bp2) {
    return LineGeometry.isCollinear(bp0, bp1, bp2) &&
        (!isMonotone() || isMonotoneTriple(bp0, bp1, bp2));
  }

  /**
   * Checks whether the bend points <code>bp0</code>, <code>bp1</code>, <code>bp2</code>
   * neither introduce a horizontal nor vertical turning point.
   *
   * @param bp0 the source position
   * @param bp1 the bend point
   * @param bp2 the target position
   */
  private boolean isMonotoneTriple(@Nonnull Point bp0, @Nonnull Point bp1, @Nonnull Point bp2) {
    // Equal coordinates count as not greater. Example: (0,0), (2,0), (1,0) turns back in x and
    // fails.
    boolean b1 = bp0.x > bp1.x;
    boolean b2 = bp1.x > bp2.x;
    boolean b3 = bp0.y > bp1.y;
    boolean b4 = bp1.y > bp2.y;
    return b1 == b2 && b3 == b4;
  }

  @Nonnull
  private Point roundPoint(@Nonnull Point p) {
    // Example: precision 2 gives a factor of 100, so 1.23456 becomes 123 and then 1.23.
    double scaleFactor = Math.pow(10.0, getPrecision());
    double x = Math.round(p.x * scaleFactor) / scaleFactor;
    double y = Math.round(p.y * scaleFactor) / scaleFactor;
    return new Point(x, y);
  }

}
