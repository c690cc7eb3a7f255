package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Candidate boxes given for a label, each with its weight (1 is the best). */
abstract class LabelCandidateSet {
  private final List<LabelCandidate> candidates = new ArrayList<>();

  /** Adds a candidate box of the given weight. */
  public final void add(@Nonnull Bounds box, double weight) {
    candidates.add(new LabelCandidate(box, weight));
  }

  /** Adds a candidate box of the best weight. */
  public final void add(@Nonnull Bounds box) {
    add(box, 1.0);
  }

  public final int size() {
    return candidates.size();
  }

  /** New candidates for one run, so that each belongs to that run's label model only. */
  final List<Candidate> toCandidates() {
    List<Candidate> result = new ArrayList<>();
    for (LabelCandidate c : candidates) {
      result.add(new LabelCandidate(c.getBounds(), c.getWeight()));
    }
    return result;
  }
}
