package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;

/**
 * A node shape that finds where an edge meets its outline; registered per edge end under
 * {@code LayoutDataKeys.sourceIntersectionCalculator} and {@code targetIntersectionCalculator}.
 */
public interface IntersectionCalculator {

  /**
   * Returns the point relative to the node's center where a segment that comes from the given
   * point, relative to the center, in the given direction meets the outline; null if it misses.
   */
  Point calculate(BoundsRect bounds, double centerRelativeX, double centerRelativeY, double directionX,
      double directionY);
}
