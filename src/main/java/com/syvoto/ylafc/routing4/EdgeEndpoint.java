package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * 
 * Wraps an orthogonal segment together with its projection bounds and the node that may be created for it.
 */
final class EdgeEndpoint {
  /**
   * The minimum width or height of newly generated nodes.
   */
  static final double minExtent =  4.0d;
  /**
   * The normalized segment.
   */
  private final Segment segment;

  /**
   * The distance between the end points of the segment.
   */
  private final double distance;

  /**
   * The projection area that defines the region that contains the segment to be replaced.
   */
  private final Rectangle bounds;

  /**
   * Whether the segment is horizontal.
   */
  private final boolean horizontal;

  /**
   * Whether the segment is reversed.
   */
  private final boolean reversed;

  /**
   * The node created for the segment.
   */
  private Node node;

  /**
   * Create a new endpoint candidate
   * @param segment the orthogonal segment
   * @param reversed whether the segment has to be reversed
   * @param bounds the bounds of the original orthogonal segment. If null, a rectangle derived from the
   * segment's end points is used instead.
   */
  EdgeEndpoint(final Segment segment, boolean reversed, @Nullable final Rectangle bounds) {
    // The stored segment is normalized, but distance and orientation do not depend on the order of
    // the end points.
    this.segment = normalizeSegment(segment);
    this.distance = segment.getStart().distanceTo(segment.getEnd());
    this.bounds = bounds != null ? bounds : new Rectangle(this.segment.getStart().x, this.segment.getStart().y,
           this.segment.getEnd().x - this.segment.getStart().x, this.segment.getEnd().y - this.segment.getStart().y);
    this.reversed = reversed;
    this.horizontal = segment.getStart().y == segment.getEnd().y;
  }

  /**
   * @return whether the segment is horizontal.
   */
  final boolean isHorizontal() {
    return horizontal;
  }

  /**
   * @return the segment .
   */
  final Segment getSegment() {
    return segment;
  }

  /**
   * @return the projection region
   */
  @Nonnull
  final Rectangle getBounds() {
    return bounds;
  }

  /**
   * @return the distance between the end points of the segment.
   */
  final double getDistance() {
    return distance;
  }

  /**
   * @return the y coordinate of a horizontal segment, otherwise the x coordinate.
   */
  final double getCrossCoordinate() {
    return horizontal ? segment.getStart().y : segment.getStart().x;
  }

  /**
   * @return whether the segment is reversed.
   */
  final boolean isReversed() {
    return reversed;
  }

  /**
   * Creates the node for the endpoint at the given layer.
   * @param layer the layer that will contain the node
   */
  final void createNodeAt(final Graph layer) {
    // Calling this again keeps the first node, even for another layer.
    if (node != null) {
      // already done
      return;
    }
    double w = Math.abs(segment.getEnd().x - segment.getStart().x);
    double h = Math.abs(segment.getEnd().y - segment.getStart().y);
    double x = Math.min(segment.getStart().x, segment.getEnd().x);
    double y = Math.min(segment.getStart().y, segment.getEnd().y);
    double e = minExtent;
    // A degenerate side is widened to minExtent around its centre: a horizontal segment from
    // (10,20) to (30,20) gives h=0, so y becomes 18 and h becomes 4.
    if (w < e) {
      x -= (e - w) / 2.0d;
      w = e;
    }
    if (h < e) {
      y -= (e - h) / 2.0d;
      h = e;
    }
    // create the node
    node = layer.createNode(w, h);
    node.getLayout().setLocation(x, y);
  }

  /**
   * @return the node that has previously been created using the createNodeAt method.
   */
  final Node getNode() {
    return node;
  }

  /**
   * Called internally to create a new segment normalized to the rectangular bounds defined by the
   * orthogonal segment.
   *
   * @param segment The segment to normalize
   * @return A segment whose start point has the smaller x coordinate, or on equal x coordinates the
   * smaller or equal y coordinate
   */
  static Segment normalizeSegment(Segment segment) {
    // Example: (5,0)-(1,0) becomes (1,0)-(5,0); on equal x, (2,7)-(2,3) becomes (2,3)-(2,7).
    if (segment.getStart().x < segment.getEnd().x) {
      return segment;
    }
    else if (segment.getStart().x > segment.getEnd().x) {
      return new Segment(segment.getEnd(), segment.getStart());
    }
    else {
      if (segment.getStart().y <= segment.getEnd().y) {
        return segment;
      }
      else {
        return new Segment(segment.getEnd(), segment.getStart());
      }
    }
  }


}
