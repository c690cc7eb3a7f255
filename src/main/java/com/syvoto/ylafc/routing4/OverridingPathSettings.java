/*
 * Layers per-instance overrides on top of another NodeGaps. Each getter returns its local value
 * once the matching setter has run; until then it reads the same property from the wrapped base at
 * call time, so later changes to the base show through. Backbone settings are the exception: they
 * are held locally from construction as an OverridableLayoutValues built from the base's backbone
 * settings. copy makes a new overlay on the same base that overrides the same properties.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.layout2.PortRouting;

import javax.annotation.Nonnull;

// Each value falls back to the wrapped settings until it has been set explicitly.
final class OverridingPathSettings extends NodeGaps {
   /**
    * Every value field is paired with a has-flag. The field is read only when its flag is true, so
    * initial values such as AxisMode.NONE or PortRouting.KEEP_PORT are never returned before a
    * setter runs.
    */
   private final NodeGaps base;
   /**
    * A setter must write both the value and its has-flag; writing only the value field would leave
    * the getter still reading the base.
    */
   private double zoomValue;
   private boolean hasZoomValue;
   private double xValue;
   private boolean hasXValue;
   private double heightValue;
   private boolean hasHeightValue;
   private double widthValue;
   private boolean hasWidthValue;
   private AxisMode routeStyleValue = AxisMode.NONE;
   private boolean hasRouteStyleValue;
   private RoutingStyle2 orthogonalValue = RoutingStyle2.ORTHOGONAL;
   private boolean hasOrthogonalValue;
   private double spacingValue;
   private boolean hasSpacingValue;
   private double minimumLengthValue;
   private boolean hasMinimumLengthValue;
   private boolean flagValue;
   private boolean hasFlagValue;
   private double distanceValue;
   private boolean hasDistanceValue;
   /**
    * Has no has-flag: the constructor fills it, and setBackboneSettings is the only method that
    * changes it.
    */
   private OverridableLayoutValues backboneSettings;
   private boolean enabledValue;
   private boolean hasEnabledValue;
   private Iterable<PointLike> edgeSequence;
   private boolean hasEdgeSequence;
   private PortRouting sourcePortStyle;
   private boolean hasSourcePortStyle;
   private PortRouting targetPortStyle;
   private boolean hasTargetPortStyle;
   private boolean booleanValue;
   private boolean hasBooleanValue;

   public OverridingPathSettings(NodeGaps base) {
      this.sourcePortStyle = PortRouting.KEEP_PORT;
      this.targetPortStyle = PortRouting.KEEP_PORT;
      this.base = base;
      // The base's backbone settings are read only here. Outside debug mode, an
      // OverridableLayoutValues is copied through createCopy; any other value, null included, is
      // wrapped in a new OverridableLayoutValues.
      EdgeMetrics bs = base.getBackboneSettings();
      if (bs instanceof OverridableLayoutValues) {
         this.backboneSettings = (OverridableLayoutValues)bs.createCopy();
         if (!AbstractPathSearchExtension.debugMode) {
            return;
         }
      }

      this.backboneSettings = new OverridableLayoutValues(bs);
   }

   @Override
   public double getZoomValue() {
      // Example: before setZoomValue, this returns whatever the base reports at the moment of the
      // call; after setZoomValue(2.0), it returns 2.0 even if the base changes. Every getter below
      // except getBackboneSettings follows this pattern.
      return this.hasZoomValue ? this.zoomValue : this.base.getZoomValue();
   }

   @Override
   public void setZoomValue(double value) {
      this.zoomValue = value;
      this.hasZoomValue = true;
   }

   @Override
   public double getXValue() {
      return this.hasXValue ? this.xValue : this.base.getXValue();
   }

   @Override
   public void setXValue(double value) {
      this.xValue = value;
      this.hasXValue = true;
   }

   @Override
   public double getHeightValue() {
      return this.hasHeightValue ? this.heightValue : this.base.getHeightValue();
   }

   @Override
   public void setHeightValue(double value) {
      this.heightValue = value;
      this.hasHeightValue = true;
   }

   @Override
   public double getWidthValue() {
      return this.hasWidthValue ? this.widthValue : this.base.getWidthValue();
   }

   @Override
   public void setWidthValue(double value) {
      this.widthValue = value;
      this.hasWidthValue = true;
   }

   @Override
   @Nonnull
   public AxisMode getRouteStyleValue() {
      return this.hasRouteStyleValue ? this.routeStyleValue : this.base.getRouteStyleValue();
   }

   @Override
   public void setRouteStyleValue(@Nonnull AxisMode value) {
      this.routeStyleValue = value;
      this.hasRouteStyleValue = true;
   }

   @Override
   @Nonnull
   public RoutingStyle2 getOrthogonalValue() {
      return this.hasOrthogonalValue ? this.orthogonalValue : this.base.getOrthogonalValue();
   }

   @Override
   public void setOrthogonalValue(@Nonnull RoutingStyle2 value) {
      this.orthogonalValue = value;
      this.hasOrthogonalValue = true;
   }

   @Override
   public double getSpacingValue() {
      return this.hasSpacingValue ? this.spacingValue : this.base.getSpacingValue();
   }

   @Override
   public void setSpacingValue(double value) {
      this.spacingValue = value;
      this.hasSpacingValue = true;
   }

   @Override
   public double getMinimumLengthValue() {
      return this.hasMinimumLengthValue ? this.minimumLengthValue : this.base.getMinimumLengthValue();
   }

   @Override
   public void setMinimumLengthValue(double value) {
      this.minimumLengthValue = value;
      this.hasMinimumLengthValue = true;
   }

   @Override
   public boolean getFlagValue() {
      return this.hasFlagValue ? this.flagValue : this.base.getFlagValue();
   }

   @Override
   public void setFlagValue(boolean value) {
      this.flagValue = value;
      this.hasFlagValue = true;
   }

   @Override
   public boolean getBooleanValue() {
      return this.hasBooleanValue ? this.booleanValue : this.base.getBooleanValue();
   }

   @Override
   public void setBooleanValue(boolean value) {
      this.booleanValue = value;
      this.hasBooleanValue = true;
   }

   @Override
   public double getDistanceValue() {
      return this.hasDistanceValue ? this.distanceValue : this.base.getDistanceValue();
   }

   @Override
   public void setDistanceValue(double value) {
      this.distanceValue = value;
      this.hasDistanceValue = true;
   }

   @Override
   public EdgeMetrics getBackboneSettings() {
      // Returns the local object and never consults the base, so changes to the base's backbone
      // settings after construction are not seen here.
      return this.backboneSettings;
   }

   @Override
   public void setBackboneSettings(EdgeMetrics value) {
      // Unlike the constructor, this stores an OverridableLayoutValues as the same reference
      // instead of copying it, outside debug mode; any other value, null included, is wrapped.
      if (value instanceof OverridableLayoutValues) {
         this.backboneSettings = (OverridableLayoutValues)value;
         if (!AbstractPathSearchExtension.debugMode) {
            return;
         }
      }

      this.backboneSettings = new OverridableLayoutValues(value);
   }

   @Override
   public boolean isEnabledValue() {
      return this.hasEnabledValue ? this.enabledValue : this.base.isEnabledValue();
   }

   @Override
   public void setEnabledValue(boolean value) {
      this.enabledValue = value;
      this.hasEnabledValue = true;
   }

   @Override
   public Iterable<PointLike> getEdgeSequence() {
      return this.hasEdgeSequence ? this.edgeSequence : this.base.getEdgeSequence();
   }

   @Override
   public void setEdgeSequence(Iterable<PointLike> value) {
      // Setting null still counts as an override: the flag becomes true, so getEdgeSequence then
      // returns null instead of falling back to the base.
      this.edgeSequence = value;
      this.hasEdgeSequence = true;
   }

   @Override
   @Nonnull
   public PortRouting getSourcePortStyle() {
      return this.hasSourcePortStyle ? this.sourcePortStyle : this.base.getSourcePortStyle();
   }

   @Override
   public void setSourcePortStyle(@Nonnull PortRouting value) {
      this.sourcePortStyle = value;
      this.hasSourcePortStyle = true;
   }

   @Override
   @Nonnull
   public PortRouting getTargetPortStyle() {
      return this.hasTargetPortStyle ? this.targetPortStyle : this.base.getTargetPortStyle();
   }

   @Override
   public void setTargetPortStyle(@Nonnull PortRouting value) {
      this.targetPortStyle = value;
      this.hasTargetPortStyle = true;
   }

   @Override
   public NodeGaps copy() {
      // The new instance wraps the same base, so its constructor first builds backbone settings
      // from that base, as for any new overlay.
      OverridingPathSettings na = new OverridingPathSettings(this.base);
      copySettings(this, na);
      // All fifteen has-flags are assigned after copySettings, so the copy overrides exactly the
      // same properties as this instance and falls back to the base for the rest.
      na.hasZoomValue = this.hasZoomValue;
      na.hasXValue = this.hasXValue;
      na.hasHeightValue = this.hasHeightValue;
      na.hasWidthValue = this.hasWidthValue;
      na.hasRouteStyleValue = this.hasRouteStyleValue;
      na.hasOrthogonalValue = this.hasOrthogonalValue;
      na.hasFlagValue = this.hasFlagValue;
      na.hasEnabledValue = this.hasEnabledValue;
      na.hasEdgeSequence = this.hasEdgeSequence;
      na.hasSourcePortStyle = this.hasSourcePortStyle;
      na.hasTargetPortStyle = this.hasTargetPortStyle;
      na.hasMinimumLengthValue = this.hasMinimumLengthValue;
      na.hasSpacingValue = this.hasSpacingValue;
      na.hasBooleanValue = this.hasBooleanValue;
      na.hasDistanceValue = this.hasDistanceValue;
      return na;
   }
}
