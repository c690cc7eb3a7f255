package com.syvoto.ylafc.layout3;

import java.util.Iterator;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Shrinks node positions about the ellipse center by one common factor, the smallest one found
 * over all node corners; node sizes stay unchanged.
 */
final class OverlapRemover implements LayoutStep {
  private final double ellipseX;
  private final double ellipseY;
  private final double radiusX;
  private final double radiusY;

  /**
   * Creates a step that scales the node positions toward the center of the given axis-aligned
   * ellipse when node corners lie outside of it.
   *
   * @param ellipseX the ellipse center's x coordinate
   * @param ellipseY the ellipse center's y coordinate
   * @param radiusX the radius of the ellipse in x direction
   * @param radiusY the radius of the ellipse in y direction
   */
  public OverlapRemover(double ellipseX, double ellipseY, double radiusX, double radiusY) {
    this.ellipseX = ellipseX;
    this.ellipseY = ellipseY;
    this.radiusX = radiusX;
    this.radiusY = radiusY;
  }


  @Override
  public final void layout(LayoutContext context, LayoutContext2 graph) {
    Graph g = graph.getGraph();
    GraphEditor editor = new GraphEditor(g);

    // Remove all nodes whose weight is exactly 1.0 before scaling.
    NodeList<Node> newNodes = new NodeList<>();
    boolean stop = LayoutContext2.Flags.STOP;
    for (Node n : g.getNodes()) {
      // If Flags.STOP is set, the step returns at the first node without removing or scaling
      // anything.
      if (stop) return;
      if (graph.getNodeData(n).getWeight() == 1.0) {
        newNodes.add(n);
      }
      if (stop) break;
    }
    // Nodes with weight exactly 1.0 are removed before scaleToFit runs, so they neither limit the
    // factor nor get moved.
    editor.removeNodes(newNodes);

    scaleToFit(graph);

    editor.clear();
  }

  private void scaleToFit(LayoutContext2 graph) {
    // For each node, determine the scaling concerning the ellipse.
    // Then apply the smallest scaling factor to all nodes.
    double scaling = 1.0;
    int sign;
    boolean stop = LayoutContext2.Flags.STOP;
    Graph g = graph.getGraph();
    Iterator<Node> nodes = g.getNodes().iterator();
    while (true) {
      if (nodes.hasNext()) {
        LayoutContext2.Flags l = graph.getNodeData(nodes.next());
        double w = 0.5 * l.getWidth();
        double cx = l.getX();
        double h = 0.5 * l.getHeight();
        double cy = l.getY();
        // test four corners
        scaling = Math.min(scaling, overlapFraction(ellipseX, ellipseY, radiusX, radiusY, cx, cy, w, h));
        scaling = Math.min(scaling, overlapFraction(ellipseX, ellipseY, radiusX, radiusY, cx, cy, -w, h));
        scaling = Math.min(scaling, overlapFraction(ellipseX, ellipseY, radiusX, radiusY, cx, cy, w, -h));
        scaling = Math.min(scaling, overlapFraction(ellipseX, ellipseY, radiusX, radiusY, cx, cy, -w, -h));
        // Once scaling reaches 0 the scan stops early. After that, or after the last node, sign
        // becomes -1 if any shrink is needed and 0 otherwise.
        sign = scaling > 0 ? 1 : scaling == 0 ? 0 : -1;
        if (stop) break;
        // a factor of zero cannot get any smaller
        if (sign != 0) continue;
      }
      sign = scaling < 1.0 ? -1 : scaling == 1.0 ? 0 : 1;
      break;
    }
    if (sign >= 0) {
      // nothing to shrink
      return;
    }

    // apply the scaling factor to all nodes
    for (Node n : g.getNodes()) {
      LayoutContext2.Flags l = graph.getNodeData(n);
      double cx = l.getX();
      double cy = l.getY();

      // compute new node center coordinates
      double x = ellipseX + scaling * (cx - ellipseX);
      // Example: scaling 0.5, ellipse center (0, 0) and node center (10, 4) give (5, 2). A factor
      // of 0 puts every center on the ellipse center.
      double y = ellipseY + scaling * (cy - ellipseY);
      l.setX(x);
      l.setY(y);
      if (stop) break;
    }
  }

  /**
   * Returns {@code 1.0} if the point {@code (x + w, y + h)} lies within the axis-aligned ellipse
   * with center {@code (cx, cy)} and radii {@code a} and {@code b}. Otherwise returns a factor
   * in {@code [0, 1)} derived from the intersection of the unit circle with the line through the
   * normalized points.
   */
  static double overlapFraction(double cx,
                                double cy,
                                double a,
                                double b,
                                double x,
                                double y,
                                double w,
                                double h) {
    // test endpoint
    double endx = x + w, endy = y + h;
    // Dividing by the radii maps the ellipse to the unit circle; a corner exactly on the boundary
    // counts as inside.
    double pex = (endx - cx) / a, pey = (endy - cy) / b;
    if (pex * pex + pey * pey <= 1.0) {
      return 1.0;
    }
    // normalized distance of the starting point from the ellipse center
    double psx = (x - cx) / a, psy = (y - cy) / b;
    double sdist = Math.sqrt(psx * psx + psy * psy);
    // Compute the intersection between the ray going through s and e, and the unit circle.
    double dx = pex - psx;
    double dy = pey - psy;
    double ox = pex - dx;
    double oy = pey - dy;
    double dh = dx + ox;
    double dk = dy + oy;
    double dsq = ox * ox + oy * oy;
    double det = dx * dk - dh * dy;
    double dq1 = 1.0 * 1.0 * dsq - det * det;
    // The negated test also returns 0.0 when dq1 is NaN.
    if (!(dq1 >= 0)) {
      return 0.0;
    }
    double v = Math.sqrt(dq1);
    double isxp = (det * oy + ox * v) / dsq;
    double isyp = (-det * ox + oy * v) / dsq;
    double ex = isxp - pex;
    double ey = -1.0 + 1.0 + isyp - pey;
    double edist = Math.sqrt(ex * ex + ey * ey);
    // The result lies in (0, 1]. If the start point is the ellipse center, sdist and dsq are 0,
    // the intersection is NaN and 0.0 is returned.
    if (edist < sdist) {
      return (sdist - edist) / sdist;
    }
    return 0.0;
  }
}
