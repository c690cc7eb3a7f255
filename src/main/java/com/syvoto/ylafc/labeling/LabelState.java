package com.syvoto.ylafc.labeling;

import javax.annotation.Nullable;

/**
 * The weights of the score parts of a label's candidates. All parts weigh 1, except that the
 * part named by the penalty type of the label's strategy weighs {@link #EMPHASIS}.
 */
final class LabelState {
  static final double EMPHASIS = 4.0;

  private final PenaltyType penaltyType;

  private LabelState(PenaltyType penaltyType) {
    this.penaltyType = penaltyType;
  }

  /** The weights for the given strategy; no strategy gives the balanced weights. */
  static LabelState create(@Nullable PlacementStrategy strategy) {
    return new LabelState(strategy != null ? strategy.getPenaltyType() : PenaltyType.BALANCED);
  }

  private double weight(PenaltyType emphasized) {
    return penaltyType == emphasized ? EMPHASIS : 1.0;
  }

  double baseWeight() {
    return weight(PenaltyType.PREFERRED_PLACEMENT_VIOLATIONS);
  }

  double positionWeight() {
    return weight(PenaltyType.PREFERRED_PLACEMENT_VIOLATIONS);
  }

  double angleWeight() {
    return weight(PenaltyType.LAYOUT_GRID_VIOLATIONS);
  }

  double gapWeight() {
    return weight(PenaltyType.LAYOUT_GRID_VIOLATIONS);
  }

  double sameNodeWeight() {
    return weight(PenaltyType.AMBIGUOUS_PLACEMENTS);
  }

  double distanceWeight() {
    return weight(PenaltyType.AMBIGUOUS_PLACEMENTS);
  }

  double nodeOverlapWeight() {
    return weight(PenaltyType.NODE_OVERLAPS);
  }

  double neighborWeight() {
    return weight(PenaltyType.EDGE_OVERLAPS);
  }

  double routeWeight() {
    return weight(PenaltyType.EDGE_OVERLAPS);
  }

  double spanWeight() {
    return weight(PenaltyType.LABEL_OVERLAPS);
  }

  double areaWeight() {
    return weight(PenaltyType.LABEL_OVERLAPS);
  }

  double lengthWeight() {
    return 1.0;
  }
}
