/*
 * Restricts candidate routes when the first and last segment bounds overlap, the source and target
 * costs differ, and the request is not on an endpoint. prepare decides whether this holds, caches
 * the x and y ranges of the last segment's bounds, and registers the filter as a layout visitor.
 * setPath and detach unregister it. apply marks steps unrestricted, and accepts admits a step only
 * while its chain is still restricted and its segment fits the cached ranges.
 */
package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import com.syvoto.ylafc.graph.Node;

/**
 * Filter that checks the first and last segments of candidate routes against the
 * horizontal and vertical extent of the last segment's bounds.
 *
 * <p>It is only applicable if the first and last segment bounds overlap and the request
 * is not on an endpoint.</p>
 */
final class SegmentLengthFilter extends AbstractPathSearchExtension implements LayoutVisitor {

  // x and y extent of the last segment's bounds, set when the filter is applicable
  private boolean applicable;
  /**
   * Null until prepare finds the filter applicable; accepts reads them only after its applicable
   * check.
   */
  private Interval sourceInterval;
  private Interval targetInterval;

  /**
   * Tolerance for the overlap test in boundsOverlap and for the interval test in
   * isEndSegmentAligned.
   */
  private static final double EPSILON = 1e-6;

  @Override
  protected void reset() {
    super.reset();
    this.sourceInterval = null;
    this.targetInterval = null;
  }

  @Override
  protected void prepare() {
    RouteContext routingRequest = getContext().getRequest();
    applicable = !isEdgeAllowed(routingRequest) && boundsOverlap(routingRequest);
    if (applicable) {
      Rectangle sourcePortBounds = getContext().getLastSegment().getBounds();
      this.sourceInterval = new Interval(sourcePortBounds.x, sourcePortBounds.x + sourcePortBounds.width);
      this.targetInterval = new Interval(sourcePortBounds.y, sourcePortBounds.y + sourcePortBounds.height);
    }
    // Registration happens even when the filter is not applicable, so apply still sees the steps
    // and marks them unrestricted.
    getContext().getOwner().addVisitor((LayoutVisitor) this);
  }

  @Override
  protected void detach() {
    super.detach();
    getContext().getOwner().removeVisitor((LayoutVisitor) this);
  }

  @Override
  protected void setPath(EdgePath edgePath) {
    super.setPath(edgePath);
    getContext().getOwner().removeVisitor((LayoutVisitor) this);
  }

  final boolean accepts(PathStep route) {
    // The checks short-circuit in this order, so the interval checks only run once applicable is
    // true.
    return applicable
        && (route.getPrevious() == null || !route.getPrevious().isUnrestricted())
        && isPathAllowed(route.getNodeBounds())
        && isStartSegmentLongEnough(route) && isEndSegmentAligned(route);
  }

  /**
   * Horizontal directions use the x range, vertical ones the y range. With an x range of 100 to
   * 140, a RIGHT step at position 120 passes and one at 150 fails, while a LEFT step must be at
   * 100 or more.
   */
  private boolean isStartSegmentLongEnough(PathStep route) {
    Direction3 entryDir = route.getDirection();
    Interval sourceInterval = Directions.isHorizontal(entryDir) ? this.sourceInterval : this.targetInterval;

    if (entryDir == Direction3.RIGHT || entryDir == Direction3.DOWN) {
      return route.getSegment().getPosition() <= sourceInterval.getMax();
    } else {
      return route.getSegment().getPosition() >= sourceInterval.getMin();
    }
  }

  private boolean isEndSegmentAligned(PathStep route) {
    // Uses the opposite axis from isStartSegmentLongEnough: a horizontal step's extent is tested
    // against the y range.
    Interval targetInterval = Directions.isHorizontal(route.getDirection()) ? this.targetInterval : this.sourceInterval;
    return route.getSegment().getExtent().intersects(targetInterval, EPSILON);
  }

  @Override
  public final void apply(PathStep data, EdgeLayoutData layoutData, @Nonnull GraphNode kind) {
    if (!applicable) {
      data.setUnrestricted(true);
      return;
    }
    // Other kinds leave the flag untouched. Once a step is unrestricted, every later ADDED or
    // CHANGED step in its chain becomes unrestricted too.
    if (kind == GraphNode.ADDED || kind == GraphNode.CHANGED) {
      PathStep prevData = data.getPrevious();
      if (prevData != null && prevData.isUnrestricted()) {
        data.setUnrestricted(true);
        if (!debugMode) {
          return;
        }
      }
      if (!isPathAllowed(data.getNodeBounds())) {
        data.setUnrestricted(true);
      }
    }
  }

  @Override
  protected boolean isApplicable(PathStep route) {
    // The reverse of accepts: steps the filter does not govern, which also need an endpoint.
    return (!applicable || route.isUnrestricted()) && route.getEndpoint() != null;
  }

  /**
   * The overlap must exceed EPSILON on both axes. First bounds at x 0 to 10 and last bounds at x
   * 10 to 20 only touch, since 10 > 10 + 1e-6 is false.
   */
  private boolean boundsOverlap(RouteContext routingRequest) {
    if (routingRequest.getSourceCost() == routingRequest.getTargetCost()) {
      return false;
    }
    Rectangle targetPortBounds = getContext().getFirstSegment().getBounds();
    Rectangle lastSegmentBounds = getContext().getLastSegment().getBounds();
    // a certain tolerance to avoid aligned bounds with only minimal overlap
    return targetPortBounds.x + targetPortBounds.width > lastSegmentBounds.x + EPSILON
        && targetPortBounds.y + targetPortBounds.height > lastSegmentBounds.y + EPSILON
        && targetPortBounds.x < lastSegmentBounds.x + lastSegmentBounds.width - EPSILON
        && targetPortBounds.y < lastSegmentBounds.y + lastSegmentBounds.height - EPSILON;
  }

  private boolean isEdgeAllowed(RouteContext routingRequest) {
    if (routingRequest.getSourceCost() == routingRequest.getTargetCost()) {
      return false;
    }
    return routingRequest.isOnEndpoint();
  }

  /**
   * When the target side is at an edge, the target element must appear among the incoming records;
   * otherwise the context must contain the bounds.
   */
  private boolean isPathAllowed(NodeBounds bounds) {
    RouteContext request = getContext().getRequest();
    if (request.isTargetSideAtEdge()) {
      Node e = (Node) request.getTargetCost().getElement();
      return bounds.getIncomingRecords().contains(e);
    }
    return getContext().containsSegment(bounds);
  }
}
