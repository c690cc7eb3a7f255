package com.syvoto.ylafc.routing4;

/**
 * How a segment of an already routed path, registered at a cell, binds a segment of the path that
 * is searched through that cell. The searched segment may still lie anywhere within a range of
 * coordinates (the intervals of its anchors); the routed segment binds it where one of its
 * parallel pieces may lie only within a range that holds that whole range, so that the two
 * segments cannot be kept apart. While a path goes straight on, its range narrows to the ranges
 * of its anchors; the entry of a step keeps the range of the binding so far.
 */
final class PathCostBinding {
  private static final double EPSILON = 1e-6;

  /**
   * The routed segment that binds.
   */
  private final PathSegment routed;

  PathCostBinding(PathSegment routed) {
    this.routed = routed;
  }

  /**
   * The binding of the routed segment for the searched segment that may lie within the two
   * intervals (their hull), continuing the binding of the previous step, if any: then the range
   * narrows to the part that both share. The result counts the parallel pieces of the routed
   * segment that bind; an entry is kept only while some do.
   *
   * @param segment the segment of the searched path
   * @param previous the binding of the same owner at the previous step, or null
   * @param from the interval of one end of the searched segment
   * @param to the interval of the other end
   */
  Result computeBinding(PathSegment segment, Entry previous, Interval from, Interval to) {
    Interval span = Interval.union(from, to);
    if (previous != null && previous.getSpan().intersects(span)) {
      span = Interval.intersection(previous.getSpan(), span);
    }
    // a horizontal anchor is crossed by horizontal segments, which lie at a y within its range
    boolean horizontal = segment.getSourceBounds().isHorizontal();
    int count = 0;
    for (BoundedSegment item : routed.getPathItems()) {
      if (item.isVertical() != horizontal && item.getBounds() != null
          && item.getBounds().liesWithin(span, EPSILON)) {
        count++;
      }
    }
    Object context = segment.getOwner() instanceof RouteContext ? segment.getOwner()
        : previous != null ? previous.getRouteContext() : null;
    Entry entry = count > 0 ? new Entry((RouteContext) context, routed.getOwner(), span, count) : null;
    return new Result(count, entry);
  }

  /**
   * The binding of one owner's routed segments kept at a step of the search of a route context.
   */
  static final class Entry {
    private final RouteContext routeContext;
    private final Object owner;
    private final Interval span;
    private final int segmentCount;

    Entry(RouteContext routeContext, Object owner, Interval span, int segmentCount) {
      this.routeContext = routeContext;
      this.owner = owner;
      this.span = span;
      this.segmentCount = segmentCount;
    }

    RouteContext getRouteContext() {
      return routeContext;
    }

    Object getOwner() {
      return owner;
    }

    /**
     * The range to which the searched segment is bound so far.
     */
    Interval getSpan() {
      return span;
    }

    int getSegmentCount() {
      return segmentCount;
    }
  }

  /**
   * The number of binding pieces and the entry to keep (null if none bind).
   */
  static final class Result {
    private final int segmentCount;
    private final Entry entry;

    Result(int segmentCount, Entry entry) {
      this.segmentCount = segmentCount;
      this.entry = entry;
    }

    int getSegmentCount() {
      return segmentCount;
    }

    boolean hasEntry() {
      return entry != null;
    }

    Entry getEntry() {
      return entry;
    }
  }
}
