/*
 * Computes bend points for a chain of edges that are routed around the bounding box of a
 * RouteObstacle, using the obstacle's min-x value as the cut-off coordinate that turns lie before.
 * computeLength, computePoints, computePointsAt, isInside and computeEdgePoints each derive
 * coordinates from the same box and the RoutingContext, switching shapes between orthogonal and
 * octilinear styles. The one mutable state is leftOffset and rightOffset: computeLength changes
 * them on every call for a distributed source, so results depend on the order in which the chain's
 * edges are processed.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.edgerouting.RouteObstacle.BoundingBox;
import com.syvoto.ylafc.edgerouting.RouteObstacle.PortAnchor;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link ChainStrategy} that computes the bend points of the edges of a chain relative to the bounding box of a
 * {@link RouteObstacle}.
 */
final class EdgePathModel implements ChainStrategy
{
    /**
     * Returned unchanged by getPairs and passed to the AbstractEdgeRouter spacing helpers.
     */
    private final List<PortAnchor> nodes; // the chain
    double leftOffset; // accumulated shift for edges whose child lies to the left of the parent
    double rightOffset; // accumulated shift for edges whose child lies to the right of the parent
    private final RouteObstacle layout;
    private final RoutingContext options;

    /**
     * Creates a new ChainStrategy for the specified chains and layout using the specified {@link RoutingContext
     * options}.
     * @param chains the chains
     * @param layout the layout
     * @param options the routing context
     */
    public EdgePathModel(List<PortAnchor> chains, RouteObstacle layout, RoutingContext options)
    {
        nodes = chains;
        this.layout = layout;
        this.options = options;
        rightOffset = 0;
        // In octilinear mode the left start offset is reduced by twice the diagonal radius;
        // rightOffset always starts at zero.
        if (options.isOctilinear()) {
            leftOffset = AbstractEdgeRouter.computeSpacing(chains, options.getGraph(), false, options, layout) - 2 * options
                    .getDiagonalRadius();
        } else {
            leftOffset = AbstractEdgeRouter.computeSpacing(chains, options.getGraph(), false, options, layout);
        }
    }

    /**
     * {@inheritDoc}
     */
  @Override
  public final double computeLength(@Nonnull Point parentPort, @Nonnull Point childPort, Edge pair) {
    // Distributed ports short-circuit: the child's y is returned and neither offset changes.
    if (options.hasDistributedPorts(pair.getSourceNode())) {
      return childPort.y;
    }
    final double gap = options.getLabelGap();
    final double minGap = options.getTurnSpacing();
    // Caps the diagonal at half the horizontal port distance, e.g. radius 10 with ports 12 apart
    // gives 6.
    final double minLen = Math.min(options.getDiagonalRadius(), 0.5 * Math.abs(parentPort.x - childPort.x));
    final double offset = AbstractEdgeRouter.maxNegativeExtent(nodes, options);
    // Example: minX 100, extent 5, turn spacing 8, octilinear minLen 6 gives 100 - 8 - 6 = 86.
    double edgeLen = layout.getMinX() - Math.max(offset, minGap) - (options.isOctilinear() ? minLen: 0);
    // Each right child is shifted by rightOffset, which then grows by the label gap, so with gap 4
    // successive right children get 86, then 82; left children use leftOffset, which shrinks by
    // the gap. A child at the parent's x changes neither.
    if (options.isDistributed(pair.getSourceNode())) {
      if(childPort.x > parentPort.x) {
        // child to the right
        edgeLen -= rightOffset;
        rightOffset += gap;
      }
      if (childPort.x < parentPort.x) {
        // child to the left
        edgeLen -= leftOffset;
        leftOffset -= gap;
      }
    }
    return edgeLen;
  }

  @Override
  public final List<PortAnchor> getPairs() {
    return nodes;
  }

  @Override
  public final Node findNode(Edge pair) {
    return pair.getSourceNode();
  }

  @Override
  @Nonnull
  public final Point getSourcePoint(Graph treeGraph, PortAnchor pair) {
    return pair.toPoint();
  }

  @Override
  @Nonnull
  public final Point getTargetPoint(Graph treeGraph, PortAnchor pair) {
    return pair.getNode().getTargetPosition();
  }

  @Override
  public final List<Point> computePoints(double beforeParent, double childXPos, double beforeChild) {
    final ArrayList<Point> edgePoints = new ArrayList<>();
    if (options.isOctilinear()) {
      final BoundingBox bounds = layout.getBoundingBox();
      double dist = Math.abs(beforeParent - (beforeParent < childXPos ? bounds.getMinX() : bounds.getMaxX()));
      final double offset = AbstractEdgeRouter.maxNegativeExtent(nodes, options);
      double minLen = Math.max(offset, options.getTurnSpacing());
      // The diagonal is shortened by minLen only when minLen fits inside the distance to the box
      // side.
      final double minLimit = dist - (minLen < dist ? minLen : 0);
      minLen = Math.min(options.getDiagonalRadius(), minLimit);
      // These two points form one diagonal ending at beforeChild, stepping toward the child's x.
      edgePoints.add(new Point(beforeParent, beforeChild - minLen));
      edgePoints.add(new Point(beforeParent + (beforeParent < childXPos ? minLen : -minLen), beforeChild));
    } else {
      edgePoints.add(new Point(beforeParent, beforeChild));
    }
    return edgePoints;
  }

  @Override
  public final List<Point> computePointsAt(double beforeParentX, double beforeChildX, double beforeParentY, SegmentLengths endPoints) {
    final ArrayList<Point> points = new ArrayList<>();
    final BoundingBox box = layout.getBoundingBox();
    final double centerX = box.getCenterX();
    final double left = box.getMinX();
    final double right = box.getMaxX();

    // The side test reduces to: parent right of the box center and not at the child's x picks the
    // right side; anything else picks the left.
    if (options.getStyleMode() == RoutingStyle.ORTHOGONAL) {
      final double minimum = endPoints.getMinLastSegmentLength();
      final Point copy =
          (beforeParentX > beforeChildX && beforeParentX > centerX || beforeParentX < beforeChildX && beforeParentX > centerX) ?
              new Point(right + minimum, beforeParentY) : new Point(left - minimum, beforeParentY);

      // Both leading points lie on the cut-off line minX minus the turn spacing.
      points.add(new Point(beforeParentX, this.layout.getMinX() - options.getTurnSpacing()));
      points.add(new Point(copy.x, this.layout.getMinX() - options.getTurnSpacing()));
      points.add(copy);
      return points;
    }

    final double minLen = options.getDiagonalRadius();
    final double cutOff = this.layout.getMinX() - options.getTurnSpacing();
    // Same side choice as the orthogonal branch, but every corner is cut by a diagonal of length
    // minLen.
    if (beforeParentX > beforeChildX && beforeParentX > centerX || beforeParentX < beforeChildX && beforeParentX > centerX) {
      final double rightTurnX = right + endPoints.getMinLastSegmentLength();
      points.add(new Point(beforeParentX, cutOff - 2 * minLen));
      // With more than 2 * minLen of horizontal run the corner gets two diagonals joined by a
      // straight piece; otherwise a single point merges them.
      if (Math.abs(beforeParentX - rightTurnX - minLen) > 2 * minLen) {
        points.add(new Point(beforeParentX + minLen, cutOff - minLen));
        points.add(new Point(rightTurnX, cutOff - minLen));
        points.add(new Point(rightTurnX + minLen, cutOff));
      } else {
        points.add(new Point(rightTurnX + minLen, cutOff - 2 * minLen + Math.abs(beforeParentX - rightTurnX - minLen)));
      }
      points.add(new Point(rightTurnX + minLen, beforeParentY - minLen));
      points.add(new Point(rightTurnX, beforeParentY));
      return points;
    }

    final double leftTurnX = left - endPoints.getMinLastSegmentLength();

    points.add(new Point(beforeParentX, cutOff - 2 * minLen));
    if (Math.abs(beforeParentX - leftTurnX + minLen) > 2 * minLen) {
      points.add(new Point(beforeParentX - minLen, cutOff - minLen));
      points.add(new Point(leftTurnX, cutOff - minLen));
      points.add(new Point(leftTurnX - minLen, cutOff));
    } else {
      points.add(new Point(leftTurnX - minLen, cutOff - 2 * minLen + Math.abs(beforeParentX - leftTurnX + minLen)));
    }
    points.add(new Point(leftTurnX - minLen, beforeParentY - minLen));
    points.add(new Point(leftTurnX, beforeParentY));
    return points;
  }

  @Override
  public final boolean isInside(double parentSide, double childX, SegmentLengths endPoints) {
    //rule out horizontal overlapping edges
    double len = 0.01;
    double at = endPoints.getMinLastSegmentLength();
    double buffer = options.isOctilinear() ? options.getDiagonalRadius() : 0;

    final BoundingBox box = layout.getBoundingBox();
    final double m = box.getMinX();
    final double side = box.getMaxX();

    // True only if the ports differ by more than 0.01 and the parent lies strictly inside the box,
    // or within the last-segment length (plus the diagonal radius when octilinear) of the box side
    // chosen by the child's direction.
    return Math.abs(parentSide - childX) > len &&
        ((m < parentSide && side > parentSide) || Math.abs(parentSide - (childX > parentSide ? m : side)) < at + buffer);
  }

  @Override
  public final List<Point> computeEdgePoints(Edge pair, double beforeParentX, double parentSide) {
    final ArrayList<Point> edgePoints = new ArrayList<>();
    final double bendOffset = AbstractEdgeRouter.computeBendOffset(nodes, false, options);
    final double len = options.getEdgeStyle(pair).getMinLastSegmentLength();
    // A parent side within 0.01 of beforeParentX yields an empty list.
    if (Math.abs(parentSide - beforeParentX) > 0.01) {
      double cutOff = this.layout.getMinX();
      // Distributed sources get a single bend at the larger of the two offsets; others get two
      // bends, the first lower by bendOffset.
      if (options.hasDistributedPorts(pair.getSourceNode())) {
        edgePoints.add(new Point(beforeParentX, cutOff - Math.max(bendOffset, len)));
      } else {
        edgePoints.add(new Point(beforeParentX, cutOff - bendOffset - len));
        edgePoints.add(new Point(parentSide, cutOff - len));
      }
    }
    return edgePoints;
  }
}
