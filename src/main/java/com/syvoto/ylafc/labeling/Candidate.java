package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;

import javax.annotation.Nonnull;

/**
 * A possible box of a label, with the weight of the position that produced it (1 is the best).
 * It belongs to the label model of the label once the model takes its candidates.
 */
class Candidate {
  private final Bounds bounds;
  private double weight;
  private LabelModelBase owner;

  Candidate(@Nonnull Bounds bounds, double weight) {
    this.bounds = bounds;
    this.weight = weight;
  }

  @Nonnull
  public final Bounds getBounds() {
    return bounds;
  }

  /** The placement that applying this candidate gives the label: its box. */
  @Nonnull
  public final Bounds getPlacement() {
    return bounds;
  }

  /** The axis-parallel box around the candidate. */
  @Nonnull
  public final Rectangle getRect() {
    return OrientedRectangles.bounds(bounds);
  }

  public final double getWeight() {
    return weight;
  }

  final void setWeight(double weight) {
    this.weight = weight;
  }

  /** The cost of taking this candidate: 0 for the best weight, growing as the weight falls. */
  public final double getCost() {
    return Math.max(0.0, 1.0 - weight);
  }

  /** The label model this candidate belongs to; null until the model takes it. */
  public final LabelModelBase getOwner() {
    return owner;
  }

  final void setModel(LabelModelBase owner) {
    this.owner = owner;
  }

  /** Whether this is a candidate of an edge label. */
  public final boolean isEdgeLabel() {
    return owner instanceof PlacementStage;
  }

  /** Edge-label candidates follow the route of their edge. */
  public final boolean isRouted() {
    return isEdgeLabel();
  }

  /** Node-label candidates count as secondary: overlaps with them weigh less. */
  public final boolean isSecondary() {
    return owner instanceof NodeLabelCandidate;
  }

  @Override
  public String toString() {
    return "Candidate[" + bounds + ", " + weight + "]";
  }
}
