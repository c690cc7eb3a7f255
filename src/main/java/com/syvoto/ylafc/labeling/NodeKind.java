package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cost given for label candidates in place of their own cost; null leaves a candidate its own.
 */
interface NodeKind {
  @Nullable
  Double cost(@Nonnull Candidate candidate);

  /**
   * How far a candidate of an edge label may lie from the end or the path it is meant for: the
   * length limit of the label's parameters (at most 800).
   */
  static double maxDistance(@Nonnull Graph graph, @Nonnull Edge edge, @Nonnull LabelParameters parameters,
      @Nullable ValueMap2<Edge, double[]> lengths) {
    return LabelScorer.lengthLimit(graph, edge, parameters, lengths);
  }
}
