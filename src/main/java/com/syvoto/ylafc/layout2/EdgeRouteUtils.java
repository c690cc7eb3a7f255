package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePathSnapshot;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.PathPosition;
import com.syvoto.ylafc.geometry.MutablePoint2;
import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.syvoto.ylafc.geometry.RectangleUtil.setBounds;
import static com.syvoto.ylafc.layout2.Geometry.maxX;
import static com.syvoto.ylafc.layout2.Geometry.maxY;
import static com.syvoto.ylafc.util.ArrayUtil.fill;
import static java.lang.Double.isNaN;

/**
 * Utility methods for edge route transformations and generation.
 */
@Deprecated
@ApiMarker
public final class EdgeRouteUtils {

  private EdgeRouteUtils() { }

  /**
   * Determines the dominant direction of the edge segments in the given layout.
   * @param g the graph to analyze
   * @param edges an optional map that can restrict the set of edges
   * @return the dominant direction or {@link Direction#NONE} if no direction clearly dominates
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Direction computeDominantDirection(@Nonnull final Graph g, @Nullable final Cache<Edge, Boolean> edges) {
    // totalSegments adds one per bend plus one per edge, while the direction counters count a
    // diagonal segment twice and a zero-length segment not at all, so their sum can differ from
    // totalSegments.
    int totalSegments = 0;
    // Indexed by Direction.getValue(), so the four directions counted here must map into 0..3.
    int[] verticalSegments = new int[4];

    for (Edge edge : g.getEdges()) {
      if (edges == null || edges.get(edge)) {
        totalSegments += edge.getBends().size() + 1;

        for (Segment s : EdgePaths.segmentsOf(edge)) {
          countDirection(s, verticalSegments);
        }
      }
    }

    return pickDirection(verticalSegments, totalSegments);
  }

  /**
   * Determines whether the given graph represents a layout with orthogonal edge paths.
   * @param graph the graph to inspect
   * @param filterSegmentEdges an optional filter that allows determining whether a particular edge in the graph should be considered
   * @param tolerance the tolerance for determining whether a segment between two bends is orthogonal
   * @return true if all inspected edges are orthogonal, if the inspected set of edges is empty, or if the orthogonal
   * edges are more than half of the inspected edges and more than the inspected edges without bends
   */
  @Deprecated
  @ApiMarker
  public static boolean isOrthogonal(@Nonnull Graph graph, final @Nullable Cache<Edge, Boolean> filterSegmentEdges, double tolerance) {
    return checkRouting(graph, filterSegmentEdges, RoutingStyle.ORTHOGONAL, tolerance);
  }

  /**
   * Determines whether the given graph represents a layout with orthogonal and diagonal edge paths.
   * @param graph the graph to inspect
   * @param filterSegmentEdges an optional filter that allows determining whether a particular edge in the graph should be considered
   * @param tolerance the tolerance for determining whether a segment between two bends is octilinear
   * @return true if all inspected edges are octilinear, if the inspected set of edges is empty, or if the octilinear
   * edges are more than half of the inspected edges and more than the inspected edges without bends
   */
  @Deprecated
  @ApiMarker
  public static boolean isOctilinear(@Nonnull Graph graph, final @Nullable Cache<Edge, Boolean> filterSegmentEdges, double tolerance) {
    return checkRouting(graph, filterSegmentEdges, RoutingStyle.OCTILINEAR, tolerance);
  }

  /**
   * A segment passes when its x or y extent is within tolerance. OCTILINEAR also lets it pass when
   * the two extents differ by at most tolerance, which covers 45-degree diagonals.
   */
  private static boolean checkRouting(Graph graph, final Cache<Edge, Boolean> filterSegmentEdges, @Nonnull RoutingStyle style, double tolerance) {
    int verticalSegments = 0;
    int zeroBendRoutedEdges = 0;
    int routedEdges = 0;

    for (Edge edge : graph.getEdges()) {
      if (filterSegmentEdges == null || filterSegmentEdges.get(edge)) {
        ++routedEdges;
        if (edge.getBends().size() == 0) {
          ++zeroBendRoutedEdges;
        }

        // One failing segment rejects the whole edge, so each edge counts at most once.
        boolean routingOk = true;
        for (Segment segment : EdgePaths.segmentsOf(edge)) {
          double dX = Math.abs(segment.getDeltaX());
          double dY = Math.abs(segment.getDeltaY());

          if (dX > tolerance && dY > tolerance && (style == RoutingStyle.ORTHOGONAL || Math.abs(dX - dY) > tolerance)) {
            routingOk = false;
            break;
          }
        }

        if (routingOk) {
          // Counts passing edges, not segments.
          verticalSegments += 1;
        }
      }
    }

    // An empty selection gives 0 == 0 and so true. Example: 10 edges, 4 of them without bends and
    // 6 passing: 6 > 4 and 6 > 5, so true. With 5 passing it is false.
    return verticalSegments == routedEdges || verticalSegments > zeroBendRoutedEdges && verticalSegments > 0.5 * routedEdges;
  }

  @Nonnull
  private static Direction pickDirection(final int[] verticalSegments, final int totalSegments) {
    // After the three comparisons, majority holds the direction with the fewest segments, and
    // minority holds its opposite, which is what may be returned. Ties keep the earlier of UP,
    // DOWN, LEFT, RIGHT.
    Direction majority = Direction.UP;
    Direction minority = Direction.DOWN;
    if (verticalSegments[majority.getValue()] > verticalSegments[Direction.DOWN.getValue()]) {
      majority = Direction.DOWN;
      minority = Direction.UP;
    }
    if (verticalSegments[majority.getValue()] > verticalSegments[Direction.LEFT.getValue()]) {
      majority = Direction.LEFT;
      minority = Direction.RIGHT;
    }
    if (verticalSegments[majority.getValue()] > verticalSegments[Direction.RIGHT.getValue()]) {
      majority = Direction.RIGHT;
      minority = Direction.LEFT;
    }
    // minority is returned only if its count exceeds both 30% of totalSegments and five times the
    // sparsest count. Example with 10 segments: UP 0, DOWN 8, LEFT 1, RIGHT 1 leaves majority UP
    // and minority DOWN. Since 8 > 3 and 8 > 5 * 0, DOWN is returned.
    if (verticalSegments[minority.getValue()] <= 0.3 * totalSegments || verticalSegments[minority.getValue()] <= 5 * verticalSegments[majority.getValue()]) {
      return Direction.NONE;
    }
    return minority;
  }

  private static void countDirection(Segment s, int[] verticalSegments) {
    Point start = s.getStart();
    Point end = s.getEnd();

    // y grows downward here, so a larger end y counts as DOWN. A diagonal segment adds to one
    // horizontal and one vertical counter; a zero-length segment adds nothing.
    if (start.x < end.x) {
      verticalSegments[Direction.RIGHT.getValue()] += 1;
    }

    if (start.x > end.x) {
      verticalSegments[Direction.LEFT.getValue()] += 1;
    }

    if (start.y < end.y) {
      verticalSegments[Direction.DOWN.getValue()] += 1;
    }

    if (start.y > end.y) {
      verticalSegments[Direction.UP.getValue()] += 1;
    }
  }

  /**
   * Moves each node in a set of nodes to a new location and updates
   * the bendpoints of all edges whose source and target nodes are both
   * contained in the set.
   * @param g the graph that contains all nodes in set
   * @param set the nodes to move
   * @param moveDeltaX the axial distance to move <code>set</code> in x-direction
   * @param moveDeltaY the axial distance to move <code>set</code> in y-direction
   */
  @Deprecated
  @ApiMarker
  public static void moveNodesAndBends(@Nonnull Graph g, @Nonnull TypedIterable<Node> set, double moveDeltaX, double moveDeltaY) {
    // Gives constant-time endpoint checks for the edge loop below.
    Set<Node> moveSet = new HashSet<>();

    // Move the nodes in the set
    for (Node n : set) {
      // Each occurrence in set is moved, so a node listed twice moves twice while moveSet holds it
      // once.
      BoundsRect xBounds = n.getBoundsRect();
      xBounds.setX(xBounds.getX() + moveDeltaX);
      BoundsRect yBounds = n.getBoundsRect();
      yBounds.setY(yBounds.getY() + moveDeltaY);
      moveSet.add(n);
    }

    // Move the bends of all edges between nodes in the set as well
    for (Edge e : g.getEdges()) {
      // Edges with only one endpoint in the set keep their bends in place.
      if (moveSet.contains(e.getSource()) && moveSet.contains(e.getTarget())) {
        for (BendPoint p : e.getBends()) {
          p.setX(p.getX() + moveDeltaX);
          p.setY(p.getY() + moveDeltaY);
        }
      }
    }
  }

  /**
   * Determines the union bounds of a collection of nodes.
   * <em>This method ignores layouts of any labels on the nodes.</em>
   * @param nodes the nodes to consider
   * @return a bounds rectangle that contains all of the given nodes
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Rectangle computeNodeBounds(@Nonnull Iterable<Node> nodes) {
    return collectBounds(null, nodes, Collections.<Edge>emptyList(), false, false, false);
  }

  /**
   * Gathers the bounds of a collection of nodes and of a collection of edges.
   * This method does not consider any labels on the nodes or edges.
   * Call {@link #computeBoundsFor(Graph, Iterable, Iterable, boolean, boolean, boolean)} for labels as well.
   * @param nodes the nodes to consider
   * @param edges the edges to consider
   * @return a bounds rectangle that contains all of the given nodes plus the paths of the given edges
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Rectangle computeNodeAndEdgeBounds(@Nonnull Iterable<Node> nodes, @Nonnull Iterable<Edge> edges) {
    return collectBounds(null, nodes, edges, false, false, false);
  }

  /**
   * Computes the bounds for the union of the given elements.
   * @param owner the owning graph (only necessary when <code>useLabelInsets</code> is <code>true</code>)
   * @param nodes the nodes to include
   * @param edges the edges to include
   * @param includeNodeLabels whether to include node labels in the bounds
   * @param includeEdgeLabels whether to include edge labels in the bounds
   * @param useLabelInsets whether the node insets should be considered
   * @return the union bounds of the given elements
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Rectangle computeBoundsFor(@Nonnull Graph owner,
          @Nonnull Iterable<Node> nodes,
          @Nonnull Iterable<Edge> edges,
          boolean includeNodeLabels,
          boolean includeEdgeLabels,
          boolean useLabelInsets)
  {
    return collectBounds(owner, nodes, edges, includeNodeLabels, includeEdgeLabels, useLabelInsets);
  }

  /**
   * Collects the bounds of the graph including nodes, edges and optional labels.
   * @param g the graph
   * @param includeNodeLabels Boolean specifying whether node labels should be considered
   * @param includeEdgeLabels Boolean specifying whether edge labels should be considered
   * @param useLabelInsets Boolean specifying whether the node insets should be considered
   * @return the bounding box of the graph, or {@link Rectangle#EMPTY} for an empty graph
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Rectangle computeGraphBounds(@Nonnull Graph g, boolean includeNodeLabels, boolean includeEdgeLabels, boolean useLabelInsets) {
    if (g.isEmpty()) {
      return Rectangle.EMPTY;
    }

    return computeBoundsFor(g, g.getNodes(), g.getEdges(), includeNodeLabels, includeEdgeLabels, useLabelInsets);
  }

  /**
   * Collects the bounds of a set of nodes and edges, optionally including their labels and the node insets.
   */
  @Deprecated
  @Nonnull
  @ApiMarker
  public static Rectangle collectBounds(
          Graph lg,
          Iterable<Node> nodes, Iterable<Edge> edges,
          boolean withNodeLabels,
          boolean withEdgeLabels,
          boolean useLayoutInsets)
  {
    MutableRectangle bounds = new MutableRectangle();
    // Insets apply only when requested, a graph is given and the calculator reports that insets
    // are needed. Otherwise lg may be null.
    boolean useAnyInsets = useLayoutInsets && lg != null && LabelInsetsCalculator.needsInsets(lg);

    for (Node n : nodes) {
      InsetsD nodeInsets = useAnyInsets ? LabelInsetsCalculator.insetsOf(lg, n) : null;
      applyNodeBounds(bounds, n, nodeInsets);
      if (withNodeLabels) {
        // Each label box is added right after its node, and only for nodes in nodes.
        for (NodeLabel lay : n.getNodeLabels()) {
          extendWithRect(bounds, OrientedRectangles.bounds(lay.getLayoutBox()));
        }
      }
    }

    for (Edge edge : edges) {
      applyEdgeBounds(bounds, edge);
      if (withEdgeLabels) {
        for (Label lay : edge.getLabels()) {
          extendWithRect(bounds, OrientedRectangles.bounds(lay.getLayoutBox()));
        }
      }
    }

    // With no nodes and no edges, the rectangle is returned as constructed. computeGraphBounds
    // returns Rectangle.EMPTY before getting here.
    return bounds.toRectangle();
  }

  private static void extendWithPoint(MutableRectangle bounds, @Nonnull Point p) {
    // A negative width or height marks bounds that hold nothing yet, so the first element replaces
    // them instead of being merged.
    if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      setBounds(bounds, p.x, p.y, 0, 0);
    } else {
      double minx = Math.min(bounds.getX(), p.x), miny = Math.min(bounds.getY(), p.y);
      // Example: bounds (0, 0, 10, 10) plus point (15, -5) give (0, -5, 15, 15).
      setBounds(bounds, minx, miny, Math.max(maxX(bounds), p.x) - minx, Math.max(maxY(bounds), p.y) - miny);
    }
  }

  private static void extendWithRect(MutableRectangle bounds, @Nonnull final Rectangle b) {
    // A negative rectangle arriving first is copied as is, which keeps bounds empty so the next
    // element replaces it. Later negative rectangles are ignored.
    if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      setBounds(bounds, b.x, b.y, b.width, b.height);
    } else if (!(b.width < 0) && !(b.height < 0)) {
      double minx = Math.min(bounds.getX(), b.x), miny = Math.min(bounds.getY(), b.y);
      setBounds(bounds, minx, miny, Math.max(maxX(bounds), b.getMaxX()) - minx, Math.max(maxY(bounds), b.getMaxY()) - miny);
    }
  }

  private static void applyNodeBounds(MutableRectangle bounds, Node n, @Nullable InsetsD nodeInsets) {
    BoundsRect box = n.getBoundsRect();
    double nx = box.getX();
    double ny = box.getY();
    double nw = box.getWidth();
    double nh = box.getHeight();

    if (nodeInsets != null) {
      // Example: node box (10, 20, 30, 40) with insets left 5, top 2, right 5 and bottom 2 becomes
      // (5, 18, 40, 44).
      nx -= nodeInsets.left;
      ny -= nodeInsets.top;
      nw += nodeInsets.left + nodeInsets.right;
      nh += nodeInsets.top + nodeInsets.bottom;
    }

    if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      setBounds(bounds, nx, ny, nw, nh);
    } else if (!(nw < 0) && !(nh < 0)) {
      double minx = Math.min(bounds.getX(), nx), miny = Math.min(bounds.getY(), ny);
      setBounds(bounds, minx, miny, Math.max(maxX(bounds), nx + nw) - minx, Math.max(maxY(bounds), ny + nh) - miny);
    }
  }

  private static void applyEdgeBounds(MutableRectangle bounds, Edge edge) {
    // Only the end points and bends are added, each as a single point, so the bounds cover the
    // straight path through them.
    extendWithPoint(bounds, edge.getSourcePoint());
    extendWithPoint(bounds, edge.getTargetPoint());
    for (BendPoint bp : edge.getBends()) {
      extendWithPoint(bounds, bp.getPoint());
    }
  }

  /**
   * Generates a polyline reflecting the path information contained in the given {@link EdgePathSnapshot part},
   * starting and ending at the bounds of the {@link BoundsRect start} and {@link BoundsRect end} rectangles
   * enlarged by <code>bsDist</code>, and clips it against these enlarged rectangles.
   * @return the target polyline as a point array. This array may contain anywhere between 0 and path.bendPoints.length + 2 points.
   */
  @Deprecated
  @ApiMarker
  public static Point[] buildPolyline(@Nonnull EdgePathSnapshot part,
                                      @Nonnull BoundsRect start,
                                      @Nonnull BoundsRect end,
                                      double bsDist)
  {
    // Both ends are enlarged by bsDist before clipping, so the returned path stops at the enlarged
    // boxes, not at the node boxes.
    Rectangle srcExpanded = start.getBounds().expand(bsDist);
    Rectangle tgtExpanded = end.getBounds().expand(bsDist);

    // Every slot is overwritten below, so the fill value never reaches the result.
    Point[] start2next = fill(new Point[part.bendPoints.length + 2], new Point());
    start2next[0] = Point.boundaryPoint(part.sourcePoint, srcExpanded.center());
    System.arraycopy(part.bendPoints, 0, start2next, 1, part.bendPoints.length);
    start2next[start2next.length - 1] = Point.boundaryPoint(part.targetPoint, tgtExpanded.center());

    return clipPolyline(start2next, srcExpanded, tgtExpanded);
  }

  /** Same as {@link #buildPolyline(EdgePathSnapshot, BoundsRect, BoundsRect, double)}. */
  public static Point[] computePath(@Nonnull EdgePathSnapshot part, @Nonnull BoundsRect start, @Nonnull BoundsRect end,
      double bsDist) {
    return buildPolyline(part, start, end, bsDist);
  }

  /**
   * Removes the parts of the given polyline in the interior of the start and end rectangles.
   * @param srcTgtPolyline a polyline consisting of at least two points
   * @param startRect a rectangle whose interior should not be part of the returned polyline, may be a zero-rect. Must not be null.
   * @param endRect a rectangle whose interior should not be part of the returned polyline, may be a zero-rect. Must not be null.
   * @return the clipped polyline, empty if every point lies inside the start rectangle
   */
  @Deprecated
  @ApiMarker
  public static Point[] clipPolyline(final Point[] srcTgtPolyline, final @Nonnull Rectangle startRect, final @Nonnull Rectangle endRect) {
    // Index of the first point outside startRect, or -1 if there is none. An empty array throws
    // ArrayIndexOutOfBoundsException here.
    int startRemovalIdx = countOutsideStart(startRect, srcTgtPolyline);
    // everything is inside the source rectangle, no drawing
    if (startRemovalIdx < 0) {
      return new Point[0];
    }
    // Searches only down to startRemovalIdx, so the kept range never crosses the start clip. If
    // all of those points lie in endRect, the result is startRemovalIdx - 1.
    int endRemovalIdx = countOutsideEnd(endRect, srcTgtPolyline, startRemovalIdx);

    // determine how many points remain, taking some copying or computation into account
    int copiedPoints = countClippedPoints(srcTgtPolyline.length, startRemovalIdx, endRemovalIdx);

    // no points to copy, return the polyline unchanged
    if (copiedPoints == 0) {
      // Reached only when the first point lies outside startRect and all points lie inside
      // endRect. The caller then receives the same array, not a copy.
      return srcTgtPolyline;
    }

    Point[] targetPolyline = fill(new Point[copiedPoints], new Point());
    // i points into clipped polyline, j into original
    int i = 0, j = startRemovalIdx;

    if (startRemovalIdx > 0) {
      // the first point of the remaining polyline lies on the border of the start rectangle
      targetPolyline[i++] = clipSegment(startRect, srcTgtPolyline[startRemovalIdx - 1], srcTgtPolyline[startRemovalIdx]);
    }

    while (j <= endRemovalIdx) {
      targetPolyline[i++] = srcTgtPolyline[j++];
    }

    if (endRemovalIdx != srcTgtPolyline.length - 1) {
      // the last point of the remaining polyline lies on the border of the end rectangle
      targetPolyline[i] = clipSegment(endRect, srcTgtPolyline[endRemovalIdx + 1], targetPolyline[i - 1]);
    }

    return targetPolyline;
  }

  private static int countClippedPoints(int originalPointCount, int startRemovalIdx, int endRemovalIdx) {
    int copiedPoints = endRemovalIdx - startRemovalIdx + 1;

    if (startRemovalIdx > 0) {
      ++copiedPoints; // new first point, start index points to first point not in the start rectangle
    }
    // The guard keeps a zero count at zero, so nothing kept without a start clip point is reported
    // as 0.
    if (endRemovalIdx != originalPointCount - 1 && copiedPoints > 0) {
      ++copiedPoints; // new last point
    }
    return copiedPoints;
  }

  private static int countOutsideStart(@Nonnull Rectangle startRect, Point[] srcTgtPolyline) {
    int startRemovalIdx = 0;
    // Border points count as inside, so a point on the start rectangle edge is removed as well.
    while (isInside(startRect, srcTgtPolyline[startRemovalIdx])) {
      ++startRemovalIdx;
      if (startRemovalIdx == srcTgtPolyline.length) {
        return -1;
      }
    }
    return startRemovalIdx;
  }

  private static int countOutsideEnd(@Nonnull Rectangle endRect, Point[] srcTgtPolyline, int startRemovalIdx) {
    int endRemovalIdx = srcTgtPolyline.length - 1;
    while (endRemovalIdx >= startRemovalIdx) {
      if (!isInside(endRect, srcTgtPolyline[endRemovalIdx])) {
        break;
      }
      --endRemovalIdx;
      // Only reachable when startRemovalIdx is 0, since otherwise the loop condition stops first.
      if (endRemovalIdx == -1) {
        return -1;
      }
    }
    return endRemovalIdx;
  }

  static boolean isInside(@Nonnull Rectangle r, @Nonnull Point p) {
    // Borders are inclusive. A rectangle with zero width or height still contains the points on
    // its line, and one with negative width or height contains none.
    return p.x >= r.x && p.y >= r.y && p.x <= r.x + r.width && p.y <= r.y + r.height;
  }

  /** Assume bendpoint[first] is inside, return new bendpoint[first]. */
  @Nonnull
  private static Point clipSegment(@Nonnull Rectangle r, @Nonnull Point q1, @Nonnull Point q2) {
    // Passes null so each call gets a fresh point.
    MutablePoint2 borderPoint = clipLine(r.x, r.y, r.width, r.height, q1.x, q1.y, q2.x, q2.y, null);
    return new Point(borderPoint.getX(), borderPoint.getY());
  }

  // assumes (x|y)1 in rect, otherwise (x|y)1 is returned unchanged
  private static MutablePoint2 clipLine(double rX, double rY, double rW, double rH,
                                        double x1, double y1, double x2, double y2,
                                        MutablePoint2 mpOut) {
    if (mpOut == null) {
      mpOut = new MutablePoint2();
    }
    if (!(x1 >= rX && y1 >= rY
            && x1 <= rX + rW && y1 <= rY + rH)) {
      // start point outside the rectangle, keep it
      mpOut.setX(x1);
      mpOut.setY(y1);
      return mpOut;
    }
    double deltaX = (x2 - x1);
    double deltaY = (y2 - y1);
    // Axis-parallel lines are handled separately so that m = deltaY / deltaX never divides by
    // zero. Coincident points land here with deltaY 0 and yield the bottom border point below x1.
    if (deltaX == 0) {
      double lineVertX = x1;
      if (deltaY < 0) {
        mpOut.setX(lineVertX);
        mpOut.setY(rY);
        // horizontal upper border
      } else {
        // horizontal lower border
        mpOut.setX(lineVertX);
        mpOut.setY(rY + rH);
      }
    } else if (deltaY == 0) {
      double lineHorizY = y1;
      if (deltaX < 0) {
        // vertical left border
        mpOut.setX(rX);
        mpOut.setY(lineHorizY);
      } else {
        // vertical right border
        mpOut.setX(rX + rW);
        mpOut.setY(lineHorizY);
      }
    } else {
      // Example: rectangle (0, 0, 10, 10) and a line from (5, 5) toward (25, 10) give m = 0.25. y
      // at the right edge is 5 + 0.25 * 5 = 6.25, which is in range, so the result is (10, 6.25).
      double m = deltaY / deltaX;
      if (deltaX > 0) {
        // moving right
        double rEy = y1 + m * (rX + rW - x1);
        if (rEy < rY) {
          // y at right edge is smaller than top y compute x on top edge
          double x = x1 + (rY - y1) / m;
          mpOut.setX(x);
          mpOut.setY(rY);
        } else if (rEy <= rY + rH) {
          // y at right edge is between top and bottom
          mpOut.setX(rX + rW);
          mpOut.setY(rEy);
          // right edge hit
        } else {
          // y at right edge is greater than bottom y compute x on bottom edge
          double x = x1 + (rY + rH - y1) / m;
          mpOut.setX(x);
          mpOut.setY(rY + rH);
        }
      } else {
        // moving left
        double lEy = y1 + m * (rX - x1); // compare y at left edge to top/bottom
        if (lEy < rY) {
          // y at left edge is smaller than top y compute x on top edge
          double x = x1 + (rY - y1) / m;
          mpOut.setX(x);
          mpOut.setY(rY);
        } else if (lEy <= rY + rH) {
          // y at left edge is between top and bottom
          mpOut.setX(rX);
          mpOut.setY(lEy);
          // left edge hit
        } else {
          // y at left edge is greater than bottom y compute x on bottom edge
          double x = x1 + (rY + rH - y1) / m;
          mpOut.setX(x);
          mpOut.setY(rY + rH);
        }
      }
    }
    return mpOut;
  }

  /**
   * Determines whether a given bounding box contains any <code>NaN</code> values.
   */
  @Deprecated
  @ApiMarker
  public static boolean hasNaN(Bounds bounds) {
    return isNaN(bounds.getMinX()) || isNaN(bounds.getMinY())
            || isNaN(bounds.getWidth()) || isNaN(bounds.getHeight())
            || isNaN(bounds.getMaxX()) || isNaN(bounds.getMaxY());
  }

  /**
   * Flips the argument edge upside down.
   * @return false iff no flip took place, e.g. if <code>e</code> has zero height
   */
  @Deprecated
  @ApiMarker
  public static boolean flipEdge(@Nonnull OrientedRectangle e) {
    double h = e.getHeight();
    // A NaN height also fails this test, so it returns false.
    if (h > 0) {
      // The center is saved before translating and restored afterwards, so the rectangle keeps its
      // center.
      Point c = e.getCenter();
      // getMaxX/getMaxY of an oriented rectangle are its up vector; turning it around flips the box
      e.setUp(-e.getMaxX(), -e.getMaxY());
      e.setCenter(c);
      return true;
    }
    // no positive height, so no flip
    return false;
  }

  /**
   * Turns a label box that would be read upside down (its up vector points downwards) by half a
   * turn about its center.
   * @return whether the box was turned
   */
  public static boolean adjustLabel(@Nonnull OrientedRectangle label) {
    // getMaxY of an oriented rectangle is the y part of its up vector; y grows downwards
    return label.getMaxY() > 0 && flipEdge(label);
  }

  /**
   * Simplifies the given polyline by removing the points after the start point that are closer than
   * <code>minDistance</code> to the start point, and the points before the end point that are closer than
   * <code>minDistance</code> to the end point.
   * @return the given polyline if nothing was removed, otherwise a new list
   */
  @Deprecated
  @ApiMarker
  public static ArrayList<Point> simplifyPolyline(final ArrayList<Point> polyline, double minDistance) {
    if (polyline.size() < 3) {
      return polyline; // short
    }
    int l = 1; // first point s.t. |start,this point| >= minDist
    Point start = polyline.get(0);
    int r = polyline.size() - 2; // last point s.t. |end, this point| >= minDist
    Point end = polyline.get(polyline.size() - 1);
    // If no point is far enough, l keeps its default of 1. This scan may reach the end point
    // itself, and the next scan the start point; either case makes r < l.
    for (int i = 1; i < polyline.size(); ++i) {
      if (start.distanceTo(polyline.get(i)) >= minDistance) {
        l = i;
        break;
      }
    }
    for (int i = polyline.size() - 2; i >= 0; --i) {
      if (end.distanceTo(polyline.get(i)) >= minDistance) {
        r = i;
        break;
      }
    }
    // Returns the input list itself, so callers must not assume a copy.
    if (l == 1 && r == polyline.size() - 2) {
      return polyline; // no simplification possible anyway
    }

    // Example with minDistance 5 and points (0,0), (1,0), (10,0), (11,0): l = 2 and r = 1, so r <
    // l and only the start and end points are kept. Otherwise the capacity is the kept interior
    // points plus both ends.
    ArrayList<Point> polyEq = new ArrayList<>(r < l ? 2 : (r - l + 3));

    polyEq.add(start);
    for (int i = l; i <= r; ++i) {
      polyEq.add(polyline.get(i));
    }
    polyEq.add(end);

    return polyEq;
  }

  /**
   * Collects all corners of the given elements (nodes, edges and pre-computed rectangles). If nodes and rectangles are
   * present, then nodes are first in the collection, followed by the rectangles given.
   * @param lg the graph to operate on, only required when considering node insets
   * @param nodes (optional) the nodes for whose layout rectangles corner points are collected
   * @param edges (optional) the edges whose path points are collected
   * @param rectangles (optional) further rectangles that are also added
   * @param useInsets true if and only if node insets should be considered for computing node layout rectangles
   * @return the convex hull of the collected corner points
   */
  static Iterable<Point> collectPoints(Graph lg, Iterable<Node> nodes, Iterable<Edge> edges, Iterable<Rectangle> rectangles, boolean useInsets) {
    List<Point> polyPoints = new ArrayList<>();

    // Each of nodes, edges and rectangles is skipped when null.
    if (nodes != null) {
      for (Node n : nodes) {
        Rectangle b;
        if (useInsets) {
          // lg is read only here, so it may be null when useInsets is false.
          b = LabelInsetsCalculator.boundsOf(lg, n);
        } else {
          b = n.getBoundsRect().getBounds();
        }

        polyPoints.add(new Point(b.x, b.y));
        polyPoints.add(new Point(b.x + b.width, b.y));
        polyPoints.add(new Point(b.x, b.y + b.height));
        polyPoints.add(new Point(b.x + b.width, b.y + b.height));
      }
    }

    if (edges != null) {
      for (Edge edge : edges) {
        for (PathPosition pos : edge.getPathPositions()) {
          Point point = pos.getPoint();
          polyPoints.add(point);
        }
      }
    }

    if (rectangles != null) {
      for (Rectangle b : rectangles) {
        polyPoints.add(new Point(b.x, b.y));
        polyPoints.add(new Point(b.x + b.width, b.y));
        polyPoints.add(new Point(b.x, b.y + b.height));
        polyPoints.add(new Point(b.x + b.width, b.y + b.height));
      }
    }

    return LineGeometry.convexHull(polyPoints);
  }
}
