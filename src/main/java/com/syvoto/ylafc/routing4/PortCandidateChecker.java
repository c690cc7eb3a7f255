package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.LabelSet;

/**
 * Tests port candidates of an edge end against an area.
 */
final class PortCandidateChecker {
  private static final double EPSILON = 1e-6;

  private PortCandidateChecker() {
  }

  /**
   * True if the port candidate lies within the bounds: a candidate with a fixed offset where that
   * offset from the center of the end's node (see EdgeLayoutState.computeBounds) lies inside them;
   * a candidate without one anywhere on its node's border, which lies within the node.
   *
   * @param bounds the area
   * @param state the state of the edge, with the bounds of its ends
   * @param port the port candidate
   * @param atSource whether the candidate is one of the source end
   */
  static boolean fits(Rectangle bounds, EdgeLayoutState state, LabelSet port, boolean atSource) {
    if (!port.isFixed()) {
      return true;
    }
    Point p = state.computeBounds(port, atSource);
    return p.x >= bounds.x - EPSILON && p.x <= bounds.x + bounds.width + EPSILON
        && p.y >= bounds.y - EPSILON && p.y <= bounds.y + bounds.height + EPSILON;
  }
}
