package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * The settings with which a {@link LabelPlacer} is set up and places labels: whether port
 * candidates come from the edge paths, the helper that watches the time limit, the edge style,
 * which labels the router takes into account, the verbose switch, the margin, the root node and
 * the timeout. The values are fixed when the settings are created.
 */
final class LayoutSettings {
  private final boolean automatic;
  private final GraphHelper labelModel;
  private final EdgeStyle mode;
  private final boolean groupLabels;
  private final boolean edgeLabels;
  private final boolean verbose;
  private final double margin;
  private final Node root;
  private final Duration timeout;

  LayoutSettings(boolean automatic, GraphHelper labelModel, @Nonnull EdgeStyle mode, boolean groupLabels,
      boolean edgeLabels, boolean verbose, double margin, Node root, @Nonnull Duration timeout) {
    this.automatic = automatic;
    this.labelModel = labelModel;
    this.mode = mode;
    this.groupLabels = groupLabels;
    this.edgeLabels = edgeLabels;
    this.verbose = verbose;
    this.margin = margin;
    this.root = root;
    this.timeout = timeout;
  }

  /** Whether port candidates are derived from the current edge paths instead of the candidate maps. */
  final boolean isAutomatic() {
    return automatic;
  }

  /** The helper that watches the time limit; no labels are placed once it has stopped. */
  final GraphHelper getLabelModel() {
    return labelModel;
  }

  /** The edge style the routing starts with. */
  @Nonnull
  final EdgeStyle getMode() {
    return mode;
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

  /** Whether a temporary node covering the given bounds takes part in routing. */
  final boolean isVerbose() {
    return verbose;
  }

  /** The spacing handed to the routing strategy. */
  final double getMargin() {
    return margin;
  }

  /** The node the temporary bounds node is placed in, if it has a parent itself. */
  final Node getRoot() {
    return root;
  }

  /** The time the routing strategy may take. */
  @Nonnull
  final Duration getTimeout() {
    return timeout;
  }
}
