package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.DefaultValueProperty;

/**
 * Data keys of the grouped orthogonal layout ({@link HierarchyLayouter}).
 */
final class HierarchyKeys {
  /**
   * The segment lengths of each edge. It is the key the labeling layouter reads
   * ({@link LayoutKeys#SEGMENT_LENGTHS}), so the per-run copies put under it reach the layout.
   */
  static final DefaultValueProperty<SegmentLengths> SEGMENT_LENGTHS_KEY = LayoutKeys.SEGMENT_LENGTHS;

  private HierarchyKeys() {
  }
}
