package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Receives, for one label, the candidate boxes the labeling weighed and the one it chose.
 */
public class LabelCandidateResult {
  private List<Bounds> candidates = Collections.emptyList();
  private Bounds chosen;
  private double score;

  /** The candidate boxes of the label in the last run. */
  public final List<Bounds> getCandidates() {
    return candidates;
  }

  /** The box the label was placed at; null until a run placed it. */
  @Nullable
  public final Bounds getChosen() {
    return chosen;
  }

  /** The value of the chosen candidate (higher is better). */
  public final double getScore() {
    return score;
  }

  final void set(List<Bounds> candidates, Bounds chosen, double score) {
    this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
    this.chosen = chosen;
    this.score = score;
  }
}
