/*
 * Keeps a step's index, its start and end values, and its path nodes in insertion order. The
 * neighbour lookups wrap around at the ends of that list.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/**
 * One step of a route, holding the segments placed on it.
 */
final class RouteStep {
  private final int index;

  final int getIndex() {
    return this.index;
  }

  private double start;

  final double getStart() {
    return this.start;
  }

  final void setStart(double start) {
    this.start = start;
  }

  private double end;

  final double getEnd() {
    return this.end;
  }

  final void setEnd(double end) {
    this.end = end;
  }

  private final NodeList<PathNode> segments;

  /**
   * Returns the head link rather than the list itself; callers walk on with getNextLink until it
   * yields null.
   */
  final Node2<PathNode> getSegments() {
    return this.segments.getHead();
  }

  final Node2<PathNode> getLastSegments() {
    return this.segments.getTail();
  }

  // wraps around to the first segment
  final Node2<PathNode> nextSegment(final Node2<PathNode> segment) {
    // Past the tail the link is null and the head is returned, so in a step with one segment the
    // result is that same segment.
    Node2<PathNode> next = segment.getNextLink();
    return next != null ? next : segments.getHead();
  }

  // wraps around to the last segment
  final Node2<PathNode> previousSegment(final Node2<PathNode> segment) {
    Node2<PathNode> prev = segment.getNextLink();
    return prev != null ? prev : segments.getTail();
  }

  /**
   * Appends at the tail, so segment order is the order of calls; SegmentBuilder calls it in layer
   * order.
   */
  final void addSegment(PathNode segment) {
    this.segments.add(segment);
  }

  RouteStep(int index) {
    this.index = index;
    this.segments = new NodeList<>();
  }
}
