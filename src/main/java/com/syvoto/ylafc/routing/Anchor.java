package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

/**
 * A segment as an end of a constraint; the face refinement joins anchors by new constraints.
 */
final class Anchor {
  @Nonnull
  private final RouteSegment segment;

  Anchor(@Nonnull RouteSegment segment) {
    this.segment = segment;
  }

  @Nonnull
  public RouteSegment getSegment() {
    return segment;
  }

  /**
   * Adds the constraint that to lies at least length after from in the given segment graph. Only
   * anchors whose segments both belong to that graph are joined.
   */
  public static void connect(@Nonnull SegmentMap map, @Nonnull Anchor from, @Nonnull Anchor to, int length) {
    if (map.contains(from.segment) && map.contains(to.segment)) {
      map.connect(from.segment, to.segment, length, 1);
    }
  }

  @Override
  public String toString() {
    return "Anchor[" + segment + "]";
  }
}
