/*
 * Holds routing options for an edge: five routing styles, source and target port constraints,
 * overlap avoidance, side sharing, and a curve u-turn symmetry between 0 and 1. The constructors
 * seed all five styles from one value, and copy builds a new instance that carries the styles,
 * side sharing and port constraints.
 */
package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.PortRouting;

public final class PortEdgeSettings {
   /**
    * Starts at 0.0, and setUTurnSymmetry keeps it within 0 to 1.
    */
   private double uTurnSymmetry;
   private EdgeRoutingStyle sourceStyle;
   private EdgeRoutingStyle bendStyle;
   private EdgeRoutingStyle targetStyle;
   private EdgeRoutingStyle sourceFan;
   private EdgeRoutingStyle edgeStyle;
   /**
    * Both port constraints start as KEEP_PORT, and no constructor changes them.
    */
   @Nonnull
   private PortRouting sourcePortConstraint = PortRouting.KEEP_PORT;
   @Nonnull
   private PortRouting targetPortConstraint = PortRouting.KEEP_PORT;
   private boolean avoidOverlap;
   private boolean shareSides;

   /**
    * Turns side sharing off.
    */
   public PortEdgeSettings(@Nonnull EdgeRoutingStyle style) {
      this(style, false);
   }

   public PortEdgeSettings() {
      this(EdgeRoutingStyle.ORTHOGONAL, false);
   }

   /**
    * Seeds the edge, source, target, source fan and bend styles with the same style. The
    * no-argument constructor uses ORTHOGONAL without side sharing.
    */
   public PortEdgeSettings(@Nonnull EdgeRoutingStyle style, boolean shareSides) {
      this.setEdgeStyle(style);
      this.setSourceStyle(style);
      this.setTargetStyle(style);
      this.setSourceFan(style);
      this.setBendStyle(style);
      this.setShareSides(shareSides);
   }

   @Nonnull
   public final EdgeRoutingStyle getSourceStyle() {
      return this.sourceStyle;
   }

   public final void setSourceStyle(@Nonnull EdgeRoutingStyle value) {
      this.sourceStyle = value;
   }

   @Nonnull
   public final EdgeRoutingStyle getBendStyle() {
      return this.bendStyle;
   }

   public final void setBendStyle(@Nonnull EdgeRoutingStyle value) {
      this.bendStyle = value;
   }

   @Nonnull
   public final EdgeRoutingStyle getTargetStyle() {
      return this.targetStyle;
   }

   public final void setTargetStyle(@Nonnull EdgeRoutingStyle value) {
      this.targetStyle = value;
   }

   @Nonnull
   public final EdgeRoutingStyle getSourceFan() {
      return this.sourceFan;
   }

   public final void setSourceFan(@Nonnull EdgeRoutingStyle value) {
      this.sourceFan = value;
   }

   @Nonnull
   public final EdgeRoutingStyle getEdgeStyle() {
      return this.edgeStyle;
   }

   /** Same as {@link #getEdgeStyle()}. */
   @Nonnull
   public final EdgeRoutingStyle getRoutingStyle() {
      return getEdgeStyle();
   }

   public final void setEdgeStyle(@Nonnull EdgeRoutingStyle value) {
      this.edgeStyle = value;
   }

   @Nonnull
   public final PortRouting getSourcePortConstraint() {
      return this.sourcePortConstraint;
   }

   public final void setSourcePortConstraint(@Nonnull PortRouting value) {
      this.sourcePortConstraint = value;
   }

   @Nonnull
   public final PortRouting getTargetPortConstraint() {
      return this.targetPortConstraint;
   }

   public final void setTargetPortConstraint(@Nonnull PortRouting value) {
      this.targetPortConstraint = value;
   }

   public final boolean isAvoidOverlap() {
      return this.avoidOverlap;
   }

   public final void setAvoidOverlap(boolean value) {
      this.avoidOverlap = value;
   }

   public final double getUTurnSymmetry() {
      return this.uTurnSymmetry;
   }

   /**
    * Both ends of the range are inclusive: 0.0 and 1.0 are stored, while -0.1 or 1.5 throw
    * IllegalArgumentException and leave the old value in place.
    */
   public final void setUTurnSymmetry(double value) {
      if (value < 0.0) {
         throw new IllegalArgumentException("Curve u-turn symmetry must not be negative");
      } else if (value > 1.0) {
         throw new IllegalArgumentException("Curve u-turn symmetry has to be less or equal to one");
      } else {
         this.uTurnSymmetry = value;
      }
   }

   public final boolean isShareSides() {
      return this.shareSides;
   }

   public final void setShareSides(boolean value) {
      this.shareSides = value;
   }

   /**
    * Starts from an ORTHOGONAL instance without side sharing, then takes this object's five
    * styles, its side sharing and both of its port constraints.
    */
   public final PortEdgeSettings copy() {
      PortEdgeSettings copy = new PortEdgeSettings(EdgeRoutingStyle.ORTHOGONAL, false);
      copy.setTargetStyle(this.getTargetStyle());
      copy.setEdgeStyle(this.getEdgeStyle());
      copy.setSourceFan(this.getSourceFan());
      copy.setBendStyle(this.getBendStyle());
      copy.setSourceStyle(this.getSourceStyle());
      copy.setShareSides(this.isShareSides());
      copy.setSourcePortConstraint(this.getSourcePortConstraint());
      copy.setTargetPortConstraint(this.getTargetPortConstraint());
      return copy;
   }
}
