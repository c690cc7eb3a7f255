package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;

import javax.annotation.Nonnull;

/**
 * Tests between two rectangles (boxes that only touch do not intersect) and of points in a rectangle.
 */
final class BoundsUtils {

  private BoundsUtils() {
  }

  /** Whether the two rectangles share inner area. */
  static boolean intersects(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    return a.x < b.x + b.width && b.x < a.x + a.width
        && a.y < b.y + b.height && b.y < a.y + a.height;
  }

  /** Whether the first rectangle holds the whole of the second one. */
  static boolean contains(@Nonnull Rectangle outer, @Nonnull Rectangle inner) {
    return outer.x <= inner.x && outer.y <= inner.y
        && inner.x + inner.width <= outer.x + outer.width
        && inner.y + inner.height <= outer.y + outer.height;
  }

  /** Whether the point lies in the rectangle or on its border. */
  static boolean contains(@Nonnull Rectangle rect, @Nonnull Point point) {
    return Rectangle.containsPoint(rect.x, rect.y, rect.width, rect.height, point.x, point.y);
  }
}
