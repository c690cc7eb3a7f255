/*
 * Computes edge paths between a pair of nodes placed on either side of a channel layout.
 * layoutEdgePair centers each end node's layout on the channel and orders and styles that node's
 * ports through layoutNodeEdges. It then moves the node layout away from the channel by an offset
 * built from computeSpacing and computeLowerOffset or computeUpperOffset, merges it in, and routes
 * the edges of both sides. Routing dispatches on the context's style mode to pattern-based
 * orthogonal, octilinear or polyline bend generation, and each path records its bends and segments
 * through addBendPoints. Every method reads the static PortAssignment.flowState on entry: at zero
 * every loop runs to completion, while a nonzero value stops several loops after their first item
 * and changes which branches run.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Edge routers are responsible for calculating edge paths.
 */

abstract class AbstractEdgeRouter implements LabelPlacer {
  /**
   * Tolerance for horizontal offsets: ends whose x values differ by at most 0.01 count as aligned
   * and get no jog bends.
   */
  static final double EPSILON = 0.01;

  @Override
  public abstract RouteObstacle createLayout(Node node, RoutingContext info);


  /**
   * Adds the node's edges that have an EdgeInfo to a temporary GraphEditor and installs
   * comparators that order its target and source edges by the x of their port anchors. It then
   * runs the node's edge styler and finally resets each edge's source and target points from its
   * EdgeInfo. A side argument is dereferenced only when the node's count for that side is nonzero,
   * so it may be null only when that count is zero.
   */
  public static void layoutNodeEdges(Node node,
                                     RouteObstacle targetSide,
                                     RouteObstacle sourceSide,
                                     RoutingContext context) {
    int flowState = PortAssignment.flowState;

    Graph graph = context.getGraph();
    Cache<Edge, Config.EdgeInfo> edgeInfos = context.getEdgeInfos();
    Cache<Edge, Point> edgeStyles = context.getEdgeStyles();

    // collect the node's edges that have port information
    GraphEditor layoutGraph = new GraphEditor(graph);
    Iterator<Edge> edges = node.getEdges().iterator();
    // With flowState at zero this loop adds every edge that has an EdgeInfo. Once the iterator is
    // exhausted it installs the target comparator and exits.
    while (true) {
      if (edges.hasNext()) {
        Edge edge = edges.next();
        if (flowState != 0) {
          break;
        }
        if (edgeInfos.get2(edge) != null) {
          layoutGraph.addEdge(edge);
        }
        if (flowState == 0) {
          continue;
        }
      }
      // reorder edges by port locations
      if (node.getTargetCount() > 0) {
        // comparatorFor also writes each anchor's point into the context's edge-style cache, and
        // the comparator later reads those entries back.
        node.setTargetComparator(comparatorFor(targetSide.getTargets(), edgeStyles));
      }
      break;
    }
    if (node.getSourceCount() > 0) {
      node.setSourceComparator(comparatorFor(sourceSide.getSources(), edgeStyles));
    }

    BundleRouter edgeFinder = context.getEdgeFinder();
    EdgeStyler edgeStyler;
    // Nodes the bundle router marks as primary or secondary get a new centered DistributedStyler
    // at ratio 0.5 in place of the node's own styler, unless flowState is nonzero.
    if (edgeFinder.isSecondary(node) || edgeFinder.isPrimary(node)) {
      edgeStyler = new DistributedStyler(Alignment.CENTER, 0.5);

      if (flowState != 0) {
        edgeStyler = context.getNodeStyle(node);
      }
    } else {
      edgeStyler = context.getNodeStyle(node);
    }
    boolean withDistribution = edgeStyler instanceof DistributedStyler &&
        RoutingContext.usesDistribution((DistributedStyler)edgeStyler);

    // Port anchors are handed to a distributing styler only for the duration of styleEdge, and
    // they are cleared again straight after it returns.
    if (withDistribution) {
      DistributedStyler alignedEdgeStyler = (DistributedStyler)edgeStyler;
      if (node.getTargetCount() > 0) {
        alignedEdgeStyler.setTargets(targetSide.getTargets());
      }
      if (node.getSourceCount() > 0) {
        alignedEdgeStyler.setSources(sourceSide.getSources());
      }
    }

    // apply the edge styles to the ports
    edgeStyler.styleEdge(graph, node);

    // reset the port layouts in the styles
    if (withDistribution) {
      // Clearing the anchors here means the styler keeps no reference to this call's port lists
      // once the method ends.
      DistributedStyler alignedEdgeStyler = (DistributedStyler)edgeStyler;
      if (node.getTargetCount() > 0) {
        alignedEdgeStyler.setTargets(null);
      }
      if (node.getSourceCount() > 0) {
        alignedEdgeStyler.setSources((List<RouteObstacle.PortAnchor>)null);
      }
    }

    // Each collected edge is removed from the temporary editor. Its source point is taken from the
    // source anchor of get(true) and its target point from the target anchor of get(false).
    for (Edge edge : layoutGraph.getEdges()) {
      // finally restore the edges proper paths
      layoutGraph.removeEdge(edge);
      Config.EdgeInfo portPair = edgeInfos.get2(edge);
      if (portPair != null) {
        Config.EdgeInfo layoutInfo = portPair;
        edge.setSourcePoint(layoutInfo.get(true).getSourceAnchor());
        edge.setTargetPoint(layoutInfo.get(false).getTargetAnchor());
      }
      if (flowState != 0) {
        break;
      }
    }
  }


  /**
   * Lays out the target node on the low side of the channel first, then the source node on the
   * high side, and routes both sides last. Both node layouts are first shifted so their
   * bounding-box center x matches the channel's. The target side is then moved so that its max
   * lies targetOffset before the channel's min. Example: channel min 100, offset 20 and side max
   * 50 give a shift of 100 - 20 - 50 = 30, which puts the side's max at 80.
   */
  public final void layoutEdgePair(RouteObstacle channelLayout, Node target, Node source, RoutingContext context) {
    int flowState = PortAssignment.flowState;
    Graph graph = context.getGraph();
    boolean useCenteredLabels = context.isSnapToGrid();

    RouteObstacle targetSide = context.buildNodeLayout(target);
    targetSide.addNode(target, graph);
    targetSide.translate(channelLayout.getBoundingBox().getCenterX() - targetSide.getBoundingBox().getCenterX(), 0.0d);
    layoutNodeEdges(target, null, channelLayout, context);
    // Labels are placed by LabelPlacer2 only when the context's isSnapToGrid flag is set.
    if (useCenteredLabels) {
      new LabelPlacer2(target, graph, context.getNodeInfos(), context.getEdgeInfos())
        .placeLabels(targetSide, context, null, channelLayout.getSources());
    }
    // The target node's spacing is measured against the channel's sources with start = true, and
    // the source node's spacing against the channel's targets with start = false.
    double targetOffset = computeLowerOffset(channelLayout,
        computeSpacing(channelLayout.getSources(), graph, true, context, targetSide),
        context);
    targetSide.translate(0.0d, channelLayout.getMinX() - targetOffset - targetSide.getMaxX());
    channelLayout.addNode(target, graph);
    channelLayout.merge(targetSide, false);

    RouteObstacle sourceSide = context.buildNodeLayout(source);
    sourceSide.addNode(source, graph);
    sourceSide.translate(channelLayout.getBoundingBox().getCenterX() - sourceSide.getBoundingBox().getCenterX(), 0.0d);
    layoutNodeEdges(source, channelLayout, null, context);
    if (useCenteredLabels) {
      new LabelPlacer2(source, graph, context.getNodeInfos(), context.getEdgeInfos())
        .placeLabels(sourceSide, context, channelLayout.getTargets(), null);
    }
    double sourceOffset = computeUpperOffset(channelLayout,
        computeSpacing(channelLayout.getTargets(), graph, false, context, sourceSide),
        context);
    // The source side is moved so that its min lies sourceOffset past the channel's max.
    sourceSide.translate(0.0d, channelLayout.getMaxX() + sourceOffset - sourceSide.getMinX());
    channelLayout.addNode(source, graph);
    channelLayout.merge(sourceSide, false);

    // The target side is routed with a LabelPositionModel over the channel's sources, and the
    // source side with an EdgePathModel over the channel's targets.
    routeSegmentsByStyle(targetSide, channelLayout, channelLayout, context);
    routeSegments(sourceSide, channelLayout, channelLayout, context);
    // When GraphElement.enabled is set, this advances the shared flowState. Every later call to
    // any method here then takes its nonzero-state branches.
    if (GraphElement.enabled) {
      flowState++;
      PortAssignment.flowState = flowState;
    }
  }

  /**
   * Requires at least one channel source, because get(0) throws on an empty list. A single source
   * whose edge source point has the same x as its anchor needs no jog. Its gap is then the largest
   * of grid spacing and the three minimum segment lengths, less the existing offset, floored at 0.
   * Example: grid 10, segment minimums 15, 5 and 8, offset 4 give max(0, 15 - 4) = 11.
   */
  public final double computeLowerOffset(RouteObstacle channelLayout, double total, RoutingContext context) {
    int flowState = PortAssignment.flowState;
    List<RouteObstacle.PortAnchor> sources = channelLayout.getSources();
    RouteObstacle.PortAnchor anchor = sources.get(0);
    if (sources.size() <= 1 && anchor.getNode().getSourcePoint().x == anchor.getX()) {
      SegmentLengths singleEdgeStyle = context.getEdgeStyle(anchor.getNode());
      double offset = 0.0;
      RouteObstacle.BoundingBox b = channelLayout.getBoundingBox();
      if (b != null) {
        offset = b.getMinY() - channelLayout.getMinX();
      }
      return Math.max(0.0d, Math.max(context.getGridSpacing(), Math.max(singleEdgeStyle.getMinimumSegmentLength(), Math.max(singleEdgeStyle.getMinFirstSegmentLength(), singleEdgeStyle.getMinLastSegmentLength()))) - offset);
    }

    double firstMin = 0.0;
    double lastMin = 0.0;
    double minimumMax = 0.0;
    // For each source this tracks three values: the largest first-segment minimum, the
    // last-segment minimum not already covered by the gap topTop, and the minimum segment length
    // not covered by the horizontal jog plus topTop.
    for (RouteObstacle.PortAnchor portAnchor : sources) {
      Edge edge = portAnchor.getNode();
      SegmentLengths style = context.getEdgeStyle(edge);
      firstMin = Math.max(firstMin, style.getMinFirstSegmentLength());
      double firstTurnMin = Math.abs(portAnchor.getX() - edge.getSourcePoint().x);

      // Half the source node layout's getWidth plus the source anchor's y. Subtracting it and the
      // channel min from the anchor's y gives topTop.
      double sourceHeight = edge.getSourceNode().getLayout().getWidth() * 0.5d + edge.getSourceAnchor().y;
      double topTop = portAnchor.getY() - sourceHeight - channelLayout.getMinX();

      minimumMax = Math.max(minimumMax, Math.max(0.0d, style.getMinimumSegmentLength() - firstTurnMin - topTop));
      lastMin = Math.max(lastMin, Math.max(0.0d, style.getMinLastSegmentLength() - topTop));
      if (flowState != 0) {
        return lastMin;
      }
    }
    // The result is the turn-padded first part plus the spacing total plus the turn-padded last
    // part, or minimumMax or grid spacing if either is larger. Example: firstMin 5, turn spacing
    // 10, total 20 and lastMin 0 give 10 + 20 + 10 = 40, which beats a grid of 10.
    return Math.max(context.getGridSpacing(), Math.max(minimumMax, Math.max(firstMin, context.getTurnSpacing()) + total + Math.max(lastMin, context.getTurnSpacing())));
  }

  /**
   * Mirrors computeLowerOffset for the channel's targets, with the roles of the first and last
   * segment minimums swapped. It requires at least one target for the same reason.
   */
  public final double computeUpperOffset(RouteObstacle channelLayout, double total, RoutingContext context) {
    int flowState = PortAssignment.flowState;
    List<RouteObstacle.PortAnchor> targets = channelLayout.getTargets();
    RouteObstacle.PortAnchor anchor = targets.get(0);
    if (targets.size() <= 1 && anchor.getNode().getTargetPoint().x == anchor.getX()) {
      SegmentLengths singleEdgeStyle = context.getEdgeStyle( anchor.getNode() );
      double offset = 0.0;
      RouteObstacle.BoundingBox b = channelLayout.getBoundingBox();
      if (channelLayout.getBoundingBox() != null) {
        offset = channelLayout.getMaxX() - b.getMaxY();
      }
      return Math.max(0.0d, Math.max(context.getGridSpacing(), Math.max(singleEdgeStyle.getMinimumSegmentLength(), Math.max(singleEdgeStyle.getMinFirstSegmentLength(), singleEdgeStyle.getMinLastSegmentLength()))) - offset);
    }

    double firstMin = 0.0;
    double lastMin = 0.0;
    double minimumMax = 0.0;
    for (RouteObstacle.PortAnchor portAnchor : targets) {
      Edge edge = portAnchor.getNode();
      Node node = edge.getTargetNode();
      SegmentLengths style = context.getEdgeStyle(edge);
      lastMin = Math.max(lastMin, style.getMinLastSegmentLength());
      double firstTurnMin = Math.abs(edge.getTargetPoint().x - portAnchor.getX());

      // Half the target node layout's getWidth minus the target anchor's y. topTop is the channel
      // max minus the anchor's y plus this value.
      double targetHeight = node.getLayout().getWidth() * 0.5d - edge.getTargetAnchor().y;
      double topTop = channelLayout.getMaxX() - (portAnchor.getY() + targetHeight);

      minimumMax = Math.max(minimumMax, Math.max(0.0d, style.getMinimumSegmentLength() - firstTurnMin - topTop));
      firstMin = Math.max(firstMin, Math.max(0.0d, style.getMinFirstSegmentLength() - topTop));
      if (flowState != 0) {
        return firstMin;
      }
    }
    return Math.max(context.getGridSpacing(), Math.max(minimumMax, Math.max(firstMin, context.getTurnSpacing()) + total + Math.max(lastMin, context.getTurnSpacing())));
  }

  /**
   * At flowState zero, OCTILINEAR uses routeWithSpacing, POLYLINE uses routePolylinePattern, and
   * every other mode uses routeByPattern. At a nonzero state the default case falls through to
   * routeWithSpacing and then to routePolylinePattern as well. The first layout argument receives
   * the routed edges, and the inner layout receives the segments.
   */
  public static void routeSegments(RouteObstacle layout, RouteObstacle outerLayout, RouteObstacle innerLayout, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    ChainStrategy pattern = new EdgePathModel(outerLayout.getTargets(), layout, info);
    switch (info.getStyleMode()) {
      case OCTILINEAR:
        break;
      case POLYLINE:
        routePolylinePattern(outerLayout, innerLayout, pattern, info);
        return;
      default:
        routeByPattern(outerLayout, innerLayout, pattern, info);
        if (flowState != 0) {
          break;
        }
        return;
    }
    routeWithSpacing(outerLayout, innerLayout, pattern, info);
    if (flowState == 0) {
      return;
    }
    routePolylinePattern(outerLayout, innerLayout, pattern, info);
  }

  /**
   * Same dispatch as routeSegments, but it routes over the outer layout's sources with a
   * LabelPositionModel.
   */
  public static void routeSegmentsByStyle(RouteObstacle layout, RouteObstacle outerLayout, RouteObstacle innerLayout, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    ChainStrategy pattern = new LabelPositionModel(outerLayout.getSources(), layout, info);
    switch (info.getStyleMode()) {
      case OCTILINEAR:
        break;
      case POLYLINE:
        routePolylinePattern(outerLayout, innerLayout, pattern, info);
        return;
      default:
        routeByPattern(outerLayout, innerLayout, pattern, info);
        if (flowState != 0) {
          break;
        }
        return;
    }
    routeWithSpacing(outerLayout, innerLayout, pattern, info);
    if (flowState == 0) {
      return;
    }
    routePolylinePattern(outerLayout, innerLayout, pattern, info);
  }

  /**
   * For each port pair, ports of a node with distributed ports take their bends from the pattern.
   * All others get an orthogonal Z-shape: a vertical run to the pattern's center line, a
   * horizontal run, then a vertical run. Example: start (0,0), end (40,100) and center 50 give
   * bends (0,50) and (40,50).
   */
  private static void routeByPattern(RouteObstacle targetLayout, RouteObstacle outerLayout, ChainStrategy pattern, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    Graph graph = info.getGraph();
    BundleRouter edgeFinder = info.getEdgeFinder();
    for (RouteObstacle.PortAnchor routePort : pattern.getPairs()) {
      Edge edge = routePort.getNode();
      Point start = pattern.getSourcePoint(graph, routePort);
      Point end = pattern.getTargetPoint(graph, routePort);

      double startX = start.x;
      double endX = end.x;
      double center = pattern.computeLength(start, end, edge);

      SegmentLengths edgeStyle = info.getEdgeStyle(edge);
      Node inNode = pattern.findNode(edge);
      routing:
      {
        // A distributed node that is neither primary nor secondary, with ends inside the pattern's
        // range, uses computePointsAt. The other distributed cases use computePoints only when the
        // ends differ in x by more than EPSILON.
        if (info.hasDistributedPorts(inNode)) {

          if (!edgeFinder.isPrimary(inNode) && !edgeFinder.isSecondary(inNode) && pattern.isInside(startX, endX, edgeStyle)) {
            List<Point> points = pattern.computePointsAt(startX, endX, center, edgeStyle);
            addBendPoints(outerLayout, start, end, edge, points);
            if (flowState == 0) {
              break routing;
            }
          }

          if (!(Math.abs(endX - startX) > EPSILON)) {
            break routing;
          }
          List<Point> points = pattern.computePoints(startX, endX, center);
          addBendPoints(outerLayout, start, end, edge, points);
          if (flowState == 0) {
            break routing;
          }
        }

        List<Point> points = new ArrayList<>();
        // Aligned ends get no bends, so addBendPoints records one straight segment from start to
        // end.
        if (Math.abs(start.x-end.x) > EPSILON) {
          points.add(new Point(start.x, center));
          points.add(new Point(end.x, center));
        }
        addBendPoints(outerLayout, start, end, edge, points);
      }
      targetLayout.addRoutedEdge(edge);
      if (flowState != 0) {
        break;
      }
    }
  }

  /**
   * Octilinear routing. Aligned ends become one straight segment, distributed ports use the
   * pattern's points as in routeByPattern, and the remaining cases get diagonal turns of
   * diagonalRadius around the center line.
   */
  private static void routeWithSpacing(RouteObstacle targetLayout, RouteObstacle outerLayout, ChainStrategy pattern, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    Graph graph = info.getGraph();
    List<RouteObstacle.PortAnchor> pairs = pattern.getPairs();
    double diagonalRadius = info.getDiagonalRadius();
    BundleRouter edgeFinder = info.getEdgeFinder();
    for (RouteObstacle.PortAnchor routePort : pairs) {
      Edge edge = routePort.getNode();
      Point start = pattern.getSourcePoint(graph, routePort);
      Point end = pattern.getTargetPoint(graph, routePort);

      double startX = start.x;
      double startY = start.y;
      double endX = end.x;
      double endY = end.y;
      double center = pattern.computeLength(start, end, edge);

      double length = Math.abs(startX - endX);
      routing:
      {
        if (length < EPSILON) {
          outerLayout.addSegment(startX, startY, endX, endY);
          if (flowState == 0) {
            break routing;
          }
        }

        Node inNode = pattern.findNode(edge);
        if (info.hasDistributedPorts(inNode)) {
          SegmentLengths edgeStyle = info.getEdgeStyle(edge);

          distributed:
          {
            if (!edgeFinder.isPrimary(inNode) && !edgeFinder.isSecondary(inNode) && pattern.isInside(startX, endX, edgeStyle)) {
              List<Point> points = pattern.computePointsAt(startX, endX, center, edgeStyle);
              addBendPoints(outerLayout, start, end, edge, points);
              if (flowState == 0) {
                break distributed;
              }
            }

            if (Math.abs(endX - startX) > EPSILON) {
              List<Point> bendPoints = pattern.computePoints(startX, endX, center);
              addBendPoints(outerLayout, start, end, edge, bendPoints);
            }
          }
          if (flowState == 0) {
            break routing;
          }
        }

        // A jog shorter than 2r + 1 becomes one diagonal across the center line, using seg =
        // min(r, length / 2). Example: r 10, length 15 and center 50 give bends at y 42.5 and
        // 57.5.
        if (length < diagonalRadius * 2.0 + 1.0) {
          double segment = Math.min(diagonalRadius, length * 0.5);
          double top = center - segment;
          double bottom = center + segment;

          List<Point> points = new ArrayList<>();
          points.add(new Point(startX, top));
          points.add(new Point(endX, bottom));
          addBendPoints(outerLayout, start, end, edge, points);
          if (flowState == 0) {
            break routing;
          }
        }

        // A longer jog gets four bends with 45-degree chamfers. Example: start x 0, end x 100, r
        // 10 and center 50 give (0,40), (10,50), (90,50), (100,60).
        List<Point> points = new ArrayList<>();
        points.add(new Point(startX, center - diagonalRadius));
        turns:
        {
          // The chamfers point toward the end: when x increases they are inset by +r at the start
          // and -r at the end. At flowState zero this branch skips the mirrored pair below.
          if (startX < endX) {
            points.add(new Point(startX + diagonalRadius, center));
            points.add(new Point(endX - diagonalRadius, center));
            if (flowState == 0) {
              break turns;
            }
          }
          points.add(new Point(startX - diagonalRadius, center));
          points.add(new Point(endX + diagonalRadius, center));
        }
        points.add(new Point(endX, center + diagonalRadius));
        addBendPoints(outerLayout, start, end, edge, points);
      }
      targetLayout.addRoutedEdge(edge);
      if (flowState != 0) {
        break;
      }
    }
  }

  /**
   * The pattern's computeEdgePoints supplies every bend. Each edge is recorded as routed straight
   * after its segments are added.
   */
  private static void routePolylinePattern(RouteObstacle layout, RouteObstacle outerLayout, ChainStrategy pattern, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    Graph graph = info.getGraph();
    for (RouteObstacle.PortAnchor pair : pattern.getPairs()) {
      Edge edge = pair.getNode();

      Point start = pattern.getSourcePoint(graph, pair);
      Point end = pattern.getTargetPoint(graph, pair);

      addBendPoints(outerLayout, start, end, edge, pattern.computeEdgePoints(edge, start.x, end.x));
      layout.addRoutedEdge(edge);
      if (flowState != 0) {
        break;
      }
    }
  }

  /**
   * Appends each point as a bend after the existing ones, then records the chained segments start,
   * p1, ..., end in the target layout. An empty list yields one straight segment from start to
   * end.
   */
  private static void addBendPoints(RouteObstacle targetLayout, @Nonnull Point start, @Nonnull Point end, Edge edge, List<Point> points) {
    int flowState = PortAssignment.flowState;

    Point last = start;
    for (Point point : points) {
      edge.addBendPoint(point.x, point.y, (BendPoint) null, Side.AFTER);
      targetLayout.addSegment(last.x, last.y, point.x, point.y);
      last = point;

      if (flowState != 0) {
        return;
      }
    }
    targetLayout.addSegment(last.x, last.y, end.x, end.y);
  }


  /**
   * Largest minimum first-segment length among the targets' edges, or 0 for an empty list.
   */
  static double maxPositiveExtent(List<RouteObstacle.PortAnchor> targets, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    double extent = 0.0;
    for (RouteObstacle.PortAnchor target : targets) {
      SegmentLengths targetStyle = info.getEdgeStyle(target.getNode());
      extent = Math.max(extent, targetStyle.getMinFirstSegmentLength());
      if (flowState != 0) {
        return extent;
      }
    }
    return extent;
  }

  /**
   * Largest minimum last-segment length among the sources' edges, or 0 for an empty list.
   */
  static double maxNegativeExtent(List<RouteObstacle.PortAnchor> sources, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    double extent = 0.0;
    for (RouteObstacle.PortAnchor source : sources) {
      SegmentLengths sourceStyle = info.getEdgeStyle(source.getNode());
      extent = Math.max(extent, sourceStyle.getMinLastSegmentLength());
      if (flowState != 0) {
        return extent;
      }
    }
    return extent;
  }



  /**
   * Polyline spacing. For each anchor d is the horizontal jog; when d is below the base size r, a
   * Pythagorean leg sqrt(r² - d²) is computed, and it competes with spacing × d. The largest value
   * over all anchors wins. Example: r 10, d 6 and spacing 0.5 give max(8, 3) = 8.
   */
  static double computeBendOffset(List<RouteObstacle.PortAnchor> endPoints, boolean start, RoutingContext info) {
    int flowState = PortAssignment.flowState;
    double extent = 0.0;
    for (RouteObstacle.PortAnchor anchor : endPoints) {

      Edge edge = anchor.getNode();
      double startX = start ? edge.getSourcePoint().x : anchor.getX();
      double endX = start ? anchor.getX() : edge.getTargetPoint().x;
      double correctY = Math.abs(startX - endX);

      double radius = info.getBaseSize();
      double triangleBase = 0.0;

      // compute the base length of the triangle of the transition to ideal Y
      if (correctY < radius) {
        // Pythagoras
        triangleBase = Math.sqrt(Math.pow(radius, 2.0) - Math.pow(correctY, 2.0));
      }

      // base length of triangle to correct X
      double triangleHeight = info.getSpacing() * correctY;
      double idealLength = Math.max(triangleBase, triangleHeight);
      extent = Math.max(extent, idealLength);
      if (flowState != 0) {
        break;
      }
    }
    return extent;
  }

  /**
   * Returns the extra distance the channel needs so that the edges at endPoints can turn. Outside
   * polyline mode it requires a non-empty list, because of get(0). The node checked for
   * distributed ports is the first edge's target node when start is true, and its source node
   * otherwise.
   */
  public static double computeSpacing(List<RouteObstacle.PortAnchor> endPoints, Graph layout, boolean start,
                                      RoutingContext info, RouteObstacle otherEndPoints) {
    int flowState = PortAssignment.flowState;
    RoutingStyle routing = info.getStyleMode();
    if (routing == RoutingStyle.POLYLINE) {
      return computeBendOffset(endPoints, start, info);
    }

    Edge firstEdge = endPoints.get(0).getNode();
    Node node = start ? firstEdge.getTargetNode() : firstEdge.getSourceNode();

    double diagonalRadius = info.getDiagonalRadius();
    // minimum step of a turn, only octilinear routing has one
    double turnStep = routing == RoutingStyle.OCTILINEAR ? diagonalRadius : 0.0;

    boolean collapsed = info.hasDistributedPorts(node);
    boolean nodeDistributed = info.isDistributed(node);

    double length = 0.0;
    double startFactor = 0.0;
    double endFactor = 0.0;

    RouteObstacle.BoundingBox bounds = otherEndPoints.getBoundingBox();
    Iterator<RouteObstacle.PortAnchor> iterator = endPoints.iterator();
    boolean countLabelGaps;
    while (true) {
      if (iterator.hasNext()) {
        RouteObstacle.PortAnchor endPoint = iterator.next();
        Edge routePort = endPoint.getNode();
        countLabelGaps = start;
        if (flowState != 0) {
          break;
        }
        double startX = start ? routePort.getSourcePoint().x : endPoint.getX();
        double endX = start ? endPoint.getX() : routePort.getTargetPoint().x;
        SegmentLengths style = info.getEdgeStyle(endPoint.getNode());

        double startY = bounds.getMinX();
        double endY = bounds.getMaxX();
        // A bend is needed when the ends differ in x and the moving end's x lies strictly between
        // the other layout's min and max. It is also needed when that x is closer to the nearer
        // bound than the relevant minimum segment length plus turnStep.
        boolean makeBend = Math.abs(startX - endX) > EPSILON && (start && (startY < endX && endY > endX || Math.abs(endX - (endX > startX ? endY : startY)) < style.getMinFirstSegmentLength() + turnStep) || !start && (startY < startX && endY > startX || Math.abs(startX - (endX > startX ? startY : endY)) < style.getMinLastSegmentLength() + turnStep));

        // For a distributed node whose ports are not collapsed, this counts the edges that jog
        // right and the edges that jog left, to size label gaps later.
        if (nodeDistributed && !collapsed) {
          if (startX < endX) {
            startFactor++;
          }
          if (startX > endX) {
            endFactor++;
          }
        }

        bends:
        {
          // Orthogonal routing reserves turn spacing only for collapsed ports that need a bend.
          if (routing == RoutingStyle.ORTHOGONAL) {
            if (!collapsed || !makeBend) {
              break bends;
            }
            length = Math.max(length, info.getTurnSpacing());
            if (flowState == 0) {
              break bends;
            }
          }

          // For octilinear routing, collapsed ports reserve 3r when they bend and r when they
          // don't. Other ports reserve 2r for jogs wider than 2r + 1, and otherwise the jog itself
          // with a floor of r.
          if (routing == RoutingStyle.OCTILINEAR) {
            if (collapsed) {
              if (makeBend) {
                // is going to be a bend anyways always need 3 steps incoming + outgoing
                length = Math.max(length, 3.0 * diagonalRadius);
                if (flowState == 0) {
                  break bends;
                }
              }
              // only one step incoming, outgoing
              length = Math.max(length, diagonalRadius);
              if (flowState == 0) {
                break bends;
              }
            }
            if (Math.abs(endX - startX) > diagonalRadius * 2.0 + 1.0) {
              length = Math.max(length, diagonalRadius * 2.0);
              if (flowState != 0) {
                length = Math.max(length, Math.max(Math.abs(endX - startX), diagonalRadius));
              }
            } else {
              length = Math.max(length, Math.max(Math.abs(endX - startX), diagonalRadius));
            }
          }
        }
        if (flowState == 0) {
          continue;
        }
      }
      // After the loop, label gaps count only for distributed nodes. flowState zero always reaches
      // this point, whereas a nonzero state leaves the flag equal to start.
      countLabelGaps = nodeDistributed;
      break;
    }
    if (countLabelGaps && !collapsed) {
      double labelGap = info.getLabelGap();
      // Adds one label gap for each edge beyond the first on the busier side. Example: three
      // rightward jogs with a gap of 4 add 8.
      return length + Math.max(0.0, Math.max((endFactor - 1.0) * labelGap, (startFactor - 1.0) * labelGap));
    }
    return length;
  }

  /**
   * Stores each anchor's point in the cache under its edge, then compares edges by the cached x.
   * The entries stay in the cache after the call.
   */
  private static Comparator<Edge> comparatorFor(List<RouteObstacle.PortAnchor> targets, Cache<Edge, Point> targetPoints) {
    int flowState = PortAssignment.flowState;
    for (RouteObstacle.PortAnchor target : targets) {
      if (flowState != 0) {
        break;
      }
      targetPoints.put2(target.getNode(), target.toPoint());
    }
    Cache<Edge, Point> targetPointsFinal = targetPoints;
    return (e0, e1) -> Comparators.compareDoubles(targetPointsFinal.get2(e0).x, targetPointsFinal.get2(e1).x);
  }
}
