package com.syvoto.ylafc.layout2.routing4;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.CaseMode;
import com.syvoto.ylafc.layout2.ConsiderMode;
import com.syvoto.ylafc.layout2.ConsiderPolicy2;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Curved edge routing stage: runs its core layout (if any), then replaces the path of every edge
 * marked true under {@link LayoutDefaults#ROUTE_EDGES_KEY} (every edge if nothing is
 * registered) by a smooth curve. The current path (source point, bends, target point) is the control
 * polygon of the curve, so an edge with one bend becomes a single arc through the area of that bend;
 * a path without bends stays a straight line.
 * <ul>
 * <li>The policy tells whether node labels count as part of the node: the curve starts and ends at
 * the border of the node box, or of the box of the node together with its labels.</li>
 * <li>The consider mode tells whether the edge labels follow their edge: they are moved by as much
 * as the middle of the path moves.</li>
 * </ul>
 */
public class Writer2 extends AbstractLayouter {
  /** Samples per segment of the control polygon. */
  private static final int SAMPLES = 8;

  private ConsiderMode considerMode = ConsiderMode.CONSIDER;
  private ConsiderPolicy2 policy = ConsiderPolicy2.CONSIDER;

  public Writer2(@Nullable LayoutContext core) {
    super(core);
  }

  @Nonnull
  public final ConsiderMode getConsiderMode() {
    return considerMode;
  }

  /** Whether the labels of a routed edge move along with it. */
  public final void setConsiderMode(@Nonnull ConsiderMode considerMode) {
    this.considerMode = considerMode;
  }

  @Nonnull
  public final ConsiderPolicy2 getPolicy() {
    return policy;
  }

  /** Whether the curves end at the border of the node together with its labels. */
  public final void setPolicy(@Nonnull ConsiderPolicy2 policy) {
    this.policy = policy;
  }

  /** Same as {@link #apply(Graph)}. */
  public final void write(@Nonnull Graph graph) {
    apply(graph);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    for (Edge edge : CaseMode.selectedEdges(graph)) {
      routeEdge(graph, edge);
    }
  }

  private void routeEdge(Graph graph, Edge edge) {
    final Point[] polygon = edge.getPath();
    if (edge.isSelfLoop() || polygon.length < 3) {
      // nothing to smooth: a path without bends is already the straight line
      return;
    }
    final Point oldMiddle = middleOf(polygon);
    final List<Point> curve = sample(polygon);
    final Rectangle sourceBox = boxOf(graph, edge.getSource());
    final Rectangle targetBox = boxOf(graph, edge.getTarget());
    // the curve runs from the first sample outside the source box to the last outside the target box
    int first = 1;
    while (first < curve.size() - 1 && sourceBox.contains(curve.get(first), 0)) {
      first++;
    }
    int last = curve.size() - 2;
    while (last > first && targetBox.contains(curve.get(last), 0)) {
      last--;
    }
    edge.clearBends();
    for (int i = first; i <= last; i++) {
      final Point p = curve.get(i);
      edge.addBend(p.x, p.y);
    }
    if (considerMode == ConsiderMode.CONSIDER) {
      final Point newMiddle = middleOf(edge.getPath());
      final double dx = newMiddle.x - oldMiddle.x;
      final double dy = newMiddle.y - oldMiddle.y;
      for (Label label : edge.getLabels()) {
        final OrientedRectangle box = new OrientedRectangle(label.getLayoutBox());
        box.setAnchor(box.getAnchorX() + dx, box.getAnchorY() + dy);
        label.setLayoutBox(box);
      }
    }
  }

  private Rectangle boxOf(Graph graph, Node node) {
    return policy == ConsiderPolicy2.CONSIDER
        ? LabelInsetsCalculator.getLabelBounds(graph, node)
        : node.getLayout().toRectangle();
  }

  /**
   * Samples the uniform quadratic B-spline of the control polygon; its ends are clamped to the
   * first and last point, and each inner control point pulls the curve towards it.
   */
  private static List<Point> sample(Point[] polygon) {
    final List<Point> result = new ArrayList<Point>();
    result.add(polygon[0]);
    final int n = polygon.length;
    for (int i = 0; i < n - 2; i++) {
      // segment from the middle of (i, i+1) to the middle of (i+1, i+2), clamped at the ends
      final Point a = i == 0 ? polygon[0] : mid(polygon[i], polygon[i + 1]);
      final Point b = polygon[i + 1];
      final Point c = i == n - 3 ? polygon[n - 1] : mid(polygon[i + 1], polygon[i + 2]);
      for (int k = 1; k <= SAMPLES; k++) {
        final double t = (double) k / SAMPLES;
        final double u = 1 - t;
        result.add(new Point(u * u * a.x + 2 * u * t * b.x + t * t * c.x,
            u * u * a.y + 2 * u * t * b.y + t * t * c.y));
      }
    }
    return result;
  }

  private static Point mid(Point p, Point q) {
    return new Point((p.x + q.x) / 2, (p.y + q.y) / 2);
  }

  /** The point halfway along the path. */
  private static Point middleOf(Point[] path) {
    double length = 0;
    for (int i = 1; i < path.length; i++) {
      length += Point.distance(path[i - 1], path[i]);
    }
    double remaining = length / 2;
    for (int i = 1; i < path.length; i++) {
      final double d = Point.distance(path[i - 1], path[i]);
      if (d >= remaining && d > 0) {
        final double t = remaining / d;
        return new Point(path[i - 1].x + t * (path[i].x - path[i - 1].x),
            path[i - 1].y + t * (path[i].y - path[i - 1].y));
      }
      remaining -= d;
    }
    return path[0];
  }
}
