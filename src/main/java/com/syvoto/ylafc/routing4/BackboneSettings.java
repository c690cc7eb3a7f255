/*
 * Holds backbone routing options: a minimum segment length that starts at 100.0, automatic-routing
 * and enabled flags that both start true, caller-set backbone segment points, and a separate
 * cached segment array. Outside code can read the cached array, but only this package can write
 * it, through storeSegments. Both point arrays start null and are stored and returned as the same
 * references.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;

import javax.annotation.Nullable;

public final class BackboneSettings {
   private double minimumSegmentLength;
   private Point[] backboneSegments;
   /**
    * Has no public setter, so storeSegments is the package's only way to fill it, and
    * getCachedSegments returns that reference unchanged.
    */
   private Point[] cachedSegments;
   private boolean automaticRouting;
   private boolean enabledFlag;

   public BackboneSettings() {
      this.minimumSegmentLength = 100.0D;
      this.automaticRouting = true;
      this.enabledFlag = true;
   }

   @Nullable
   public final Point[] getBackboneSegments() {
      return this.backboneSegments;
   }

   public final void setBackboneSegments(@Nullable Point[] value) {
      this.backboneSegments = value;
   }

   @Nullable
   public final Point[] getCachedSegments() {
      return this.cachedSegments;
   }

   private final void setCachedSegments(@Nullable Point[] value) {
      this.cachedSegments = value;
   }

   final void storeSegments(Point[] segments) {
      this.setCachedSegments(segments);
   }

   public final double getMinimumSegmentLength() {
      return this.minimumSegmentLength;
   }

   /**
    * A value below 1.0 raises IllegalArgumentException before the assignment, so the old length
    * stays: 0.5 is rejected, while 1.0 is accepted.
    */
   public final void setMinimumSegmentLength(double value) {
      try {
         if (value < 1.0D) {
            throw new IllegalArgumentException("Invalid minimum backbone segment length: " + value);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      this.minimumSegmentLength = value;
   }

   public final boolean isAutomaticRouting() {
      return this.automaticRouting;
   }

   public final void setAutomaticRouting(boolean value) {
      this.automaticRouting = value;
   }

   public final boolean isEnabled() {
      return this.enabledFlag;
   }

   public final void setEnabled(boolean value) {
      this.enabledFlag = value;
   }
}
