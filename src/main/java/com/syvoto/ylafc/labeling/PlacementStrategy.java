package com.syvoto.ylafc.labeling;

import javax.annotation.Nonnull;

/**
 * What the placement of a group of labels (node labels or edge labels) penalizes most; the
 * scores of their candidates are weighted after it (see {@link LabelState}).
 */
public class PlacementStrategy {
  private final PenaltyType penaltyType;

  public PlacementStrategy(@Nonnull PenaltyType penaltyType) {
    this.penaltyType = penaltyType;
  }

  @Nonnull
  public final PenaltyType getPenaltyType() {
    return penaltyType;
  }
}
