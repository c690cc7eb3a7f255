package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;

import javax.annotation.Nonnull;

/**
 * A candidate that a label model produced; applying it gives the label this box.
 */
class LabelCandidate extends Candidate {

  LabelCandidate(@Nonnull Bounds rectangle, double weight) {
    super(rectangle, weight);
  }

  /** The box of the label at this candidate. */
  @Nonnull
  public final Bounds getRectangle() {
    return getBounds();
  }
}
