package com.syvoto.ylafc.routing;

/**
 * A compaction step over the two segment constraint graphs of an orthogonal representation: the
 * first holds the vertical segments (x coordinates), the second the horizontal ones (y
 * coordinates). Implementations override one of the three names; the others lead to it.
 */
interface LayoutStep {
  default void merge(LayoutModel model, SegmentMap vertical, SegmentMap horizontal) {
    balance(model, vertical, horizontal);
  }

  default void balance(LayoutModel model, SegmentMap vertical, SegmentMap horizontal) {
    apply(model, vertical, horizontal);
  }

  default void apply(LayoutModel model, SegmentMap vertical, SegmentMap horizontal) {
    merge(model, vertical, horizontal);
  }
}
