package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;

import javax.annotation.Nonnull;

/**
 * A candidate that a label model produced; applying it gives the label this box.
 */
class LabelCandidate extends Candidate {
  private final double baseWeight;

  LabelCandidate(@Nonnull Bounds rectangle, double weight) {
    super(rectangle, weight);
    this.baseWeight = weight;
  }

  /** Scales the weight this candidate was created with, e.g. by the scale of the model that made it. */
  public final void setScale(double scale) {
    setWeight(baseWeight * scale);
  }

  /** The box of the label at this candidate. */
  @Nonnull
  public final Bounds getRectangle() {
    return getBounds();
  }
}
