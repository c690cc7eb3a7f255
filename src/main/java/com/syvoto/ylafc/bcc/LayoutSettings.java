package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PortSettings;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings of the star substructure phase ({@link RadialStarLayouter}).
 */
final class LayoutSettings {
  /**
   * Nodes that have a value here take no part in star substructures; null lets every node take
   * part.
   */
  @Nullable
  ValueMap2<Node, Object> nodeValues;

  private boolean directed;
  private int nodeSizes = 2;
  private RadialMode radialMode = RadialMode.NONE;
  private boolean compactMode;
  private final BccConfig edgeStyle = new BccConfig();
  private boolean edgeLabelingEnabled;
  private boolean nodeLabelingEnabled;
  private double minDistance = 5;
  private double compactness = 0.5;
  private final PortSettings routing = new PortSettings();

  LayoutSettings() {
  }

  /** Whether edge directions count: the leaves of one star then all point the same way. */
  public final boolean isDirected() {
    return directed;
  }

  public final void setDirected(boolean directed) {
    this.directed = directed;
  }

  /** The smallest number of leaves of a star substructure. */
  public final int getNodeSizes() {
    return nodeSizes;
  }

  public final void setNodeSizes(int nodeSizes) {
    this.nodeSizes = nodeSizes;
  }

  @Nonnull
  public final RadialMode getRadialMode() {
    return radialMode;
  }

  public final void setRadialMode(@Nonnull RadialMode radialMode) {
    this.radialMode = radialMode;
  }

  /** In compact mode only {@link RadialMode#RADIAL} is handled. */
  public final boolean isCompactMode() {
    return compactMode;
  }

  public final void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  /** The edge style; its curve style decides whether separated stars get curved edges. */
  @Nonnull
  public final BccConfig getEdgeStyle() {
    return edgeStyle;
  }

  public final boolean isEdgeLabelingEnabled() {
    return edgeLabelingEnabled;
  }

  public final void setEdgeLabelingEnabled(boolean edgeLabelingEnabled) {
    this.edgeLabelingEnabled = edgeLabelingEnabled;
  }

  public final boolean isNodeLabelingEnabled() {
    return nodeLabelingEnabled;
  }

  public final void setNodeLabelingEnabled(boolean nodeLabelingEnabled) {
    this.nodeLabelingEnabled = nodeLabelingEnabled;
  }

  /** The smallest distance between the nodes of a star. */
  public final double getMinDistance() {
    return minDistance;
  }

  public final void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  /** How densely the leaves of a star fill its rings, from 0 (one ring) to 1. */
  public final double getCompactness() {
    return compactness;
  }

  public final void setCompactness(double compactness) {
    this.compactness = compactness;
  }

  /** The port step whose mode tells how the edge ends of a star are moved. */
  @Nonnull
  public final PortSettings getRouting() {
    return routing;
  }
}
