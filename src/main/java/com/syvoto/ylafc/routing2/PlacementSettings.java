package com.syvoto.ylafc.routing2;

/**
 * The settings of a placement run of a {@link LabelPlacer}: which labels the router takes into
 * account. Placement runs are always automatic and verbose; the values are fixed when the settings
 * are created.
 */
final class PlacementSettings {
  private final boolean groupLabels;
  private final boolean edgeLabels;

  PlacementSettings(boolean groupLabels, boolean edgeLabels) {
    this.groupLabels = groupLabels;
    this.edgeLabels = edgeLabels;
  }

  /**
   * Whether the router takes group labels into account (the quick flag of the
   * {@link RoutingContext}).
   */
  final boolean getSpacing() {
    return groupLabels;
  }

  /**
   * Whether edge labels are routed together with the edges (the animated flag of the
   * {@link RoutingContext}).
   */
  final boolean getDuration() {
    return edgeLabels;
  }
}
