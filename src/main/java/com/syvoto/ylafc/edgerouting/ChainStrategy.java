/*
 * Declares what a chain routing strategy supplies: port anchor pairs and the source and target
 * points taken from them, lengths between points for a routing edge, and lists of points at a
 * given spacing, either over a length range, limited to a SegmentLengths region, or along a
 * routing edge.
 */
package com.syvoto.ylafc.edgerouting;

import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

interface ChainStrategy {
  double computeLength(@Nonnull Point source, @Nonnull Point target, Edge routingEdge);

  List<RouteObstacle.PortAnchor> getPairs();

  Node findNode(Edge routingEdge);

  @Nonnull
  Point getSourcePoint(Graph routingGraph, RouteObstacle.PortAnchor anchor);

  @Nonnull
  Point getTargetPoint(Graph routingGraph, RouteObstacle.PortAnchor anchor);

  /**
   * computePoints, computePointsAt and isInside share the minLength to maxLength bounds; the last
   * two also take a region.
   */
  List<Point> computePoints(double spacing, double minLength, double maxLength);

  List<Point> computePointsAt(double spacing, double minLength, double maxLength, SegmentLengths region);

  boolean isInside(double minLength, double maxLength, SegmentLengths region);

  List<Point> computeEdgePoints(Edge routingEdge, double spacing, double spacingPerHandle);
}
