package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Placer whose settings and work are delegated to a {@link HierarchicNodePlacer}.
 */

public final class HierarchicPlacer implements ComparatorSource {

   /**
    * The same key object as LayoutDataKeys.leftRight.
    */
   @Nonnull
   public static final NamedKey<Boolean> LEFT_RIGHT = LayoutDataKeys.leftRight;

   /**
    * Every setting except orientation is stored on this delegate.
    */
   private final HierarchicNodePlacer placer;

   /**
    * Kept here because the delegate only receives the derived port side.
    */
   private Orientation orientation;

   public HierarchicPlacer() {
      // The constructor does not call setOrientation(), so the delegate keeps its own default port
      // side.
      this.orientation = Orientation.NONE;
      this.placer = new HierarchicNodePlacer();
   }

   /**
    * Returns the rule length.
    *
    * @return the rule length
    */
   public final double getRuleLength() {
      return this.placer.ruleLength;
   }

   /**
    * Sets the rule length.
    * Must not be negative.
    *
    * @param value the given length
    */
   public final void setRuleLength(double value) {
      // NaN passes this check, because NaN < 0 is false. The same applies to the other negative
      // checks.
      if (value < 0)
         throw new IllegalArgumentException();
      this.placer.ruleLength = value;
   }

   /**
    * Returns the layer spacing.
    *
    * @return the layer spacing
    */
   public final double getLayerSpacing() {
      return this.placer.layerSpacing;
   }

   /**
    * Sets the layer spacing.
    * Must not be negative.
    *
    * @param value the layer spacing
    */
   public final void setLayerSpacing(double value) {
      if (value < 0)
         throw new IllegalArgumentException();
      this.placer.layerSpacing = value;
   }

   /**
    * Returns the branch count.
    *
    * @return the branch count
    */
   public final int getMaxLayers() {
      return this.placer.maxLayers;
   }

   /**
    * Sets the branch count.
    * Must not be smaller than 1
    *
    * @param value the branch count
    */
   public final void setMaxLayers(int value) {
      // 1 is the smallest accepted value.
      if (value < 1)
         throw new IllegalArgumentException("Branch count must not be smaller than 1.");
      this.placer.maxLayers = value;
   }

   /**
    * Returns the minimum first segment length.
    *
    * @return the minimum first segment length
    */
   public final double getRowHeight() {
      return this.placer.rowHeight;
   }

   /**
    * Sets the minimum first segment length. Must not be negative
    *
    * @param value the minimum first segment length
    */
   public final void setRowHeight(double value) {
      if (value < 0)
         throw new IllegalArgumentException("Minimum first segment length must not be negative");
      this.placer.rowHeight = value;
   }

   /**
    * Returns the minimum last segment length.
    *
    * @return the minimum last segment length
    */
   public final double getSideGap() {
      return this.placer.sideGap;
   }

   /**
    * Sets the minimum last segment length.
    * Must not be negative.
    *
    * @param value the minimum last segment length
    */
   public final void setSideGap(double value) {
      if (value < 0)
         throw new IllegalArgumentException("Minimum last segment length must not be negative");
      this.placer.sideGap = value;
   }

   /**
    * Returns whether or not left first is enabled.
    *
    * @return whether or not left first is enabled
    */
   public final boolean isLeftFirst() {
      return this.placer.leftFirst;
   }

   /**
    * Sets whether or not left first is enabled.
    *
    * @param value whether left first is enabled
    */
   public final void setLeftFirst(boolean value) {
      this.placer.leftFirst = value;
   }

   /**
    * Returns the {@link Orientation}.
    *
    * @return the {@link Orientation}
    */
   @Nonnull
   public final Orientation getOrientation() {
      return this.orientation;
   }

   /**
    * Sets the {@link Orientation} and passes the matching port side on to the node placer.
    *
    * @param value the given {@link Orientation}
    */
   public final void setOrientation(@Nonnull Orientation value) {
      // The field is assigned before the conversion runs. If the conversion throws, the stored
      // orientation has already changed.
      this.placer.setPortSide(AbstractNodePlacer.Transform.fromOrientation(this.orientation = value));
   }

   /**
    * Returns whether or not reversal is enabled.
    *
    * @return whether or not reversal is enabled
    */
   public final boolean isReversed() {
      return this.placer.reversed;
   }

   /**
    * Sets whether or not reversal is enabled.
    *
    * @param value whether reversal is enabled
    */
   public final void setReversed(boolean value) {
      this.placer.reversed = value;
   }

   /**
    * Returns the gap width.
    *
    * @return the gap width
    */
   public final double getGapWidth() {
      return this.placer.gapWidth;
   }

   /**
    * Sets the gap width, which also becomes the rule length and the layer spacing. Must not be negative.
    *
    * @param value the given gap
    */
   public final void setGapWidth(double value) {
      if (value < 0)
         throw new IllegalArgumentException();
      // This also overwrites ruleLength and layerSpacing. Call setRuleLength() or
      // setLayerSpacing() after this method to keep a different value.
      this.placer.gapWidth = value;
      this.placer.ruleLength = value;
      this.placer.layerSpacing = value;
   }

   //--------------------------------------------------------------------------
   
   @Override
   public final void assignSides(Node node, ValueMap2<Node, Side> sideDescriptor) {
      // Forwards to the delegate's assignDirections().
      this.placer.assignDirections(node, sideDescriptor);
   }

   //--------------------------------------------------------------------------
   @Override
   @Nonnull 
   public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> cursors, ValueMap2<Node, Flags.Cursor2> horizontalBounds,
           Graph sortedGraph, Node node, @Nonnull Side cores_) {
      return this.placer.placeLabels(cursors, horizontalBounds, sortedGraph, node, cores_);
   }

   //--------------------------------------------------------------------------

   @Override
   public final LayoutStep createPlacement(Flags magicNumber, Graph graph, Node root) {
      // Forwards to the delegate's createBlockPlacer(). The result may be null, as the interface
      // allows.
      return this.placer.createBlockPlacer(magicNumber, graph, root);
   }

   @Override
   public final Comparator<Edge> getComparator() {
      return this.placer.edgeOrder();
   }
}
