/*
 * Extends DirectedSegment with a NodeBounds reference fixed at construction and a mutable,
 * package-visible marked flag.
 */
package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.Direction3;

final class BoundedSegment extends DirectedSegment {
   /**
    * Starts false and has no accessor, so code in this package reads and writes it directly.
    */
   boolean marked;
   private final NodeBounds routeData;

   public BoundedSegment(Object parent, int id, @Nonnull Direction3 direction, Interval lo, Interval hi, Interval extent, NodeBounds routeData) {
      super(parent, id, direction, lo, hi, extent);
      this.routeData = routeData;
   }

   public final NodeBounds getRouteData() {
      return this.routeData;
   }
}
