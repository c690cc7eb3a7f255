package com.syvoto.ylafc.labeling;

import javax.annotation.Nonnull;

/**
 * The costs of the placement of a label: what its placement penalizes most. Given per label, it
 * replaces the strategy of the labeling for that label.
 */
public class LabelingCosts extends PlacementStrategy {
  public LabelingCosts(@Nonnull PenaltyType penaltyType) {
    super(penaltyType);
  }
}
