/*
 * Exposes the options of a wrapped LayerPlacer: setters write straight into its fields, and the
 * ComparatorSource methods forward to it unchanged. Placement and spacing mode are also kept here,
 * so their getters return the enum that was given, while the placer gets a converted form. A
 * negative segment distance or bend penalty raises IllegalArgumentException and leaves the stored
 * value unchanged.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

final class RoutingSettings implements ComparatorSource {

  private Alignment placement;
  private Orientation spacingMode;
  final LayerPlacer settings;

  public RoutingSettings() {
    placement = Alignment.TRAILING;
    spacingMode = Orientation.NONE;
    settings = new LayerPlacer();
    // Reapplies the default through the setter so the placer's strategy matches the stored
    // placement.
    setPlacement(Alignment.TRAILING);
  }

  public final double getMinSegmentDistance() {
    return settings.spacing;
  }

  public final void setMinSegmentDistance(double value) {
    try {
      // Zero is accepted; only negative values are rejected.
      if (value < 0.0D) {
        throw new IllegalArgumentException("Minimum channel segment distance must not be negative.");
      }
    } catch (IllegalArgumentException x) {
      throw x;
    }
    settings.spacing = value;
  }

  @Nonnull
  public final Alignment getPlacement() {
    return placement;
  }

  public final void setPlacement(@Nonnull Alignment value) {
    this.placement = value;
    // getPlacement still returns this enum, not the converted strategy.
    settings.strategy = Converters.PlacementMapping.fromAlignment(value);
  }

  public final double getGap() {
    return settings.ratio;
  }

  public final void setGap(double value) {
    // Unlike the distance and penalty setters, any value is accepted.
    settings.ratio = value;
  }

  public final boolean isCompact() {
    return settings.compact;
  }

  public final void setCompact(boolean value) {
    settings.compact = value;
  }

  @Nonnull
  public final Orientation getSpacingMode() {
    return spacingMode;
  }

  public final void setSpacingMode(@Nonnull Orientation value) {
    this.spacingMode = value;
    // The placer receives the transform derived from the orientation, while getSpacingMode returns
    // the orientation itself.
    settings.setTransform(AbstractNodePlacer.Transform.fromOrientation(value));
  }

  public final boolean isAligned() {
    return settings.useRoutes;
  }

  public final void setAligned(boolean value) {
    settings.useRoutes = value;
  }

  public final double getBendPenalty() {
    return settings.margin;
  }

  public final void setBendPenalty(double value) {
    try {
      if (value < 0.0D) {
        // Same rule as the segment distance, but the exception carries no message.
        throw new IllegalArgumentException();
      }
    } catch (IllegalArgumentException x) {
      throw x;
    }

    settings.margin = value;
  }

  @Override
  public final void assignSides(Node node, ValueMap2<Node, Side> targets) {
    settings.assignRoute(node, targets);
  }

  @Override
  public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> sources, ValueMap2<Node, Flags.Cursor2> targets,
      Graph graph, Node node, @Nonnull Side side) {
    return settings.computeRoute(sources, targets, graph, node, side);
  }

  @Override
  public final LayoutStep createPlacement(Flags context, Graph graph, Node node) {
    return settings.createPort(context, graph, node);
  }

  @Override
  public final Comparator<Edge> getComparator() {
    return settings.getComparator();
  }
}
